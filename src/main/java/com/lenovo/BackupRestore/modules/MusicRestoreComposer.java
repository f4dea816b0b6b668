package com.lenovo.BackupRestore.modules;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Restores Music/ of a backup into the phone storage's Music folder.
 */
public class MusicRestoreComposer extends MediaRestoreComposer {
    public MusicRestoreComposer(Context context) {
        // Reads the Music entries written by MusicBackupComposer.
        super(context, "Music");
    }

    public int getModuleType() {
        return 128;
    }

    File getRestoreFolder() {
        // The public Music folder of external storage.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
    }
}
