/*
 * Restores the notepad module from a backup written by NoteBookBackupComposer. XML records are
 * inserted into the notes or type_note table, then files from notebook.zip are unpacked into four
 * media folders. init reads notebook.xml from inside a zip backup or from a Notebook folder,
 * parses it into mRecordList and lists the zip entries under each media prefix. onStart then
 * empties both tables and the media folders. Each implementComposeOneEntity call advances mIdx by
 * one, first through the records and then through four media steps, until isAfterLast.
 */
package com.lenovo.BackupRestore.modules;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.lenovo.BackupRestore.utils.BackupZip;
import com.lenovo.BackupRestore.utils.FileUtils;
import com.lenovo.BackupRestore.utils.MyLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class NoteBookRestoreComposer extends Composer {
    private static final String CLASS_TAG = "BackupRestore/NoteBookBackupComposer";
    /**
     * Parsed records in file order, set by init; an empty list when no XML could be read.
     */
    private ArrayList<NoteBookXmlInfo> mRecordList;
    private Uri mUri;
    /**
     * Step index: values below mRecordList.size() pick a record, and the next four values pick the
     * media folders.
     */
    private int mIdx;
    /**
     * Zip to unpack media from: a cache copy for zip backups, or the Notebook folder's
     * notebook.zip.
     */
    private String mZipFileName;
    private ArrayList<String> mImageFileNameList;
    private ArrayList<String> mSoundFileNameList;
    private ArrayList<String> mVideoFileNameList;
    private ArrayList<String> mOtherFileNameList;
    /**
     * Reset to true at the start of each step and cleared by any failed file, so a media step
     * reports only its own files.
     */
    private boolean mMediaRestored;

    /**
     * Built once when the class loads; it matches the source folders the backup side reads from.
     */
    private static String mLenovoNotepadPath = FileUtils.getLenovoNotepadRoot() + File.separator + NoteBookBackupComposer.LENOVO_NOTEPAD_ROOT + File.separator;
    private static String mImageFolderPath = mLenovoNotepadPath + NoteBookBackupComposer.IMG_FOLDER_PATH + File.separator;
    private static String mSoundFolderPath = mLenovoNotepadPath + NoteBookBackupComposer.SOUND_FOLDER_PATH + File.separator;
    private static String mVideoFolderPath = mLenovoNotepadPath + NoteBookBackupComposer.VIDEO_FOLDER_PATH + File.separator;
    private static String mOtherFolderPath = mLenovoNotepadPath + NoteBookBackupComposer.OTHER_FOLDER_PATH + File.separator;

    public NoteBookRestoreComposer(Context context) {
        super(context);
        mUri = Uri.parse("content://com.lenovo.notepad.provider.NotePad/notes");
    }

    public int getModuleType() {
        return 256;
    }

    // record count plus 4 media folders
    public int getCount() {
        // Counts media steps only when there are records: 5 records give 9, and none give 0.
        int tmpCount = 0;
        if (mRecordList != null) {
            tmpCount = mRecordList.size();
            if (tmpCount != 0) {
                tmpCount += 4;
            }
        }
        MyLogger.logD(CLASS_TAG, "getCount():" + tmpCount);
        return tmpCount;
    }

    /**
     * For a zip backup, notebook.xml is read straight from the archive and the inner notebook.zip
     * is copied to the cache dir; if that copy fails, mZipFileName becomes null. When a Notebook
     * directory exists under mParentFolderPath, its notebook.zip is used instead. Each media list
     * starts empty and keeps that value if listing throws. tmpOK is true on every path.
     */
    public boolean init() {
        String xmlInfo;
        // A zip backup holds the same entries; its inner notebook.zip is unpacked for the media.
        if ("zip".equalsIgnoreCase(FileUtils.getExt(mParentFolderPath))) {
            xmlInfo = BackupZip.readFile(mParentFolderPath, "Notebook/notebook.xml");
            mZipFileName = new File(mContext.getCacheDir(), "notebook.zip").getPath();
            try {
                BackupZip.unZipFile(mParentFolderPath, "Notebook/notebook.zip", mZipFileName);
            } catch (IOException e) {
                mZipFileName = null;
            }
        } else {
            xmlInfo = readFileContent(mParentFolderPath
                    + File.separator + "Notebook"
                    + File.separator + "notebook.xml");
        }
        // A missing or unreadable file leaves an empty list, so only the four media steps remain.
        if (xmlInfo != null) mRecordList = NoteBookXmlParser.parse(xmlInfo);
        else mRecordList = new ArrayList<>();
        boolean tmpOK = true;

        String curFolder = mParentFolderPath + File.separator + "Notebook";
        File file = new File(curFolder);
        if (file.exists() && file.isDirectory()) {
            mZipFileName = curFolder + File.separator + "notebook.zip";
        }

        mImageFileNameList = new ArrayList<>();
        try {
            // The pattern img/.* selects the entries the backup side wrote under that prefix.
            mImageFileNameList = (ArrayList<String>) BackupZip.GetFileList(mZipFileName, true, true, NoteBookBackupComposer.IMG_FOLDER_PATH + "/" + ".*");
            tmpOK = true;
        } catch (IOException ex) {
            tmpOK = true;
        }

        mSoundFileNameList = new ArrayList<>();
        try {
            mSoundFileNameList = (ArrayList<String>) BackupZip.GetFileList(mZipFileName, true, true, NoteBookBackupComposer.SOUND_FOLDER_PATH + "/" + ".*");
            tmpOK = true;
        } catch (IOException ex) {
            tmpOK = true;
        }

        mVideoFileNameList = new ArrayList<>();
        try {
            mVideoFileNameList = (ArrayList<String>) BackupZip.GetFileList(mZipFileName, true, true, NoteBookBackupComposer.VIDEO_FOLDER_PATH + "/" + ".*");
            tmpOK = true;
        } catch (IOException ex) {
            tmpOK = true;
        }

        mOtherFileNameList = new ArrayList<>();
        try {
            mOtherFileNameList = (ArrayList<String>) BackupZip.GetFileList(mZipFileName, true, true, NoteBookBackupComposer.OTHER_FOLDER_PATH + "/" + ".*");
            tmpOK = true;
        } catch (IOException ex) {
            tmpOK = true;
        }

        MyLogger.logD(CLASS_TAG, "init():" + tmpOK + ",count:" + mRecordList.size());
        return tmpOK;
    }

    /**
     * Runs past the last record plus four media steps, so 5 records end at mIdx 9. A null list
     * counts as finished.
     */
    public boolean isAfterLast() {
        boolean isFinished = true;
        if (mRecordList != null) {
            if (mIdx >= mRecordList.size() + 4) {
                isFinished = true;
            } else {
                isFinished = false;
            }
        }
        MyLogger.logD(CLASS_TAG, "isAfterLast():" + isFinished);
        return isFinished;
    }

    /**
     * Both type fields empty means a note row for the notes table; anything else is a type row for
     * type_note. mIdx advances even when an insert fails, which gives a false result but keeps
     * later steps in place. With 5 records, mIdx 5 restores images, 6 sound, 7 video and 8 other.
     */
    protected boolean implementComposeOneEntity() {
        boolean result = false;
        // Reset on every step, but only media steps read it back.
        mMediaRestored = true;
        if (mIdx < mRecordList.size()) {
            NoteBookXmlInfo info = mRecordList.get(mIdx++);
            ContentValues v = new ContentValues();
            String noteType = info.getNoteType();
            String noteTypeCount = info.getNoteTypeCount();
            if ((true == noteType.isEmpty()) && (true == noteTypeCount.isEmpty())) {
                v.put("title", info.getTitle());
                v.put("note", info.getNote());
                v.put("note_size", info.getNoteSize());
                v.put("created", info.getCreated());
                v.put("modified", info.getModified());
                v.put("synctime", info.getLastSyncTime());
                v.put("notetype_id", info.getNoteTypeID());
                v.put("isSearchMarked", info.getIsSearchMarked());
                try {
                    mContext.getContentResolver().insert(mUri, v);
                    result = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                v.put("notetype", noteType);
                v.put("notetype_num", noteTypeCount);
                try {
                    Uri uriTypeNote = Uri.parse("content://com.lenovo.notepad.provider.NotePad/type_note");
                    mContext.getContentResolver().insert(uriTypeNote, v);
                    result = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (mIdx == mRecordList.size()) {
            restoreImageFiles();
            mIdx++;
            result = mMediaRestored;
        } else if (mIdx == mRecordList.size() + 1) {
            restoreSoundFiles();
            mIdx++;
            result = mMediaRestored;
        } else if (mIdx == mRecordList.size() + 2) {
            restoreVideoFiles();
            mIdx++;
            result = mMediaRestored;
        } else if (mIdx == mRecordList.size() + 3) {
            restoreOtherFiles();
            mIdx++;
            result = mMediaRestored;
        }
        MyLogger.logD(CLASS_TAG, "NoteBook: implementComposeOneEntity():" + result);
        return result;
    }

    // delete all NoteBook records before recover
    private void deleteAllNoteBook() {
        // Provider errors are printed, and the media folders are still emptied afterwards.
        try {
            // delete all records from notes database
            mContext.getContentResolver().delete(mUri, null, null);
            Uri uriTypeNote = Uri.parse("content://com.lenovo.notepad.provider.NotePad/type_note");
            mContext.getContentResolver().delete(uriTypeNote, null, null);

        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // delete all resource files of NoteBook before recover
        FileUtils.deleteFoldsAllFile(mImageFolderPath);
        FileUtils.deleteFoldsAllFile(mSoundFolderPath);
        FileUtils.deleteFoldsAllFile(mVideoFolderPath);
        FileUtils.deleteFoldsAllFile(mOtherFolderPath);
    }

    /**
     * Clears both tables and the media folders before any record is inserted, so a restore
     * replaces the notepad data instead of merging with it.
     */
    public void onStart() {
        super.onStart();
        deleteAllNoteBook();
    }

    /**
     * Returns null for a missing file or any read error, and init then restores no records. Reads
     * in 512-byte chunks and decodes with the platform default charset.
     */
    private String readFileContent(String fileName) {
        InputStream in = null;
        String returnVal = null;
        try {
            in = new FileInputStream(fileName);
            ByteArrayOutputStream byteArr = new ByteArrayOutputStream();
            byte[] tmp = new byte[512];
            int len = -1;
            while ((len = in.read(tmp, 0, tmp.length)) != -1) {
                byteArr.write(tmp, 0, len);
            }
            returnVal = byteArr.toString();
        } catch (FileNotFoundException ffe) {
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return returnVal;
    }

    /**
     * Keeps only the part after the last separator and appends it to dstPath. Example: "img/a.png"
     * becomes mImageFolderPath + "a.png". A failure on one file is reported or logged and fails
     * the media step, and the remaining files still restore.
     */
    private void restoreMediaFiles(String fileName, String dstPath) {
        try {
            String Name = fileName.subSequence(fileName.lastIndexOf(File.separator) + 1, fileName.length()).toString();
            String dstFile = dstPath + Name;
            BackupZip.unZipFile(mZipFileName, fileName, dstFile);
        } catch (IOException ioe) {
            mMediaRestored = false;
            if (mReporter != null) mReporter.onErr(ioe);
        } catch (Exception e) {
            mMediaRestored = false;
            MyLogger.logE(CLASS_TAG, "restore " + fileName + " failed: " + e);
        }
    }

    /**
     * Unpacks every listed img entry and skips empty names; a failed file only clears
     * mMediaRestored.
     */
    private void restoreImageFiles() {
        int count = mImageFileNameList.size();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                String fileName = mImageFileNameList.get(i);
                if (!fileName.isEmpty()) {
                    restoreMediaFiles(fileName, mImageFolderPath);
                }
            }
        }
    }

    /**
     * Works like restoreImageFiles, for sound entries into mSoundFolderPath.
     */
    private void restoreSoundFiles() {
        int count = mSoundFileNameList.size();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                String fileName = mSoundFileNameList.get(i);
                if (!fileName.isEmpty()) {
                    restoreMediaFiles(fileName, mSoundFolderPath);
                }
            }
        }
    }

    /**
     * Works like restoreImageFiles, for video entries into mVideoFolderPath.
     */
    private void restoreVideoFiles() {
        int count = mVideoFileNameList.size();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                String fileName = mVideoFileNameList.get(i);
                if (!fileName.isEmpty()) {
                    restoreMediaFiles(fileName, mVideoFolderPath);
                }
            }
        }
    }

    /**
     * Works like restoreImageFiles for entries under the other prefix; this is the last media
     * step.
     */
    private void restoreOtherFiles() {
        int count = mOtherFileNameList.size();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                String fileName = mOtherFileNameList.get(i);
                if (!fileName.isEmpty()) {
                    restoreMediaFiles(fileName, mOtherFolderPath);
                }
            }
        }
    }
}
