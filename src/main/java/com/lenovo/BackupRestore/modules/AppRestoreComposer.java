package com.lenovo.BackupRestore.modules;

import android.content.Context;

public class AppRestoreComposer extends Composer {
    public AppRestoreComposer(Context context) {
        super(context);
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
