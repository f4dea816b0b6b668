package com.lenovo.BackupRestore;

/**
 * CMCC: backs up the personal data (every module but apps) into a new
 * <card>/backup/Data/<yyyyMMddHHmmss> folder; apps have their own screen.
 */
public class PersonalDataBackupActivity extends AbstractBackupActivity {

    public PersonalDataBackupActivity() {
        // Every module type but 16, the app module.
        super(R.string.backup_personal_data, 1, 64, 32, 8, 128, 256, 512);
    }
}
