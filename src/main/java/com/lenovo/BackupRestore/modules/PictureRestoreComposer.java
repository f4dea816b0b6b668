/*
 * Gives MediaRestoreComposer the picture module's code and target folder; it restores the backup's
 * "Picture" folder, and the destination path is rebuilt from two string resources on each
 * getRestoreFolder call.
 */
package com.lenovo.BackupRestore.modules;

import android.content.Context;
import android.os.Environment;

import com.lenovo.BackupRestore.R;

import java.io.File;

/**
 * Restores Picture/ of a backup into <phone storage>/<picture_restore_path>/<picture_folder>.
 */
public class PictureRestoreComposer extends MediaRestoreComposer {
    public PictureRestoreComposer(Context context) {
        super(context, "Picture");
    }

    /**
     * 32 is the same code PictureBackupComposer returns and ModuleType maps to pictures.
     */
    public int getModuleType() {
        return 32;
    }

    File getRestoreFolder() {
        return new File(new File(Environment.getExternalStorageDirectory(),
                mContext.getString(R.string.picture_restore_path)), mContext.getString(R.string.picture_folder));
    }
}
