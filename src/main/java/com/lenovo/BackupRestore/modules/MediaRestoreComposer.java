/*
 * At init, lists the entries of one backup folder; each entity copies one entry into the folder a
 * subclass returns and has the media scanner index the copy. Only the last path segment of an
 * entry names the copy, so the destination is flat. A failed copy goes to the reporter, the entity
 * counts as failed and no scan is made.
 */
package com.lenovo.BackupRestore.modules;

import android.content.Context;

import com.lenovo.BackupRestore.utils.MyLogger;
import com.lenovo.BackupRestore.utils.SDCardUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Copies the files of one folder of a backup (folder or zip) into a folder on the phone and has
 * the media scanner add each one.
 */
abstract class MediaRestoreComposer extends Composer {
    private static final String CLASS_TAG = "BackupRestore/MediaRestoreComposer";
    private final String mFolderName;
    private List<String> mEntryList;
    private int mIdx;

    MediaRestoreComposer(Context context, String folderName) {
        super(context);
        mFolderName = folderName;
    }

    /**
     * Where the restored files go.
     */
    abstract File getRestoreFolder();

    public int getCount() {
        int count = mEntryList == null ? 0 : mEntryList.size();
        MyLogger.logD(CLASS_TAG, mFolderName + " getCount():" + count);
        return count;
    }

    public boolean init() {
        mIdx = 0;
        // Entries are read from mParentFolderPath, so setParentFolderPath must come before init.
        mEntryList = ModuleFiles.listFiles(mParentFolderPath, mFolderName);
        return true;
    }

    public boolean isAfterLast() {
        return mEntryList == null || mIdx >= mEntryList.size();
    }

    protected boolean implementComposeOneEntity() {
        String entry = mEntryList.get(mIdx++);
        // Keeps the text after the last '/', so Music/sub/a.mp3 becomes a.mp3; an entry with no
        // '/' gives index 0 and is used whole.
        File dest = new File(getRestoreFolder(), entry.substring(entry.lastIndexOf('/') + 1));
        try {
            ModuleFiles.copyOut(mParentFolderPath, entry, dest);
        } catch (IOException e) {
            if (mReporter != null) {
                mReporter.onErr(e);
            }
            return false;
        }
        // Scanned only after a successful copy, so the media database sees the finished file.
        SDCardUtils.mediaScanBackupfile(mContext, dest.getAbsolutePath());
        return true;
    }
}
