package com.lenovo.BackupRestore;

public class AllBackupActivity extends AbstractBackupActivity {
}
