package com.lenovo.BackupRestore.modules;

import android.content.Context;
import android.provider.MediaStore;

/**
 * Copies the pictures MediaStore lists into Picture/ of the backup.
 */
public class PictureBackupComposer extends MediaBackupComposer {
    public PictureBackupComposer(Context context) {
        super(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Picture");
    }

    /**
     * 32 is the picture code of ModuleType, and PictureRestoreComposer returns the same code, so a
     * backup and its restore pair up.
     */
    public int getModuleType() {
        return 32;
    }

    /**
     * The number of pictures a backup would hold now.
     */
    public static int peekTotal(Context context) {
        return ModuleFiles.peekCount(new PictureBackupComposer(context));
    }
}
