/*
 * Backs up calendar events through the Composer cycle on a cursor over Events.CONTENT_URI, passed
 * to the base class. onStart opens a UTF-8 writer on the output file when there are events. Each
 * implementComposeOneEntity turns the cursor's current row into one vCalendar block through
 * CalendarManager and moves the cursor on. onEnd closes the writer.
 */
package com.lenovo.BackupRestore.modules;

import android.content.Context;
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
public class CalendarBackupComposer extends CursorBackupComposer {
    private static final String CLASS_TAG = "BackupRestore/CalendarBackupComposer";
    /**
     * Null when there are no events or the file could not be created; each entity then returns
     * false while the cursor still moves on.
     */
    private Writer mWriter;
    /**
     * One manager is reused for every event of the backup.
     */
    private CalendarManager mManager = new CalendarManager();

    public CalendarBackupComposer(Context context) {
        super(context, Events.CONTENT_URI, CLASS_TAG);
    }

    public int getModuleType() {
        return 8;
    }

    /**
     * The number of calendar events a backup would hold now.
     */
    public static int peekTotal(Context context) {
        return ModuleFiles.peekCount(new CalendarBackupComposer(context));
    }

    protected boolean implementComposeOneEntity() {
        boolean result = false;
        if (mWriter != null) {
            try {
                // Works from the row the cursor is on; the resolver lets the manager read that
                // event's reminders and attendees.
                CalendarItem item = mManager.getFirstItem(mCursor, mContext.getContentResolver());
                mWriter.write(item.getVCalendar());
                result = true;
            } catch (IOException e) {
                if (mReporter != null) {
                    mReporter.onErr(e);
                }
            }
        }
        // Moving outside the try means a failed write or a missing writer never leaves the cursor
        // on the same row.
        mCursor.moveToNext();
        return result;
    }

    public void onStart() {
        super.onStart();
        // With no events, neither the Calendar folder nor the file is created.
        if (getCount() > 0) {
            File path = new File(mParentFolderPath + File.separator + "Calendar");
            path.mkdirs();
            try {
                mWriter = new BufferedWriter(new OutputStreamWriter(
                        new FileOutputStream(new File(path, "calendar.vcs")), "UTF-8"));
            } catch (IOException e) {
                // Only logged: mWriter stays null, so every event of this run fails.
                MyLogger.logE(CLASS_TAG, "onStart(): cannot create calendar.vcs");
            }
        }
    }

    public void onEnd() {
        super.onEnd();
        if (mWriter != null) {
            try {
                // Closing flushes the BufferedWriter; without it the last blocks could be lost.
                mWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Cleared so a later onEnd does not close the writer again.
            mWriter = null;
        }
    }
}
