/*
 * Backs up the notepad content provider's data as one composer module. Note rows and note-type
 * rows become records in an XML document, and the files in four media folders are packed into a
 * zip. Calls must come in order. init opens both cursors. onStart calls getCount, which fixes
 * mTotal, and creates the Notebook folder, the zip writer and the XML composer.
 * implementComposeOneEntity then runs once per step until isAfterLast, and onEnd writes
 * notebook.xml and closes everything. Each step advances mCurPosition by one, in the order notes,
 * note types, then the img, sound, video and other folders.
 */
package com.lenovo.BackupRestore.modules;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lenovo.BackupRestore.utils.BackupZip;
import com.lenovo.BackupRestore.utils.FileUtils;
import com.lenovo.BackupRestore.utils.MyLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class NoteBookBackupComposer extends Composer {
    private static final String CLASS_TAG = "BackupRestore/NoteBookBackupComposer";
    /**
     * Rows of the notes table, placed on the first row by init and moved one row per note step.
     */
    private Cursor mCursor;
    /**
     * Rows of the type_note table; they are read only once mCursor is past its last row.
     */
    private Cursor mTypeNoteCur;
    /**
     * Number of steps, set only by getCount; it stays 0 until getCount runs with a non-empty notes
     * cursor.
     */
    private int mTotal = 0;
    /**
     * Steps done so far; reset to 0 in onStart and compared with mTotal in isAfterLast and in the
     * media branches.
     */
    private int mCurPosition = 0;
    private NoteBookXmlComposer mXmlComposer;
    /**
     * Writer for notebook.zip; if it could not be created it stays null and media steps add
     * nothing.
     */
    private BackupZip mZipFileHandler;
    private static final String COLUMN_NAME_TITLE = "title";
    private static final String COLUMN_NAME_NOTE = "note";
    private static final String COLUMN_NAME_CREATED = "created";
    private static final String COLUMN_NAME_MODIFIED = "modified";
    private static final String COLUMN_NAME_GROUP = "notegroup";

    private static final String DATABASE_FOLDER_PATH = "sqldatabase";
    private static final String LENOVO_NOTEPAD_FOLDER = "lenovonotepad";
    /**
     * Hidden folder name (leading dot) under the notepad root; the restore side builds its target
     * paths from the same constant.
     */
    public static final String LENOVO_NOTEPAD_ROOT = "." + LENOVO_NOTEPAD_FOLDER;

    /**
     * These folder names double as zip entry prefixes, e.g. img/a.png, which the restore side
     * matches when listing entries.
     */
    public static final String IMG_FOLDER_PATH = "img";
    public static final String SOUND_FOLDER_PATH = "sound";
    public static final String VIDEO_FOLDER_PATH = "video";
    public static final String OTHER_FOLDER_PATH = "other";

    public NoteBookBackupComposer(Context context) {
        super(context);
    }

    /**
     * Returns the same module id as NoteBookRestoreComposer.getModuleType.
     */
    public final int getModuleType() {
        return 256;
    }

    /**
     * Queries each table on its own, so a failure on one table does not stop the other being read,
     * and the result is true if either query gives a non-null cursor. moveToFirst places each
     * cursor on its first row for implementComposeOneEntity; on an empty table the cursor reports
     * isAfterLast, so its branch is skipped.
     */
    public final boolean init() {
        boolean tmpOk = false;
        Uri uri = Uri.parse("content://com.lenovo.notepad.provider.NotePad/notes");
        try {
            mCursor = mContext.getContentResolver().query(uri, null, null, null, null);
            if (mCursor != null) {
                mCursor.moveToFirst();
                tmpOk = true;
            }
        } catch (Exception e) {
            // A null cursor makes getCount return 0 and the note branch skip.
            mCursor = null;
        }
        Uri uriTypeNote = Uri.parse("content://com.lenovo.notepad.provider.NotePad/type_note");
        try {
            mTypeNoteCur = mContext.getContentResolver().query(uriTypeNote, null, null, null, null);
            if (mTypeNoteCur != null) {
                mTypeNoteCur.moveToFirst();
                tmpOk = true;
            }
        } catch (Exception e) {
            mTypeNoteCur = null;
        }
        MyLogger.logD(CLASS_TAG, "init():" + tmpOk + ",count::" + (mCursor != null ? mCursor.getCount() : 0));
        return tmpOk;
    }

    /**
     * Chooses a step by cursor state first and position second. Example with 3 notes and 2 types,
     * mTotal = 3 + 4 + 2 = 9: positions 0 to 2 read notes and 3 and 4 read types. Position 5 (9 -
     * 4) is img, 6 is sound, 7 is video and 8 is other. Returns false once mCurPosition reaches
     * mTotal, or before onStart has made the XML composer.
     */
    public final boolean implementComposeOneEntity() {
        boolean res = false;
        if ((mCurPosition >= mTotal) || (mXmlComposer == null)) {
            return false;
        }

        // A row missing a column throws IllegalArgumentException from getColumnIndexOrThrow. The
        // row is then dropped and the step returns false, but the cursor and position still
        // advance, so the step count stays in line with mTotal.
        if (mCursor != null && !mCursor.isAfterLast()) {
            try {
                String title = mCursor.getString(mCursor.getColumnIndexOrThrow("title"));
                String note = mCursor.getString(mCursor.getColumnIndexOrThrow("note"));
                String note_size = mCursor.getString(mCursor.getColumnIndexOrThrow("note_size"));
                String created = mCursor.getString(mCursor.getColumnIndexOrThrow("created"));
                String modified = mCursor.getString(mCursor.getColumnIndexOrThrow("modified"));
                String synctime = mCursor.getString(mCursor.getColumnIndexOrThrow("synctime"));
                String notetype_id = mCursor.getString(mCursor.getColumnIndexOrThrow("notetype_id"));
                String isSearchMarked = mCursor.getString(mCursor.getColumnIndexOrThrow("isSearchMarked"));

                // Empty first two fields mark a note record; the restore side tells notes from
                // type rows by exactly that.
                NoteBookXmlInfo record = new NoteBookXmlInfo("", "", title, note, note_size, created, modified, synctime, notetype_id, isSearchMarked);
                mXmlComposer.addOneNoteBookRecord(record);
                res = true;
            } catch (IllegalArgumentException e) {
                res = false;
            }

            mCursor.moveToNext();
            mCurPosition++;
        } else if (mTypeNoteCur != null && !mTypeNoteCur.isAfterLast()) {
            try {
                String note_type = mTypeNoteCur.getString(mTypeNoteCur.getColumnIndexOrThrow("notetype"));
                String note_type_count = mTypeNoteCur.getString(mTypeNoteCur.getColumnIndexOrThrow("notetype_num"));

                // Only the first two fields are set, so restore routes this record to the
                // type_note table.
                NoteBookXmlInfo record = new NoteBookXmlInfo(note_type, note_type_count, "", "", "", "", "", "", "", "");
                mXmlComposer.addOneNoteBookRecord(record);
                res = true;
            } catch (IllegalArgumentException e) {
                res = false;
            }
            mTypeNoteCur.moveToNext();
            mCurPosition++;
        } else if (mCurPosition == mTotal - 4) {
            backupNoteImgDir();
            mCurPosition++;
            res = true;
        } else if (mCurPosition == mTotal - 3) {
            backupNoteSoundDir();
            mCurPosition++;
            res = true;
        } else if (mCurPosition == mTotal - 2) {
            backupNoteVideoDir();
            mCurPosition++;
            res = true;
        } else if (mCurPosition == mTotal - 1) {
            backupNoteOtherDir();
            mCurPosition++;
            res = true;
        }
        return res;
    }

    /**
     * Does nothing when getCount is 0, leaving mXmlComposer and the zip writer null, so every
     * compose step returns false and onEnd writes no XML.
     */
    public void onStart() {
        super.onStart();
        if (getCount() > 0) {
            // Prepare an empty "Notebook" folder for the non-empty NoteBook data
            File path = new File(mParentFolderPath + File.separator + "Notebook");
            // Only plain files are deleted; subfolders are kept.
            if (path.exists()) {
                File[] files = path.listFiles();
                if (files != null && files.length > 0) {
                    for (File file : files) {
                        if (file != null && file.isFile()) {
                            file.delete();
                        }
                    }
                }
            } else {
                path.mkdirs();
            }
            try {
                // On failure the zip writer stays null and the steps still run, just without
                // media.
                mZipFileHandler = new BackupZip(path + File.separator + "notebook.zip");
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }

            mXmlComposer = new NoteBookXmlComposer();
            if (mXmlComposer != null) {
                mXmlComposer.startCompose();
                mCurPosition = 0;
            }
        }
    }

    /**
     * The XML is written only when getComposed is positive and the composer returned text, and a
     * write error goes to the reporter. Cursors are closed and nulled afterwards. The zip is
     * finished last, so notebook.zip is complete once onEnd returns.
     */
    public void onEnd() {
        super.onEnd();
        if (mXmlComposer != null) {
            mXmlComposer.endCompose();
            String tmpXmlInfo = mXmlComposer.getXmlInfo();
            if (getComposed() > 0 && tmpXmlInfo != null) {
                try {
                    writeToFile(tmpXmlInfo);
                } catch (IOException ioe) {
                    if (mReporter != null) {
                        mReporter.onErr(ioe);
                    }
                    ioe.printStackTrace();
                }
            }
        }

        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }

        if ((mTypeNoteCur != null) && (!mTypeNoteCur.isClosed())) {
            mTypeNoteCur.close();
            mTypeNoteCur = null;
        }

        if (mZipFileHandler != null) {
            try {
                mZipFileHandler.finish();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } finally {
                // Cleared even when finish fails, so a second onEnd does not finish it again.
                mZipFileHandler = null;
            }
        }
    }

    // notes count plus 4 media folders plus note types
    public final int getCount() {
        // Returns 0, leaving mTotal untouched, when the notes cursor is missing or empty, even if
        // note types exist, because types are added only to a non-zero count. Example: 3 notes and
        // 2 types give 3 + 4 + 2 = 9, while 0 notes and 2 types give 0.
        int tmpCount = 0;
        if (mCursor == null || (mCursor != null && !mCursor.isClosed() && mCursor.getCount() == 0)) {
            return tmpCount;
        }

        if (mCursor != null && !mCursor.isClosed()) {
            tmpCount = mCursor.getCount();
            if (tmpCount != 0) {
                tmpCount += 4;
            }
            mTotal = tmpCount;
        }

        if ((mTypeNoteCur != null) && (!mTypeNoteCur.isClosed())) {
            if (tmpCount != 0) {
                tmpCount += mTypeNoteCur.getCount();
            }
            mTotal = tmpCount;
        }
        MyLogger.logD(CLASS_TAG, "getCount():" + tmpCount);
        return tmpCount;
    }

    /**
     * Finished once mCurPosition reaches mTotal; with mTotal 0 it is finished at once.
     */
    public final boolean isAfterLast() {
        boolean isFinished = true;
        if (mCurPosition < mTotal) {
            isFinished = false;
        }
        MyLogger.logD(CLASS_TAG, "isAfterLast():" + isFinished);
        return isFinished;
    }

    /**
     * An IOException goes on to the catch in onEnd, which reports it; the file is closed on every
     * path once opened.
     */
    private void writeToFile(final String body) throws IOException {
        FileOutputStream pw = null;
        try {
            pw = new FileOutputStream(mParentFolderPath
                    + File.separator + "Notebook"
                    + File.separator + "notebook.xml");

            // getBytes encodes with the platform default charset.
            byte[] content = body.getBytes();
            pw.write(content, 0, content.length);
            pw.flush();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (pw != null) {
                pw.close();
            }
        }
    }

    /**
     * Computes the same total as getCount without touching instance state, opening and closing its
     * own cursors. If a query throws, the count built so far is returned, e.g. 7 when notes gave 3
     * + 4 and the type query failed. finally still closes whatever was opened.
     */
    public static int peekTotal(Context ctx) {
        int tmpTotal = 0;

        Cursor cursor = null;
        Cursor typeNoteCur = null;
        try {
            Uri uri = Uri.parse("content://com.lenovo.notepad.provider.NotePad/notes");
            cursor = ctx.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && !cursor.isClosed()) {
                tmpTotal = cursor.getCount();
                if (tmpTotal != 0) {
                    tmpTotal += 4;
                }
            }
            Uri uriTypeNote = Uri.parse("content://com.lenovo.notepad.provider.NotePad/type_note");
            typeNoteCur = ctx.getContentResolver().query(uriTypeNote, null, null, null, null);
            if (typeNoteCur != null && !typeNoteCur.isClosed()) {
                if (tmpTotal != 0) {
                    tmpTotal += typeNoteCur.getCount();
                }
            }
        } catch (Exception ex) {
            return tmpTotal;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (typeNoteCur != null && !typeNoteCur.isClosed()) {
                typeNoteCur.close();
            }
        }
        return tmpTotal;
    }

    private void backupNoteImgDir() {
        // The source folder is the notepad root, then the hidden folder, then img, each followed
        // by a separator.
        String root = FileUtils.getLenovoNotepadRoot() + File.separator + LENOVO_NOTEPAD_ROOT + File.separator;
        String srcFileString = root + IMG_FOLDER_PATH + File.separator;
        backupNoteDir(IMG_FOLDER_PATH, srcFileString);
    }

    private void backupNoteSoundDir() {
        String root = FileUtils.getLenovoNotepadRoot() + File.separator + LENOVO_NOTEPAD_ROOT + File.separator;
        String srcFileString = root + SOUND_FOLDER_PATH + File.separator;
        backupNoteDir(SOUND_FOLDER_PATH, srcFileString);
    }

    private void backupNoteVideoDir() {
        String root = FileUtils.getLenovoNotepadRoot() + File.separator + LENOVO_NOTEPAD_ROOT + File.separator;
        String srcFileString = root + VIDEO_FOLDER_PATH + File.separator;
        backupNoteDir(VIDEO_FOLDER_PATH, srcFileString);
    }

    private void backupNoteOtherDir() {
        String root = FileUtils.getLenovoNotepadRoot() + File.separator + LENOVO_NOTEPAD_ROOT + File.separator;
        String srcFileString = root + OTHER_FOLDER_PATH + File.separator;
        backupNoteDir(OTHER_FOLDER_PATH, srcFileString);
    }

    /**
     * Adds each entry of the folder's top-level listing to the zip as srcFolder/name, e.g.
     * img/a.png. A missing folder adds nothing, and a failure on one file is reported while the
     * loop goes on.
     */
    private void backupNoteDir(String srcFolder, String srcFileString) {
        File srcFile = new File(srcFileString);
        if (srcFile.exists()) {
            File[] files = srcFile.listFiles();
            if (null != files) {
                for (File file : files) {
                    try {
                        if (mZipFileHandler != null && file != null) {
                            mZipFileHandler.addFileByFileName(file.getAbsolutePath(), srcFolder + File.separator + file.getName());
                        }
                    } catch (IOException ioe) {
                        if (mReporter != null) mReporter.onErr(ioe);
                    }
                }
            }
        }
    }
}
