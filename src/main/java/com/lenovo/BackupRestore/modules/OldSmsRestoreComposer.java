package com.lenovo.BackupRestore.modules;

import android.content.Context;

public class OldSmsRestoreComposer extends Composer {
    public OldSmsRestoreComposer(Context context) {
        super(context);
    }

    public int getModuleType() {
        return 2;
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
