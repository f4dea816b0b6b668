package com.lenovo.BackupRestore.modules;

import android.content.Context;

public class MessageRestoreComposer extends Composer {
    public MessageRestoreComposer(Context context, String restorePath) {
        super(context);
    }

    public int getModuleType() {
        return 64;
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
