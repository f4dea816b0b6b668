package com.lenovo.BackupRestore;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * Backs up every module, apps included, into a new <card>/backup/Data/<yyyyMMddHHmmss> folder.
 */
public class AllBackupActivity extends AbstractBackupActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.backup_user_data);
    }

    /** The order of the restore side's module list. */
    @Override
    protected ArrayList<Integer> getModuleList() {
        ArrayList<Integer> list = new ArrayList<Integer>();
        list.add(1);
        list.add(64);
        list.add(32);
        list.add(8);
        list.add(128);
        list.add(256);
        list.add(512);
        list.add(16);
        return list;
    }
}
