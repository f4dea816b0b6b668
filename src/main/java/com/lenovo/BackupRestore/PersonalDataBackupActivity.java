package com.lenovo.BackupRestore;

public class PersonalDataBackupActivity extends AbstractBackupActivity {
}
