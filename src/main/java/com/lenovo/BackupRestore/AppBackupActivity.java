package com.lenovo.BackupRestore;

/**
 * CMCC: backs up the installed apps picked with PickBackupAppActivity into <card>/backup/App,
 * once SDCardUtils.checkEnoughSpaceForAppBackup finds room for their APKs.
 */
public class AppBackupActivity extends AbstractBackupActivity {

    public AppBackupActivity() {
        // Module 16 alone makes BackupEngine write into backup/App on CMCC builds instead of a new
        // timestamped folder.
        super(R.string.backup_app, 16);
    }
}
