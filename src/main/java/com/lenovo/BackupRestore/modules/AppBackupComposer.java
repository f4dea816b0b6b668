package com.lenovo.BackupRestore.modules;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.util.ArrayList;
import java.util.List;

public class AppBackupComposer extends Composer {
    public AppBackupComposer(Context context) {
        super(context);
    }

    public static List<ApplicationInfo> getUserAppInfoList(Context context) {
        return new ArrayList<ApplicationInfo>();
    }

    public int getModuleType() {
        return 16;
    }

    public int getCount() {
        return 0;
    }

    public boolean init() {
        return true;
    }

    public boolean isAfterLast() {
        return true;
    }

    protected boolean implementComposeOneEntity() {
        return false;
    }
}
