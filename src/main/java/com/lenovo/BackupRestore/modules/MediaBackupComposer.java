/*
 * At init, reads the file paths a MediaStore table lists and keeps only those that exist as
 * regular files; each entity then copies one of them into a named folder under the backup path.
 * onStart sets that folder and creates it only when there are files, so it must run after init and
 * before the first copy. mFileList and mIdx are shared between init, the counters and the copy
 * step.
 */
package com.lenovo.BackupRestore.modules;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.lenovo.BackupRestore.utils.MyLogger;

import java.io.File;
import java.util.ArrayList;

/**
 * Copies the files a MediaStore table lists (their _data paths) into one folder of the backup.
 * A name already taken there gets a "(n)" suffix.
 */
abstract class MediaBackupComposer extends Composer {
    private static final String CLASS_TAG = "BackupRestore/MediaBackupComposer";
    private final Uri mUri;
    private final String mFolderName;
    private ArrayList<File> mFileList;
    private int mIdx;
    private File mFolder;

    MediaBackupComposer(Context context, Uri uri, String folderName) {
        super(context);
        mUri = uri;
        mFolderName = folderName;
    }

    public int getCount() {
        int count = mFileList == null ? 0 : mFileList.size();
        MyLogger.logD(CLASS_TAG, mFolderName + " getCount():" + count);
        return count;
    }

    public boolean init() {
        mFileList = new ArrayList<File>();
        mIdx = 0;
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(mUri,
                    new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
            if (cursor == null) {
                return false;
            }
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                // Rows with a null path or a path that is not an existing file are dropped, so the
                // count covers only files that can be copied.
                if (path != null && new File(path).isFile()) {
                    mFileList.add(new File(path));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On a query error the list keeps whatever was gathered so far, but init reports
            // failure.
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return true;
    }

    public boolean isAfterLast() {
        return mFileList == null || mIdx >= mFileList.size();
    }

    protected boolean implementComposeOneEntity() {
        File src = mFileList.get(mIdx++);
        String name = src.getName();
        // Splits at the last dot; a name with no dot, or with its only dot at position 0, keeps
        // the whole name as base. For a.jpg it tries a.jpg, then a(1).jpg, a(2).jpg and so on
        // until a name is free. .nomedia becomes .nomedia(1), and a.b.jpg keeps a.b as its base.
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        File dest = new File(mFolder, name);
        for (int i = 1; dest.exists(); i++) {
            dest = new File(mFolder, base + "(" + i + ")" + ext);
        }
        return ModuleFiles.copyFile(src, dest, mReporter);
    }

    public void onStart() {
        super.onStart();
        // mFolder is set even when there are no files, because implementComposeOneEntity builds
        // its destinations from it.
        mFolder = new File(mParentFolderPath, mFolderName);
        if (getCount() > 0) {
            mFolder.mkdirs();
        }
    }
}
