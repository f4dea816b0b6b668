/*
 * Reads calendar events and their calendar, reminders and attendees from the Android calendar
 * provider into CalendarItem objects, and writes items back as new provider rows. Reading goes
 * from a positioned event cursor through setEvent into follow-up queries keyed by the event and
 * calendar ids. Writing goes through getEvent, an event insert, then reminder and attendee bulk
 * inserts that reuse the id the insert returned. All-day times are shifted between provider UTC
 * midnights and midnights in the item's own timezone through DateTime, and the read and write
 * shifts mirror each other.
 */
package com.lenovo.BackupRestore.json.calendar;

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

/*管理日历数据。
 * 添加、查询、删除、修改*/
public class CalendarManager {
	private static final String TAG = "CalendarManager";
	// Milliseconds of a week, day, hour, minute and second, the units of a DURATION.
	private static final long[] DURATION_UNITS = {7*24*3600*1000L, 24*3600*1000L, 3600*1000L, 60*1000L, 1000L};
	
	/**
	 * Reads the event at the cursor's current row, then its calendar, reminders and attendees.
	 * setEvent must run first because the later queries filter on the calendar id and key it sets.
	 * Each query has its own try, so a failure in one still returns the other parts. The cursor is
	 * neither moved nor closed here.
	 */
	public CalendarItem getFirstItem(Cursor event, ContentResolver resolver) {
		Cursor cur = null;
        Cursor cal = null;
        Cursor att = null;
		
		CalendarItem ci = new CalendarItem();
		// -----------------Event----------------
		setEvent(event, ci);

		// -----------------Calendar----------------
		try {
			// setCalendar rewrites the calendar id with the same value and adds the calendar's
			// NAME as its display name.
			cal = resolver.query(Calendars.CONTENT_URI, null,
					Calendars._ID + "=" + ci.getCalendarId(), null, null);
			if (cal != null && cal.moveToFirst()) {
				setCalendar(cal, ci);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cal != null) {
				cal.close();
			}
		}
        
        // -------------Reminder--------------
        try {
            // One item can collect several reminder minute values, one per row that matches the
            // event id.
            cur = resolver.query(Reminders.CONTENT_URI, null,
                    Reminders.EVENT_ID + "=" + ci.getKey(),
                    null, null);
            if (cur != null && cur.moveToFirst()) {
                do {
                	setReminder(cur, ci);
                } while (cur.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, "Get the reminder failed:\t" + e.getMessage());
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }   
        }
        
        // ---------------Attendee-------------
        try {
            att = resolver.query(Attendees.CONTENT_URI, null,
                    Attendees.EVENT_ID + "=" + ci.getKey(),
                    null, null);
            if (att != null && att.moveToFirst()) {
                do {
                	setAttendees(att, ci);
                } while (att.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, "Get the reminder failed:\t" + e.getMessage());
            e.printStackTrace();
        } finally {
            if (att != null) {
                att.close();
            }   
        }
		
		return ci;
	}
	
	/*添加一条日历*/
	public boolean addItem(CalendarItem ci, ContentResolver resolver) {
		// key stays null until the insert succeeds.
		String key = null;
		Uri newEventUri = null;
		ContentValues cv = null;
		LinkedList<ContentValues> cvs = null;
		
		try {
			if (ci == null) {
				Log.e(TAG, "Construct calendar item failed when adding.");
				return false;
			}
			
			// An item without a calendar id is placed in the calendar whose id is "1".
			if (StringUtil.isNullOrEmpty(ci.getCalendarId())) {
				ci.setCalendarId("1");
			}
			
			cv = getEvent(ci);
			if (cv == null) {
				Log.e(TAG, "Get the event of calendar item failed when adding.");
				return false;
			}
			else {
				// Delete field "_id" for add new database
				cv.put(Events._ID, key);
				newEventUri = resolver.insert(Events.CONTENT_URI, cv);
				if (null == newEventUri) {
					Log.e(TAG, "Add event failed.");
					return false;
				}
			}
			
			// The last path segment of the returned URI is the new row id; storing it as the key
			// makes getReminders and getAttendee link their rows to this new event.
			key = newEventUri.getLastPathSegment();
			ci.setKey(key);
			
			// Insert reminders
			cvs = getReminders(ci);
			if (null != cvs) {
				Log.i(TAG, "insert reminder");
				resolver.bulkInsert(Reminders.CONTENT_URI, cvs.toArray(new ContentValues[]{}));
			}
			
			// Insert attendees
			LinkedList<ContentValues> attendeeCvs = getAttendee(ci);
			if (null == attendeeCvs) {
				Log.i(TAG, "The event has no attendee");
			}else if (null != attendeeCvs) {
				Log.i(TAG, "insert attendee");
				resolver.bulkInsert(Attendees.CONTENT_URI, attendeeCvs.toArray(new ContentValues[]{}));
				Log.i(TAG, "insert attendee end");
			}
		} catch(SQLiteFullException e) {
			Log.e(TAG, "Calendar database is full.");
			return false;
		} catch(SQLiteDatabaseCorruptException e) {
			Log.e(TAG, "Calendar database is corrupt.");
			return false;
		} catch(SQLiteDiskIOException e) {
			Log.e(TAG, "Access calendar database failed.");
			return false;
		} catch (Exception e) {
			Log.e(TAG, "Add calendar item failed.");
			return false;
		}
		
		return true;
	}
	
	/**
	 * Replaces an event by deleting it and adding ci again. A null or non-numeric key throws
	 * NumberFormatException out of this method. The add runs only when the delete removed at least
	 * one row, and true means both the delete and the add succeeded.
	 */
	public boolean modifyItem(CalendarItem ci, ContentResolver resolver) {
		boolean result = false;
		
		if (null == ci){
			Log.e(TAG, "Construct calendar item failed when modifying.");
			return result;
		}
		
		String key = ci.getKey();
		if (Integer.parseInt(key) > 0) {
			if (deleteItem(key, resolver)) {
				result = addItem(ci, resolver);
			}
		}
		else {
			Log.e(TAG, "The _id of event item is out of range when modifying.");
		}
		
		return result;
	}
	
	/**
	 * Deletes by appending key to the events URI, and returns true only when the provider reports
	 * at least one removed row; any exception is logged and gives false.
	 */
	public boolean deleteItem(String key, ContentResolver resolver) {
		boolean result = false;
		Uri uri = null;
		int num = 0;
		
		try {
			uri = Uri.withAppendedPath(Events.CONTENT_URI, key);
			num = resolver.delete(uri, null, null);
			if (num > 0) {
				result = true;
			}
		} catch(Exception e) {
			Log.e(TAG, "Delete calendar item failed.");
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Copies the cursor's current event row into ci, with ids, status and all-day stored as
	 * decimal strings. getColumnIndexOrThrow throws IllegalArgumentException for a missing column,
	 * which the empty catch swallows, so reading stops there and the later fields stay unset.
	 */
	protected void setEvent(Cursor cur, CalendarItem ci) {
		try {
			if (cur != null && ci != null) {
				// ----------------Event---------------------
				int selectedColumn = cur.getColumnIndexOrThrow(Events._ID);
				ci.setKey(String.valueOf(cur.getLong(selectedColumn)));
				selectedColumn = cur.getColumnIndexOrThrow(Events.TITLE);
				String title = cur.getString(selectedColumn);
				// A null or empty title is stored as "", never null.
				if (!StringUtil.isNullOrEmpty(title))
				{
					ci.setTitle(title);
				}
				else
				{
					ci.setTitle("");
				}
				selectedColumn = cur.getColumnIndexOrThrow(Events.EVENT_LOCATION);
				ci.setLocation(cur.getString(selectedColumn));
				selectedColumn = cur.getColumnIndexOrThrow(Events.DESCRIPTION);
				ci.setDescription(cur.getString(selectedColumn));
				selectedColumn = cur.getColumnIndexOrThrow(Events.STATUS);
				ci.setStatus(String.valueOf(cur.getLong(selectedColumn)));
				selectedColumn = cur.getColumnIndexOrThrow(Events.ALL_DAY);
				ci.setAllDay(String.valueOf(cur.getInt(selectedColumn)));
				selectedColumn = cur.getColumnIndex(Events.EVENT_TIMEZONE);
				ci.setTimezone(cur.getString(selectedColumn));
				selectedColumn = cur.getColumnIndexOrThrow(Events.DTSTART);
				long dtStart = cur.getLong(selectedColumn);
				selectedColumn = cur.getColumnIndexOrThrow(Events.DTEND);
				long dtEnd = cur.getLong(selectedColumn);
				Log.d(TAG, "cur.getLong = " + dtEnd);
				// Any DTEND before DT_MIN, including 0, is replaced by DTSTART plus DURATION. Each
				// number counts in the unit after it: "P259200S" gives 259200 * 1000 = 259200000 ms,
				// "P35D" gives 35 * 86400000 ms, and "PT1H30M" or "P1DT2H" add up their parts.
				if (dtEnd < DateTime.DT_MIN) {
					selectedColumn = cur.getColumnIndexOrThrow(Events.DURATION);
					String duration = cur.getString(selectedColumn);
					Log.d(TAG, "DURATION = " + duration);
					if (!StringUtil.isNullOrEmpty(duration)) {
						// P35D:35天
						// P259200S:三天
						dtEnd = dtStart;
						Matcher part = Pattern.compile("(\\d+)([WDHMS])").matcher(duration);
						while (part.find()) {
							dtEnd += Long.valueOf(part.group(1)) * DURATION_UNITS["WDHMS".indexOf(part.group(2))];
						}
					}
				}
				// For all-day events, the provider's exclusive end is moved back one day. Each UTC
				// instant is then turned into its date at 00:00 (getUTC) and parsed back as
				// midnight in the event timezone (getGMT), so the item holds local midnights.
				if ("1".equals(ci.getAllDay())) {	// 全天
					dtEnd = dtEnd - DateUtils.DAY_IN_MILLIS;
					dtStart = DateTime.getGMT(DateTime.getUTC(dtStart), ci.getTimezone());
					// 定位到地区时间00:00
					dtEnd = DateTime.getGMT(DateTime.getUTC(dtEnd), ci.getTimezone());
				}
				ci.setDtStart(dtStart); 
				ci.setDtEnd(dtEnd);
				selectedColumn = cur.getColumnIndexOrThrow(Events.RRULE);
				ci.setRRule(cur.getString(selectedColumn));
				selectedColumn = cur.getColumnIndexOrThrow(Events.RDATE);
				ci.setRDate(cur.getString(selectedColumn));
				selectedColumn = cur.getColumnIndexOrThrow(Events.CALENDAR_ID);
				ci.setCalendarId(String.valueOf(cur.getLong(selectedColumn)));
				selectedColumn = cur.getColumnIndexOrThrow(Events.ACCESS_LEVEL);
				ci.setVisibility(cur.getString(selectedColumn));
				selectedColumn =  cur.getColumnIndexOrThrow(Events.AVAILABILITY);
				ci.setTransparency(cur.getString(selectedColumn));
			}
		} catch (IllegalArgumentException e) {
		}
	}
	
	/**
	 * Builds the event row for an insert, putting only non-empty string fields. DTSTART and the
	 * timezone are always put, so the values are never empty.
	 */
	protected ContentValues getEvent(CalendarItem ci) {
		ContentValues cv = null;
		String desc = null;
		if (null != ci) {
			cv = new ContentValues();
			// Fill in 'Event' table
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
			desc = ci.getDescription();
			if (!StringUtil.isNullOrEmpty(desc)) {
				cv.put(Events.DESCRIPTION, desc);
			}
			if (!StringUtil.isNullOrEmpty(ci.getStatus())) {
				cv.put(Events.STATUS, ci.getStatus());
			}
			
			long dtStart = ci.getDtStart();
			long dtEnd = ci.getDtEnd();
			// Mirror of setEvent: a day is added back to get an exclusive end, and each local time
			// becomes the UTC midnight of its date in the item's timezone. getGMT formats the
			// instant in that zone, and getUTC keeps only the date.
			if ("1".equals(ci.getAllDay())) {	// 全天
				dtEnd = dtEnd + DateUtils.DAY_IN_MILLIS;
				dtStart = DateTime.getUTC(DateTime.getGMT(dtStart, ci.getTimezone()));
				dtEnd = DateTime.getUTC(DateTime.getGMT(dtEnd, ci.getTimezone()));	// 定位到地区时间00:00
			}
			if (!StringUtil.isNullOrEmpty(ci.getAllDay())) {
				cv.put(Events.ALL_DAY, ci.getAllDay());
			}
			cv.put(Events.DTSTART, dtStart);
			String duration;
			// A recurring event stores DURATION instead of DTEND, for example 3600000 ms as
			// "P3600S". An all-day recurrence uses whole days, so 86400000 ms becomes "P1D".
			if (!StringUtil.isNullOrEmpty(ci.getRRule())) {
				cv.put(Events.RRULE, ci.getRRule());
				duration = String.valueOf((dtEnd - dtStart) / 1000);
				cv.put(Events.DURATION, "P" + duration + "S");
				if (!StringUtil.isNullOrEmpty(ci.getAllDay()) && ci.getAllDay().equals("1")) {
					duration = String.valueOf((dtEnd - dtStart) / 24 / 3600 / 1000);
					cv.put(Events.DURATION, "P" + duration + "D");
				}
			}else {
				cv.put(Events.DTEND, dtEnd);
			}
			if (!StringUtil.isNullOrEmpty(ci.getRDate())) {
				cv.put(Events.RDATE, ci.getRDate());
			}
			// Timed events are labelled GMT, while all-day events get UTC to match the
			// UTC-midnight values computed above.
			cv.put(Events.EVENT_TIMEZONE, "GMT");
			if (!StringUtil.isNullOrEmpty(ci.getAllDay()) && ci.getAllDay().equals("1")) {
				cv.put(Events.EVENT_TIMEZONE, "UTC");
			}
			if (!StringUtil.isNullOrEmpty(ci.getVisibility())) {
				cv.put(Events.ACCESS_LEVEL, ci.getVisibility());
			}
			if (!StringUtil.isNullOrEmpty(ci.getTransparency())) {
				cv.put(Events.AVAILABILITY, ci.getTransparency());
			}
			// HAS_ALARM is set when the item lists any reminder, including blank ones that
			// getReminders later skips.
			if (ci.getReminders().size() > 0) {
				cv.put(Events.HAS_ALARM, 1);
			}
			
			if (cv.size() <= 0) {
				cv = null;
			}
		}
		
		return cv;
	}
	
	protected void setCalendar(Cursor cur, CalendarItem ci) {
		try {
			if (cur != null && ci != null) {
				int selectedColumn = cur.getColumnIndexOrThrow(Calendars._ID);
				ci.setCalendarId(String.valueOf(cur.getLong(selectedColumn)));
				selectedColumn = cur.getColumnIndexOrThrow(Calendars.NAME);
				ci.setCalendarDisplayName(cur.getString(selectedColumn));
			}
		} catch (IllegalArgumentException e) {
		}
	}
	
	/**
	 * Holds the calendar id and NAME; null when both are empty.
	 */
	protected ContentValues getCalendar(CalendarItem ci) {
		ContentValues cv = null;
		if (null != ci) {
			cv = new ContentValues();
			// Fill in 'Calendar' table
			if (!StringUtil.isNullOrEmpty(ci.getCalendarId())) {
				cv.put(Calendars._ID, ci.getCalendarId());
			}
			if (!StringUtil.isNullOrEmpty(ci.getCalendarDisplayName())) {
				cv.put(Calendars.NAME, ci.getCalendarDisplayName());
			}
			if (cv.size() <= 0) {
				cv = null;
			}
		}
		return cv;
	}
	
	/**
	 * Each row appends its minutes, but the method is overwritten, so after several rows the item
	 * keeps the last row's method for all reminders.
	 */
	protected void setReminder(Cursor cur, CalendarItem ci) {
		try {
			if (cur != null && ci != null) {
				int selectedColumn = cur.getColumnIndexOrThrow(Reminders.MINUTES);
				ci.addReminder(String.valueOf(cur.getLong(selectedColumn)));
				selectedColumn = cur.getColumnIndexOrThrow(Reminders.METHOD);
				ci.setRemMethod(String.valueOf(cur.getLong(selectedColumn)));
			}
		} catch (IllegalArgumentException e) {
		}
	}
	
	/**
	 * Adds one attendee per cursor row; a missing column ends the read through the swallowed
	 * exception, and no attendee is added for that row.
	 */
	protected void setAttendees(Cursor cur, CalendarItem ci) {
		try {
			if (cur != null && ci != null) {
				String email = cur.getString(cur.getColumnIndexOrThrow(Attendees.ATTENDEE_EMAIL));
				String name = cur.getString(cur.getColumnIndexOrThrow(Attendees.ATTENDEE_NAME));
				int realationship = cur.getInt(cur.getColumnIndexOrThrow(Attendees.ATTENDEE_RELATIONSHIP));
				int status = cur.getInt(cur.getColumnIndexOrThrow(Attendees.ATTENDEE_STATUS));
				int type = cur.getInt(cur.getColumnIndexOrThrow(Attendees.ATTENDEE_TYPE));
				ci.addAttendee(realationship,status, type, name, email);
			}
		} catch (IllegalArgumentException e) {
		}
	}
	
	/**
	 * One row per attendee, each tied to ci.getKey(), so the key must already be the new event id;
	 * returns null when there are no attendees.
	 */
	protected LinkedList<ContentValues> getAttendee(CalendarItem ci) {
		LinkedList<ContentValues> cvs = null;
		ContentValues cv = null;
		RAttendee attendee = null;
		LinkedList<RAttendee> attendeeSet = null;
		
		if (null != ci) {
			attendeeSet = ci.getAttendees();
			if (null != attendeeSet && attendeeSet.size() > 0) {
				cvs = new LinkedList<ContentValues>();
				for (int i=0; i<attendeeSet.size(); i++) {
					cv = new ContentValues();
					cv.clear();
					attendee = attendeeSet.get(i);
					cv.put(Attendees.EVENT_ID, ci.getKey());
					cv.put(Attendees.ATTENDEE_NAME, attendee.mName);
					cv.put(Attendees.ATTENDEE_EMAIL, attendee.mEmail);
					cv.put(Attendees.ATTENDEE_RELATIONSHIP, attendee.mRelationship);
					cv.put(Attendees.ATTENDEE_STATUS, attendee.mStatus);
					cv.put(Attendees.ATTENDEE_TYPE, attendee.mType);
					cvs.add(cv);
				}
			}
		}
		return cvs;
	}
	
	/**
	 * Blank minute values are skipped. If the list holds only blanks, the result is an empty list
	 * rather than null. A missing method is set to METHOD_ALERT on ci itself, so every reminder
	 * row shares one method.
	 */
	protected LinkedList<ContentValues> getReminders(CalendarItem ci) {
		LinkedList<ContentValues> cvs = null;
		ContentValues cv = null;
		LinkedList<String> remSet = null;
		if (null != ci) {
			remSet = ci.getReminders();
			if (null != remSet && remSet.size() > 0) {
				cvs = new LinkedList<ContentValues>();
				for (int i=0; i<remSet.size(); i++) {
					if (!StringUtil.isNullOrEmpty(remSet.get(i))) {
						if (StringUtil.isNullOrEmpty(ci.getRemMethod())) {
							ci.setRemMethod(String.valueOf(Reminders.METHOD_ALERT));
						}
						cv = new ContentValues();
						cv.clear();
						cv.put(Reminders.MINUTES, remSet.get(i));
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
