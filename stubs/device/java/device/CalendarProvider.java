/*
 * Stand-in for the phone's calendar provider (authority com.android.calendar): the phone's one local
 * calendar (id 1), its events, and the events' reminders and attendees. Deleting an event deletes its
 * reminders and attendees, as on a phone.
 */
package device;

import android.net.Uri;
import android.provider.CalendarContract;

import java.util.List;

public class CalendarProvider extends DeviceProvider {
    @Override
    protected String[] schema() {
        return new String[] {
                "CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                        + " calendar_displayName TEXT, account_name TEXT, account_type TEXT)",
                "CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT,"
                        + " eventLocation TEXT, description TEXT, eventStatus INTEGER, allDay INTEGER NOT NULL DEFAULT 0,"
                        + " dtstart INTEGER, dtend INTEGER, duration TEXT, rrule TEXT, rdate TEXT, eventTimezone TEXT,"
                        + " accessLevel INTEGER NOT NULL DEFAULT 0, availability INTEGER NOT NULL DEFAULT 0,"
                        + " hasAlarm INTEGER NOT NULL DEFAULT 0)",
                "CREATE TABLE Reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, minutes INTEGER,"
                        + " method INTEGER NOT NULL DEFAULT 0)",
                "CREATE TABLE Attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, attendeeName TEXT,"
                        + " attendeeEmail TEXT, attendeeRelationship INTEGER, attendeeStatus INTEGER, attendeeType INTEGER)",
                "CREATE TRIGGER events_delete AFTER DELETE ON Events BEGIN"
                        + " DELETE FROM Reminders WHERE event_id = old._id;"
                        + " DELETE FROM Attendees WHERE event_id = old._id; END",
        };
    }

    @Override
    public boolean onCreate() {
        super.onCreate();
        // The phone's own local calendar, the calendar_id the restore writes by default.
        mDb.execSQL("INSERT INTO Calendars (_id, name, calendar_displayName, account_name, account_type)"
                + " VALUES (1, ?, ?, ?, ?)", new Object[] {"Local", "Local", "Local",
                CalendarContract.ACCOUNT_TYPE_LOCAL});
        return true;
    }

    @Override
    protected Target target(Uri uri) {
        List<String> seg = uri.getPathSegments();
        if (seg.isEmpty() || seg.size() > 2) {
            return null;
        }
        String table;
        if ("calendars".equals(seg.get(0))) {
            table = "Calendars";
        } else if ("events".equals(seg.get(0))) {
            table = "Events";
        } else if ("reminders".equals(seg.get(0))) {
            table = "Reminders";
        } else if ("attendees".equals(seg.get(0))) {
            table = "Attendees";
        } else {
            return null;
        }
        // Every table takes inserts as given here. Events rows are not checked for calendar_id,
        // dtstart or eventTimezone, which the platform calendar provider requires. A Reminders
        // insert also leaves the event's hasAlarm at 0, where the platform sets it to 1.
        Target t = new Target(table, table, Uri.parse("content://" + CalendarContract.AUTHORITY + "/" + seg.get(0)));
        return seg.size() == 2 ? byId(t, uri) : t;
    }
}
