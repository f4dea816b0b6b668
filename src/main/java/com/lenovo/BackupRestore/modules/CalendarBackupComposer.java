package com.lenovo.BackupRestore.modules;

import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract.Events;

import com.lenovo.BackupRestore.json.calendar.CalendarItem;
import com.lenovo.BackupRestore.json.calendar.CalendarManager;
import com.lenovo.BackupRestore.utils.MyLogger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes every calendar event, with its reminders and attendees, to Calendar/calendar.vcs: one
 * vCalendar block per event, as CalendarItem makes it.
 */
public class CalendarBackupComposer extends Composer {
    private static final String CLASS_TAG = "BackupRestore/CalendarBackupComposer";
    private Cursor mCursor;
    private Writer mWriter;
    private CalendarManager mManager = new CalendarManager();

    public CalendarBackupComposer(Context context) {
        super(context);
    }

    public int getModuleType() {
        return 8;
    }

    /**
     * The number of calendar events a backup would hold now.
     */
    public static int peekTotal(Context context) {
        CalendarBackupComposer composer = new CalendarBackupComposer(context);
        composer.init();
        int total = composer.getCount();
        composer.onEnd();
        return total;
    }

    public int getCount() {
        int count = 0;
        if (mCursor != null && !mCursor.isClosed()) {
            count = mCursor.getCount();
        }
        MyLogger.logD(CLASS_TAG, "getCount():" + count);
        return count;
    }

    public boolean init() {
        try {
            mCursor = mContext.getContentResolver().query(Events.CONTENT_URI, null, null, null, null);
        } catch (Exception e) {
            mCursor = null;
        }
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor != null;
    }

    public boolean isAfterLast() {
        return mCursor == null || mCursor.isAfterLast();
    }

    protected boolean implementComposeOneEntity() {
        boolean result = false;
        if (mWriter != null) {
            try {
                CalendarItem item = mManager.getFirstItem(mCursor, mContext.getContentResolver());
                mWriter.write(item.getVCalendar());
                result = true;
            } catch (IOException e) {
                if (mReporter != null) {
                    mReporter.onErr(e);
                }
            }
        }
        mCursor.moveToNext();
        return result;
    }

    public void onStart() {
        super.onStart();
        if (getCount() > 0) {
            File path = new File(mParentFolderPath + File.separator + "Calendar");
            path.mkdirs();
            try {
                mWriter = new BufferedWriter(new OutputStreamWriter(
                        new FileOutputStream(new File(path, "calendar.vcs")), "UTF-8"));
            } catch (IOException e) {
                MyLogger.logE(CLASS_TAG, "onStart(): cannot create calendar.vcs");
            }
        }
    }

    public void onEnd() {
        super.onEnd();
        if (mWriter != null) {
            try {
                mWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mWriter = null;
        }
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
    }
}
