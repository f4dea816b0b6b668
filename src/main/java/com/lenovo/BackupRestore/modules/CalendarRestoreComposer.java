/*
 * Splits a calendar backup text into vCalendar blocks and inserts them one at a time through
 * CalendarManager, after onStart has cleared the provider's events, reminders and attendees. init
 * must run first, because it fills the list that getCount, isAfterLast and onStart all read. The
 * clearing runs only when that list is non-empty, so a backup with no blocks leaves the existing
 * calendar untouched. mIdx is the position shared by isAfterLast and implementComposeOneEntity.
 */
package com.lenovo.BackupRestore.modules;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

import com.lenovo.BackupRestore.json.calendar.CalendarItem;
import com.lenovo.BackupRestore.json.calendar.CalendarManager;
import com.lenovo.BackupRestore.utils.MyLogger;

import java.util.ArrayList;

/**
 * Restores the events of Calendar/calendar.vcs (in a backup folder or zip) into the calendar
 * provider, replacing the events there, as the .bk calendar restore does.
 */
public class CalendarRestoreComposer extends Composer {
    private static final String CLASS_TAG = "BackupRestore/CalendarRestoreComposer";
    private static final String BEGIN = "BEGIN:VCALENDAR";
    private static final String END = "END:VCALENDAR";
    /**
     * One raw block per event, each running from BEGIN:VCALENDAR through END:VCALENDAR inclusive;
     * text outside the markers is dropped. Null until init runs.
     */
    private ArrayList<String> mEventList;
    private int mIdx;
    /**
     * One manager serves every entity, so all addItem calls go through the same instance.
     */
    private CalendarManager mManager = new CalendarManager();

    public CalendarRestoreComposer(Context context) {
        super(context);
    }

    public int getModuleType() {
        return 8;
    }

    public int getCount() {
        int count = mEventList == null ? 0 : mEventList.size();
        MyLogger.logD(CLASS_TAG, "getCount():" + count);
        return count;
    }

    /**
     * Splits the file into its vCalendar blocks, one event each.
     */
    public boolean init() {
        mEventList = new ArrayList<String>();
        mIdx = 0;
        String text = ModuleFiles.readText(mParentFolderPath, "Calendar/calendar.vcs");
        // A null read fails init, but the empty list made above still makes getCount report zero,
        // so onStart deletes nothing.
        if (text == null) {
            return false;
        }
        int start = text.indexOf(BEGIN);
        while (start >= 0) {
            int end = text.indexOf(END, start);
            // A BEGIN with no END after it stops the scan, and that trailing partial block is not
            // added.
            if (end < 0) {
                break;
            }
            // Moves end past the marker so the substring keeps END:VCALENDAR and the next search
            // starts after it. For "BEGIN:VCALENDARxEND:VCALENDAR", start is 0, END is found at
            // 16, end becomes 29 and the block is the whole 29-character text.
            end += END.length();
            mEventList.add(text.substring(start, end));
            start = text.indexOf(BEGIN, end);
        }
        return true;
    }

    public boolean isAfterLast() {
        return mEventList == null || mIdx >= mEventList.size();
    }

    protected boolean implementComposeOneEntity() {
        CalendarItem item = new CalendarItem();
        // mIdx moves in the same expression that takes the block, so a block whose insert fails is
        // skipped rather than retried.
        item.setVCalendar(mEventList.get(mIdx++));
        mManager.addItem(item, mContext.getContentResolver());
        // The key of a new item is set only once its event row is in.
        return item.getKey() != null;
    }

    public void onStart() {
        super.onStart();
        if (getCount() > 0) {
            ContentResolver resolver = mContext.getContentResolver();
            try {
                // If a delete throws, the remaining deletes in this try are skipped and the trace
                // is printed, but the restore still goes ahead.
                resolver.delete(Events.CONTENT_URI, null, null);
                resolver.delete(Reminders.CONTENT_URI, null, null);
                resolver.delete(Attendees.CONTENT_URI, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
