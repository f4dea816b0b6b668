package com.lenovo.BackupRestore;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * CMCC: backs up the installed apps picked with PickBackupAppActivity into <card>/backup/App,
 * once SDCardUtils.checkEnoughSpaceForAppBackup finds room for their APKs.
 */
public class AppBackupActivity extends AbstractBackupActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.backup_app);
    }

    @Override
    protected ArrayList<Integer> getModuleList() {
        ArrayList<Integer> list = new ArrayList<Integer>();
        list.add(16);
        return list;
    }
}
