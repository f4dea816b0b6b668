package com.lenovo.BackupRestore;

import android.content.Context;
import android.preference.Preference;

import java.io.File;

/**
 * A row for one backup (folder, .bk, .zip or the app folder). The key is the absolute path of the
 * associated file, which is how the delete code finds the rows to delete.
 */
public class RestoreCheckBoxPreference extends Preference {
    /**
     * Null until setAccociateFile is called.
     */
    private File mAccociateFile;

    public RestoreCheckBoxPreference(Context context) {
        super(context);
    }

    /**
     * The file must not be null; rows for the same path share a key.
     */
    public void setAccociateFile(File file) {
        mAccociateFile = file;
        setKey(file.getAbsolutePath());
    }

    public File getAccociateFile() {
        return mAccociateFile;
    }
}
