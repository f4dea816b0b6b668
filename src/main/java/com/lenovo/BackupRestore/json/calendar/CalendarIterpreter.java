/*
 * Restores calendar backup entries by unpacking each entry's JSON into a CalendarEntity. In its
 * begin hook it first deletes every existing event, reminder and attendee from the calendar
 * provider. The restored data therefore replaces what was on the device rather than being merged
 * with it.
 */
package com.lenovo.BackupRestore.json.calendar;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.CalendarContract;

import com.lenovo.BackupRestore.json.BackupEntity;
import com.lenovo.BackupRestore.json.IEntity;
import com.lenovo.BackupRestore.json.Iterpreter;

import org.json.JSONObject;

public class CalendarIterpreter extends Iterpreter {

	private int mCount = 0;

	public CalendarIterpreter(Context context, int count) {
		super(context);
		mCount = count;
	}

	@Override
	public int getModuleType() {
		// Module id for calendar.
		return 8;
	}

	@Override
	public int getCount() {
		return mCount;
	}

	@Override
	public BackupEntity.EntityType getEntityType() {
		return BackupEntity.EntityType.CALENDAR;
	}

	@Override
	protected IEntity implentIterpeter(BackupEntity e) {
		// A null entry, or one without a JSON object, yields null.
		if (e != null && e.getEntityJsonObj() != null) {
			JSONObject jsonObj = e.getEntityJsonObj();
			CalendarEntity calendarEntity = new CalendarEntity();
			calendarEntity.unpack(jsonObj.toString());
			return calendarEntity;
		}
		return null;
	}

	@Override
	public void onNewEntityTypeBeginIternal(BackupEntity.EntityType entityType) {
		// Events, reminders and attendees are each cleared in a separate call, so a failure on one
		// does not stop the other two.
		deleteCalendarDataByURI(CalendarContract.Events.CONTENT_URI);
		deleteCalendarDataByURI(CalendarContract.Reminders.CONTENT_URI);
		deleteCalendarDataByURI(CalendarContract.Attendees.CONTENT_URI);
	}

	private void deleteCalendarDataByURI(Uri uri) {
		try {
			ContentResolver resolver = mContext.getContentResolver();
			// The selection "1 = 1" matches every row, so every row under the URI is removed; any
			// exception is only printed.
			resolver.delete(uri, "1 = 1", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onNewEntityTypeEndIternal(BackupEntity.EntityType entityType) {
		
	}
}
