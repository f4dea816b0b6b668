package com.lenovo.BackupRestore.modules;

import android.content.Context;
import android.provider.MediaStore;

/**
 * Copies the audio files MediaStore lists into Music/ of the backup.
 */
public class MusicBackupComposer extends MediaBackupComposer {
    public MusicBackupComposer(Context context) {
        // "Music" is the backup folder that MusicRestoreComposer reads.
        super(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music");
    }

    public int getModuleType() {
        // This is the same module type as MusicRestoreComposer.
        return 128;
    }

    /**
     * The number of audio files a backup would hold now.
     */
    public static int peekTotal(Context context) {
        // A new composer is used, so no running backup's cursors are touched.
        return ModuleFiles.peekCount(new MusicBackupComposer(context));
    }
}
