package com.lenovo.BackupRestore;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * CMCC: backs up the personal data (every module but apps) into a new
 * <card>/backup/Data/<yyyyMMddHHmmss> folder; apps have their own screen.
 */
public class PersonalDataBackupActivity extends AbstractBackupActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.backup_personal_data);
    }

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
        return list;
    }
}
