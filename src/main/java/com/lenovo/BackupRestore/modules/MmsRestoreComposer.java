package com.lenovo.BackupRestore.modules;

import android.content.Context;

import com.lenovo.BackupRestore.SelectMessage.SelectRestoreMsgsView;

import java.util.ArrayList;

/**
 * Restores the backed-up Mms into the mms provider.
 */
public class MmsRestoreComposer extends Composer {
    public MmsRestoreComposer(Context context) {
        super(context);
    }

    @Override
    public int getModuleType() {
        return 4;
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public boolean init() {
        return false;
    }

    @Override
    public boolean isAfterLast() {
        return true;
    }

    @Override
    protected boolean implementComposeOneEntity() {
        return false;
    }

    public ArrayList<SelectRestoreMsgsView> getRestoreMmsEntrys() {
        return new ArrayList<SelectRestoreMsgsView>();
    }
}
