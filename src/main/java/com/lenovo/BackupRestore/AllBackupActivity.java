package com.lenovo.BackupRestore;

/**
 * Backs up every module, apps included, into a new <card>/backup/Data/<yyyyMMddHHmmss> folder.
 * The rows follow the order of the restore side's module list.
 */
public class AllBackupActivity extends AbstractBackupActivity {

    public AllBackupActivity() {
        // Module codes in row order; 64 covers SMS and MMS together, so codes 2 and 4 are not
        // listed.
        super(R.string.backup_user_data, 1, 64, 32, 8, 128, 256, 512, 16);
    }
}
