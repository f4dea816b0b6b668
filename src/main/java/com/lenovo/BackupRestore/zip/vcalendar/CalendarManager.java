/*
 * Copies calendar events between the Android Calendar provider and CalendarItem objects. To read,
 * getFirstItem fills an item from the current row of an events cursor through setEvent. It then
 * runs separate queries for the item's calendar, reminders and attendees, keyed by the calendar id
 * and the event key. To write, addItem turns an item into event values with getEvent and inserts
 * them, takes the new row id as the item's key, and then bulk-inserts reminders and attendees that
 * point at that key; modifyItem is a delete followed by an add. setEvent and getEvent convert
 * all-day times and durations in opposite directions.
 */
package com.lenovo.BackupRestore.zip.vcalendar;

import com.lenovo.BackupRestore.json.calendar.StringUtil;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.text.format.DateUtils;
import android.util.Log;

import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CalendarManager {
    private static final String TAG = "CalendarManager";

    /**
     * Reads only the row the event cursor is on now; the caller positions and closes that cursor.
     * Each of the three follow-up queries has its own try and close, so a failure in one keeps the
     * fields filled by the others, and an item is always returned.
     */
    public CalendarItem getFirstItem(Cursor event, ContentResolver resolver) {
        CalendarItem ci = new CalendarItem();
        this.setEvent(event, ci);
        Cursor cur = null;
        try {
            // Needs the calendar id that setEvent stored, which is why setEvent runs first.
            cur = resolver.query(Calendars.CONTENT_URI, null, Calendars._ID + "=" + ci.getCalendarId(), null,
                    null);
            if (cur != null && cur.moveToFirst()) {
                this.setCalendar(cur, ci);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        Cursor cureminder = null;
        try {
            // Keyed by the event _ID that setEvent stored as the key; every matching reminder row
            // is appended to the item.
            cureminder = resolver.query(Reminders.CONTENT_URI, null, Reminders.EVENT_ID + "=" + ci.getKey(), null,
                    null);
            if (cureminder != null && cureminder.moveToFirst()) {
                do {
                    this.setReminder(cureminder, ci);
                } while (cureminder.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, "Get the reminder failed:\t" + e.getMessage());
            e.printStackTrace();
        } finally {
            if (cureminder != null) {
                cureminder.close();
            }
        }
        Cursor cur_attendees = null;
        try {
            cur_attendees = resolver.query(Attendees.CONTENT_URI, null, Attendees.EVENT_ID + "=" + ci.getKey(),
                    null, null);
            if (cur_attendees != null && cur_attendees.moveToFirst()) {
                do {
                    this.setAttendees(cur_attendees, ci);
                } while (cur_attendees.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, "Get the reminder failed:\t" + e.getMessage());
            e.printStackTrace();
        } finally {
            if (cur_attendees != null) {
                cur_attendees.close();
            }
        }
        return ci;
    }

    /**
     * Returns true once the event row is inserted; the reminder and attendee inserts run after
     * that, and their row counts are not checked. Any exception gives false, and the three SQLite
     * failures are logged by name.
     */
    public boolean addItem(CalendarItem ci, ContentResolver resolver) {
        boolean result = false;
        try {
            if (ci == null) {
                Log.e(TAG, "Construct calendar item failed when adding.");
                return false;
            } else {
                if (StringUtil.isNullOrEmpty(ci.getCalendarId())) {
                    // An item with no calendar id is written into calendar id "1".
                    ci.setCalendarId("1");
                }
                ContentValues cv = this.getEvent(ci);
                if (cv == null) {
                    Log.e(TAG, "Get the event of calendar item failed when adding.");
                    return false;
                }
                // Sets _ID to null so the item's old key, which getEvent copied, is not sent with
                // the new row.
                cv.put(Events._ID, (String) null);
                // Save the event of the calendar item.
                Uri newEventUri = resolver.insert(Events.CONTENT_URI, cv);
                if (newEventUri == null) {
                    Log.e(TAG, "Add event failed.");
                } else {
                    // Get the _id of the event saved.
                    String key = newEventUri.getLastPathSegment();
                    ci.setKey(key);
                    LinkedList<ContentValues> cvs = null;
                    // Each of the reminder should be saved separately.
                    cvs = this.getReminders(ci);
                    if (cvs != null) {
                        Log.i(TAG, "insert reminder");
                        resolver.bulkInsert(Reminders.CONTENT_URI,
                                cvs.toArray(new ContentValues[0]));
                    }
                    // Attendees go in after reminders; each insert is skipped when its builder
                    // returns null.
                    LinkedList<ContentValues> attendeeCvs = this.getAttendee(ci);
                    if (attendeeCvs != null) {
                        Log.i(TAG, "insert attendee");
                        resolver.bulkInsert(Attendees.CONTENT_URI,
                                attendeeCvs.toArray(new ContentValues[0]));
                        Log.i(TAG, "insert attendee end");
                    }
                    result = true;
                }
            }
        } catch (SQLiteFullException e) {
            Log.e(TAG, "Calendar database is full.");
            result = false;
        } catch (SQLiteDatabaseCorruptException e) {
            Log.e(TAG, "Calendar database is corrupt.");
            result = false;
        } catch (SQLiteDiskIOException e) {
            Log.e(TAG, "Access calendar database failed.");
            result = false;
        } catch (Exception e) {
            Log.e(TAG, "Add calendar item failed.");
        }
        return result;
    }

    /**
     * Replaces rather than updates: the old event is deleted and the item inserted again, so on
     * success the item holds the new row's key. The key must be numeric text, or Integer.parseInt
     * throws. A key of 0 or less, or a delete that removes no rows, leaves the result false and
     * adds nothing.
     */
    public boolean modifyItem(CalendarItem ci, ContentResolver resolver) {
        boolean result = false;
        if (ci == null) {
            Log.e(TAG, "Construct calendar item failed when modifying.");
        } else {
            String key = ci.getKey();
            if (Integer.parseInt(key) <= 0) {
                Log.e(TAG, "The _id of event item is out of range when modifying.");
            } else {
                if (this.deleteItem(key, resolver)) {
                    result = this.addItem(ci, resolver);
                }
            }
        }
        return result;
    }

    /**
     * Deletes through the events URI with the key appended; the result is true only when at least
     * one row was removed, and exceptions give false.
     */
    public boolean deleteItem(String key, ContentResolver resolver) {
        boolean result = false;
        try {
            if (resolver.delete(Uri.withAppendedPath(Events.CONTENT_URI, key),
                    null, null) > 0) {
                result = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Delete calendar item failed.");
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Copies the current row into the item in a fixed order. A missing column makes
     * getColumnIndexOrThrow throw IllegalArgumentException, which is swallowed, so every field
     * after that column stays unset.
     */
    protected void setEvent(Cursor cur, CalendarItem ci) {
        if (cur != null && ci != null) {
            int cindex;
            try {
                cindex = cur.getColumnIndexOrThrow(Events._ID);
                ci.setKey(String.valueOf(cur.getLong(cindex)));
                cindex = cur.getColumnIndexOrThrow(Events.TITLE);
                String title = cur.getString(cindex);
                if (!StringUtil.isNullOrEmpty(title)) {
                    ci.setTitle(title);
                } else {
                    // A null or empty title is stored as "", so the item never holds a null title.
                    ci.setTitle("");
                }
                cindex = cur.getColumnIndexOrThrow(Events.EVENT_LOCATION);
                ci.setLocation(cur.getString(cindex));
                cindex = cur.getColumnIndexOrThrow(Events.DESCRIPTION);
                ci.setDescription(cur.getString(cindex));
                cindex = cur.getColumnIndexOrThrow(Events.STATUS);
                ci.setStatus(String.valueOf(cur.getLong(cindex)));
                cindex = cur.getColumnIndexOrThrow(Events.ALL_DAY);
                ci.setAllDay(String.valueOf(cur.getInt(cindex)));
                cindex = cur.getColumnIndex(Events.EVENT_TIMEZONE);
                ci.setTimezone(cur.getString(cindex));
                long date1 = 0;
                long date2 = 0;
                cindex = cur.getColumnIndexOrThrow(Events.DTSTART);
                date1 = cur.getLong(cindex);
                cindex = cur.getColumnIndexOrThrow(Events.DTEND);
                date2 = cur.getLong(cindex);
                Log.d(TAG, "cur.getLong = " + date2);
                // No usable end time: derive it from the duration
                if (date2 < DateTime.DT_MIN) {
                    cindex = cur.getColumnIndexOrThrow(Events.DURATION);
                    String duration = cur.getString(cindex);
                    Log.d(TAG, "DURATION = " + duration);
                    if (!StringUtil.isNullOrEmpty(duration)) {
                        // Each "<n><unit>" part is added, so "P3600S", "PT1H30M", "P1DT2H" and
                        // "P2W" all count.
                        date2 = date1;
                        Matcher part = Pattern.compile("(\\d+)([WDHMS])").matcher(duration);
                        long[] unit = {7 * 24 * 60 * 60 * 1000, 24 * 60 * 60 * 1000, 60 * 60 * 1000, 60 * 1000, 1000};
                        while (part.find()) {
                            // The letter's position in "WDHMS" picks the matching entry of unit.
                            // For "PT1H30M" the matches are (1, H) and (30, M), so the end is 1 ×
                            // 3600000 + 30 × 60000 = 5400000 ms after the start; "T" and "P" match
                            // nothing.
                            date2 += Long.valueOf(part.group(1)) * unit["WDHMS".indexOf(part.group(2))];
                        }
                    }
                }
                // For all-day events the end moves one day back; for example start 0 and end
                // 86400000 become 0 and 0 before the DateTime conversions with the item's
                // timezone. getEvent reverses both steps.
                if ("1".equals(ci.getAllDay())) {
                    date2 = date2 - DateUtils.DAY_IN_MILLIS;
                    date1 = DateTime.getGMT(DateTime.getUTC(date1), ci.getTimezone());
                    date2 = DateTime.getGMT(DateTime.getUTC(date2), ci.getTimezone());
                }
                ci.setDtStart(date1);
                ci.setDtEnd(date2);
                cindex = cur.getColumnIndexOrThrow(Events.RRULE);
                ci.setRRule(cur.getString(cindex));
                cindex = cur.getColumnIndexOrThrow(Events.RDATE);
                ci.setRDate(cur.getString(cindex));
                cindex = cur.getColumnIndexOrThrow(Events.CALENDAR_ID);
                ci.setCalendarId(String.valueOf(cur.getLong(cindex)));
                cindex = cur.getColumnIndexOrThrow(Events.ACCESS_LEVEL);
                ci.setVisibility(cur.getString(cindex));
                cindex = cur.getColumnIndexOrThrow(Events.AVAILABILITY);
                ci.setTransparency(cur.getString(cindex));
            } catch (IllegalArgumentException e) {
            }
        }
    }

    /**
     * Builds insert values from the item and adds most fields only when they are non-empty, so
     * absent fields stay out instead of being null. DTSTART is always put. ci.getReminders() must
     * not be null, because its size is read.
     */
    protected ContentValues getEvent(CalendarItem ci) {
        ContentValues cv = null;
        if (ci != null) {
            cv = new ContentValues();
            if (!StringUtil.isNullOrEmpty(ci.getKey())) {
                cv.put(Events._ID, ci.getKey());
            }
            if (!StringUtil.isNullOrEmpty(ci.getCalendarId())) {
                cv.put(Events.CALENDAR_ID, ci.getCalendarId());
            }
            String title = ci.getTitle();
            if (!StringUtil.isNullOrEmpty(title)) {
                cv.put(Events.TITLE, title);
            }
            String location = ci.getLocation();
            if (!StringUtil.isNullOrEmpty(location)) {
                cv.put(Events.EVENT_LOCATION, location);
            }
            String desc = ci.getDescription();
            if (!StringUtil.isNullOrEmpty(desc)) {
                cv.put(Events.DESCRIPTION, desc);
            }
            if (!StringUtil.isNullOrEmpty(ci.getStatus())) {
                cv.put(Events.STATUS, ci.getStatus());
            }
            long date1 = ci.getDtStart();
            long date2 = ci.getDtEnd();
            // Adds back the day that setEvent removed and applies the two DateTime helpers in the
            // reverse order of setEvent.
            if ("1".equals(ci.getAllDay())) {
                date2 = date2 + DateUtils.DAY_IN_MILLIS;
                date1 = DateTime.getUTC(DateTime.getGMT(date1, ci.getTimezone()));
                date2 = DateTime.getUTC(DateTime.getGMT(date2, ci.getTimezone()));
            }
            if (!StringUtil.isNullOrEmpty(ci.getAllDay())) {
                cv.put(Events.ALL_DAY, ci.getAllDay());
            }
            cv.put(Events.DTSTART, date1);
            if (!StringUtil.isNullOrEmpty(ci.getRRule())) {
                cv.put(Events.RRULE, ci.getRRule());
                // Example: start 0 and end 5400000 give "P5400S".
                String dur = String.valueOf((date2 - date1) / 1000);
                cv.put(Events.DURATION, "P" + dur + "S");
                // For all-day recurrences, the duration is in days. A span of 86400000 ms gives
                // "P1D"; DTEND is omitted whatever the span, as the provider takes no DTEND with
                // DURATION.
                if (!StringUtil.isNullOrEmpty(ci.getAllDay()) && ci.getAllDay().equals("1")) {
                    // Integer division drops a partial day: a span of 172800000 ms gives "P2D",
                    // and 200000000 ms also gives "P2D".
                    dur = String.valueOf((date2 - date1) / 24 / 60 / 60 / 1000);
                    cv.put(Events.DURATION, "P" + dur + "D");
                }
            } else {
                // Non-recurring events carry DTEND instead of DURATION.
                cv.put(Events.DTEND, date2);
            }
            if (!StringUtil.isNullOrEmpty(ci.getRDate())) {
                cv.put(Events.RDATE, ci.getRDate());
            }
            if (!StringUtil.isNullOrEmpty(ci.getTimezone())) {
                cv.put(Events.EVENT_TIMEZONE, ci.getTimezone());
            }
            // All-day events are written with UTC as their zone, which replaces the item's own
            // zone put just above.
            if (!StringUtil.isNullOrEmpty(ci.getAllDay()) && ci.getAllDay().equals("1")) {
                cv.put(Events.EVENT_TIMEZONE, "UTC");
            }
            if (!StringUtil.isNullOrEmpty(ci.getVisibility())) {
                cv.put(Events.ACCESS_LEVEL, ci.getVisibility());
            }
            if (!StringUtil.isNullOrEmpty(ci.getTransparency())) {
                cv.put(Events.AVAILABILITY, ci.getTransparency());
            }
            // HAS_ALARM is only ever set here; an item with no reminders leaves the column out.
            if (ci.getReminders().size() > 0) {
                cv.put(Events.HAS_ALARM, 1);
            }
            if (cv.size() <= 0) {
                cv = null;
            }
        }
        return cv;
    }

    /**
     * Reads the calendar's id and display name from the current row of a Calendars cursor; a
     * missing column stops it without error.
     */
    protected void setCalendar(Cursor cur, CalendarItem ci) {
        if (cur != null && ci != null) {
            int cindex;
            try {
                cindex = cur.getColumnIndexOrThrow(Calendars._ID);
                ci.setCalendarId(String.valueOf(cur.getLong(cindex)));
                cindex = cur.getColumnIndexOrThrow(Calendars.CALENDAR_DISPLAY_NAME);
                ci.setCalendarDisplayName(cur.getString(cindex));
            } catch (IllegalArgumentException e) {
            }
        }
    }

    /**
     * Mirrors setCalendar and returns null when the item is null or has neither an id nor a
     * display name.
     */
    protected ContentValues getCalendar(CalendarItem ci) {
        ContentValues cv = null;
        if (ci != null) {
            cv = new ContentValues();
            if (!StringUtil.isNullOrEmpty(ci.getCalendarId())) {
                cv.put(Calendars._ID, ci.getCalendarId());
            }
            if (!StringUtil.isNullOrEmpty(ci.getCalendarDisplayName())) {
                cv.put(Calendars.CALENDAR_DISPLAY_NAME, ci.getCalendarDisplayName());
            }
            if (cv.size() <= 0) {
                cv = null;
            }
        }
        return cv;
    }

    /**
     * Called once per reminder row. The minutes are appended, but the method is overwritten, so
     * the item keeps only the last row's method for all its reminders.
     */
    protected void setReminder(Cursor cur, CalendarItem ci) {
        if (cur != null && ci != null) {
            int cindex;
            try {
                cindex = cur.getColumnIndexOrThrow(Reminders.MINUTES);
                ci.addReminder(String.valueOf(cur.getLong(cindex)));
                cindex = cur.getColumnIndexOrThrow(Reminders.METHOD);
                ci.setRemMethod(String.valueOf(cur.getLong(cindex)));
            } catch (IllegalArgumentException e) {
            }
        }
    }

    /**
     * All five columns are read before addAttendee, so a missing column drops that row's attendee
     * entirely rather than adding part of it.
     */
    protected void setAttendees(Cursor cur, CalendarItem ci) {
        if (cur != null && ci != null) {
            try {
                String attendeeEmail = cur.getString(cur.getColumnIndexOrThrow(Attendees.ATTENDEE_EMAIL));
                String attendeeName = cur.getString(cur.getColumnIndexOrThrow(Attendees.ATTENDEE_NAME));
                int attendeeRelationship = cur.getInt(cur.getColumnIndexOrThrow(Attendees.ATTENDEE_RELATIONSHIP));
                int attendeeStatus = cur.getInt(cur.getColumnIndexOrThrow(Attendees.ATTENDEE_STATUS));
                int attendeeType = cur.getInt(cur.getColumnIndexOrThrow(Attendees.ATTENDEE_TYPE));
                ci.addAttendee(attendeeRelationship, attendeeStatus, attendeeType,
                        attendeeName, attendeeEmail);
            } catch (IllegalArgumentException e) {
            }
        }
    }

    /**
     * Builds one value set per attendee, each tied to the item's current key. Returns null when
     * there are no attendees, which addItem treats as nothing to insert.
     */
    protected LinkedList<ContentValues> getAttendee(CalendarItem ci) {
        LinkedList<ContentValues> cvs = null;
        if (ci != null) {
            LinkedList<RAttendee> attendees = ci.getAttendees();
            if (attendees != null && attendees.size() > 0) {
                cvs = new LinkedList<ContentValues>();
                for (int i = 0; i < attendees.size(); i++) {
                    ContentValues cv = new ContentValues();
                    cv.clear();
                    RAttendee attendee = attendees.get(i);
                    cv.put(Attendees.EVENT_ID, ci.getKey());
                    cv.put(Attendees.ATTENDEE_NAME, attendee.mName);
                    cv.put(Attendees.ATTENDEE_EMAIL, attendee.mEmail);
                    cv.put(Attendees.ATTENDEE_RELATIONSHIP, attendee.mRelationship);
                    cv.put(Attendees.ATTENDEE_STATUS, attendee.mStatus);
                    cv.put(Attendees.ATTENDEE_TYPE,attendee.mType);
                    cvs.add(cv);
                }
            }
        }
        return cvs;
    }

    /**
     * Skips empty minute entries. When the item has no method, METHOD_ALERT is written back into
     * the item and used for every reminder row. If every entry is empty, the result is an empty
     * list, not null.
     */
    protected LinkedList<ContentValues> getReminders(CalendarItem ci) {
        LinkedList<ContentValues> cvs = null;
        if (ci != null) {
            LinkedList<String> reminders = ci.getReminders();
            if (reminders != null && reminders.size() > 0) {
                cvs = new LinkedList<ContentValues>();
                for (int i = 0; i < reminders.size(); i++) {
                    if (!StringUtil.isNullOrEmpty(reminders.get(i))) {
                        if (StringUtil.isNullOrEmpty(ci.getRemMethod())) {
                            ci.setRemMethod(String.valueOf(Reminders.METHOD_ALERT));
                        }
                        ContentValues cv = new ContentValues();
                        cv.clear();
                        cv.put(Reminders.MINUTES, reminders.get(i));
                        cv.put(Reminders.METHOD, ci.getRemMethod());
                        cv.put(Reminders.EVENT_ID, ci.getKey());
                        cvs.add(cv);
                    }
                }
            }
        }
        return cvs;
    }
}
