package com.lenovo.BackupRestore;

public class AppBackupActivity extends AbstractBackupActivity {
}
