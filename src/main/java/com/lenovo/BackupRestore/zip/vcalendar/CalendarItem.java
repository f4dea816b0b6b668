/*
 * Holds one calendar event and converts it to and from vCalendar 1.0 text. getVCalendar builds the
 * text from the fields and caches it in mVCalendar. setVCalendar fills the fields from text parsed
 * by ICalendar, while setVCalendar_Old reads the same data line by line; the byte-array
 * constructor and setContent both route through setVCalendar. The recurrence is kept twice, as
 * text in mRRule and as the RRule object rule: setRRule parses text into the object using
 * mDtStart, so the start must be set first, and getRRule rewrites mRRule from the object.
 * getCompareString flattens a subset of the fields into one line so two items can be compared as
 * strings.
 */
package com.lenovo.BackupRestore.zip.vcalendar;

import com.lenovo.BackupRestore.json.calendar.Charset;
import com.lenovo.BackupRestore.json.calendar.ICalendar;
import com.lenovo.BackupRestore.json.calendar.StringUtil;
import android.text.format.Time;
import android.util.Log;
import android.util.TimeFormatException;

import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

public class CalendarItem implements Cloneable {
    private static final String TAG = "CalendarItem";
    
    public static final String MIME = "text/x-vcalendar";
    
    /**
     * Written as an x-CALENDAR_ID line before the VEVENT block and read back from that property by
     * both parsers.
     */
    private String mCalendarId;
    private String mCalendarDisplayName;// not part of the compare string
    private String mEventId;
    private String mTitle;
    private String mDescription;
    private String mHtmlUri;
    private String mLocation;
    private String mTimezone;
    private String mStatus;
    /**
     * Start and end are epoch milliseconds; getVCalendar writes them as UTC stamps and the parsers
     * convert parsed stamps back to milliseconds.
     */
    private long mDtStart;
    private long mDtEnd;
    private String mAllDay;
    /**
     * Text form of the recurrence; getRRule overwrites it from rule, so a value assigned here
     * without setRRule does not survive the next getRRule, getVCalendar or getCompareString call.
     */
    private String mRRule;
    private String mRDate;
    /**
     * Scratch value during parsing: each TRIGGER value or computed alarm offset passes through it
     * before being added to mReminders, so after a parse it holds only the last one.
     */
    private String mRemMinutes;
    private String mRemMethod;
    private String mTransparency;
    private String mVisibility;
    /**
     * Holds either the last text handed to a parser or the last text built by getVCalendar,
     * whichever ran last.
     */
    private String mVCalendar;
    /**
     * Reminder values in order; the first one drives getRemMinutes, setRemMinutes and the
     * DALARM/AALARM lines, which getVCalendar writes only when that first value parses as an
     * integer.
     */
    private LinkedList<String> mReminders;
    private String mOriginalEvent;

    /**
     * attendees
     */
    private LinkedList<RAttendee> mAttendees;
    public String getOriginalEvent() {
		return mOriginalEvent;
	}
    
    /**
     * Scans attendees in list order and returns the email of the first one whose relationship
     * value is 2, or null when there is none or the list is null.
     */
    public String getOwnerAccount() {
		if( mAttendees != null) {
			for (RAttendee att : mAttendees) {
				Log.i(TAG, "mRelationship = " + att.mRelationship);
				if(att.mRelationship == 2) {
					return att.mEmail;
				}
			}
		}
		return null;
		
	}

	public void setOriginalEvent(String originalEvent) {
		this.mOriginalEvent = originalEvent;
	}

	/**
     * exceptions and RRULE expansion
     */
    private RRule rule;
    
    /**
     * DURATION value kept as raw text; only setVCalendar reads it and getVCalendar writes it, and
     * it takes no part in computing mDtEnd.
     */
    private String duration;

    private static final String VALUE = "VALUE";
    private static final String DATE = "DATE";
    private static final String ENCODING = "ENCODING";
    private static final String QUOTED_PRINTABLE = "QUOTED-PRINTABLE";
    private static final String CHARSET = "CHARSET";
    
    private static final String VEVENT_BEGIN = "BEGIN:VEVENT";
    private static final String VEVENT_END = "END:VEVENT";
    private static final String VCALENDAR_BEGIN = "BEGIN:VCALENDAR";
    private static final String VCALENDAR_END = "END:VCALENDAR";
    private static final String VCALENDAR_PRODID = "PRODID:-//SyncCalendar//acmesoft//EN";
    private static final String VCALENDAR_VER = "VERSION:1.0";
    private static final String VALARM_BEGIN = "BEGIN:VALARM";
    private static final String VALARM_END = "END:VALARM";

	/**
	 * Line prefixes written by getVCalendar and getCompareString; setVCalendar_Old also matches
	 * input lines with contains on these same strings, so changing one changes both what is
	 * written and what the old parser recognises.
	 */
	private static final String UID = "UID:";
    private static final String SUMMARY = "SUMMARY;CHARSET=UTF-8:";
    private static final String DESCRIPTION = "DESCRIPTION;CHARSET=UTF-8:";
    private static final String STATUS = "STATUS:";
    private static final String URL = "URL:";
    private static final String LOCATION = "LOCATION;CHARSET=UTF-8:";
    private static final String TIMEZONE = "TIMEZONE:";
    
    private static final String DTSTART = "DTSTART:";
	private static final String DTEND = "DTEND:";
    private static final String ALLDAY_DTSTART = "DTSTART;VALUE=DATE:";
	private static final String ALLDAY_DTEND = "DTEND;VALUE=DATE:";
    private static final String DURATION = "DURATION:";
    private static final String ALL_DAY = "x-ALLDAY:";
    
    private static final String TRIGGER = "TRIGGER:";
    private static final String ACTION = "ACTION:";
    
    private static final String RRULE = "RRULE:";
    private static final String VISIBILITY = "x-VISIBILITY:";
    private static final String TRANSPARENCY = "x-TRANSPARENCY:";
    private static final String CALENDAR_ID = "x-CALENDAR_ID:";
    private static final String ORIGINAL_EVENT = "ORIGINAL_EVENT:";

    /**
     * Bare component and property names looked up on the tree returned by ICalendar.parseCalendar
     * in setVCalendar.
     */
    private static final String VEVENT = "VEVENT";
    private static final String VALARM = "VALARM";
    private static final String RRULE_5545 = "RRULE";
    private static final String TIMEZONE_5545 = "TIMEZONE";
    private static final String DESCRIPTION_5545 = "DESCRIPTION";
    private static final String URL_5545 = "URL";
    private static final String LOCATION_5545 = "LOCATION";
    private static final String DTSTART_5545 = "DTSTART";
    private static final String DTEND_5545 = "DTEND";
    private static final String TRIGGER_5545 = "TRIGGER";
    private static final String STATUS_5545 = "STATUS";
    private static final String SUMMARY_5545 = "SUMMARY";
    private static final String DURATION_5545 = "DURATION";
    public static final String ATTENDEE = "ATTENDEE";
    
    /**
     * Extension property names without a colon, read back by setVCalendar; the colon forms above
     * are the ones used when writing.
     */
    private static final String XALLDAY = "x-ALLDAY";
    private static final String XCALENDAR_ID = "x-CALENDAR_ID";
    private static final String XTRANSPARENCY = "x-TRANSPARENCY";
    private static final String XVISIBILITY = "x-VISIBILITY";
    
    /**
     * DALARM is read by both parsers and written together with AALARM by getVCalendar; the
     * frequency names feed updateRRuleForCompatible.
     */
    private static final String DALARM = "DALARM";
    private static final String AALARM = "AALARM";
    private static final String MONTHLY = "MONTHLY";
    private static final String DAILY = "DAILY";
    private static final String YEARLY = "YEARLY";
    private static final String WEEKLY = "WEEKLY";
    private static final String COLON = ":";
    private static final String EQUEL = "=";
    private static final String SEMICOLON = ";"; 
    /**
     * Template for rewritten rules: updateRRuleForCompatible replaces the question mark with the
     * frequency, so WEEKLY gives FREQ=WEEKLY;WKST=SU before interval, BYDAY/BYMONTHDAY and end
     * parts are appended.
     */
    private static final String BASE_RULE = "FREQ=?;WKST=SU"; 
    private static final String BYDAY = "BYDAY";
    private static final String BYMONTHDAY = "BYMONTHDAY";
    private static final String INTERVAL = "INTERVAL";
    private static final String COUNT = "COUNT";
    private static final String UNTIL = "UNTIL";
    
    /**
     * Every line getVCalendar builds ends with CRLF, and setVCalendar_Old and nextIsTag split
     * input on this exact two-character sequence, so a bare LF is not a line break to them.
     */
    public static final String NL = "\r\n";

    /**
     * for htc vcalendar only
     */
    private static final String SUMMARY_HTC = "SUMMARY;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:";
    /**
     * These quoted-printable variants are matched only in setVCalendar_Old, after the plain
     * prefixes, and their values are stored there without decoding.
     */
    private static final String DESCRIPTION_HTC = "DESCRIPTION;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:";
    private static final String LOCATION_HTC = "LOCATION;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:";
    
    /**
     * for attendees
     */
    private static final String ATTENDEE_CN = "CN";
    /**
     * Parameter names read from each ATTENDEE property in setVCalendar and passed to
     * RAttendee.setVCalendar as role, status, RSVP and common name.
     */
    private static final String ATTENDEE_RSVP = "RSVP";
    private static final String ATTENDEE_STATUS = "STATUS";
    private static final String ATTENDEE_ROLE = "ROLE";
    private static final String ATTENDEE_MAIL = "mailto:";
    
    // tags recognised by nextIsTag
    private static final String[] TAGS = {
        "BEGIN:", "END:", "PRODID:", "VERSION:", UID,
        SUMMARY, DESCRIPTION, URL, LOCATION, 
        TIMEZONE, STATUS, DTSTART, DTEND, ALLDAY_DTSTART,
        ALLDAY_DTEND, TRIGGER, ACTION, RRULE, VISIBILITY,
        TRANSPARENCY, CALENDAR_ID, ALL_DAY, DURATION,
        "EXCEPTION:", ORIGINAL_EVENT
    };
    
    /**
     * Every constructor starts from the device's default time-zone ID, an empty RRule and empty
     * reminder and attendee lists, so mAttendees is never null and mReminders is null only after
     * setReminders(null).
     */
    public CalendarItem() {
        super();
        mTimezone = TimeZone.getDefault().getID();
        rule = new RRule();
        mReminders = new LinkedList<String>();
        mAttendees = new LinkedList<RAttendee>();
    }
    
	public CalendarItem(String eventId) {
        super();
        setEventId(eventId);
        mTimezone = TimeZone.getDefault().getID();
        rule = new RRule();
        mReminders = new LinkedList<String>();
        mAttendees = new LinkedList<RAttendee>();
    }

    /**
     * Decodes the bytes with the platform default charset and parses them with setVCalendar, which
     * leaves the fields at their defaults if the text lacks BEGIN:VCALENDAR or fails to parse.
     */
    public CalendarItem(String eventId, byte[] vcalendar) {
        super();
        setEventId(eventId);
        mTimezone = TimeZone.getDefault().getID();
        rule = new RRule();
        mReminders = new LinkedList<String>();
        mAttendees = new LinkedList<RAttendee>();
        setVCalendar(new String(vcalendar));
    }

    public String getKey() {
        return getEventId();
    }
    
    public void setKey(String key) {
        setEventId(key);
    }

    /**
     * Rebuilds the text on each call and encodes it with the platform default charset, the same
     * charset setContent uses to decode.
     */
    public byte[] getContent() {
        return getVCalendar().getBytes();
    }
    
    public void setContent(byte[] content) { 
        setVCalendar(new String(content));
    }
    
    /**
     * Builds the text compared between items from summary, minute-truncated start and end, all-day
     * flag, location, description, triggers, recurrence and exceptions; IDs, URL, status, time
     * zone, visibility, transparency and attendees do not affect it.
     */
    public String getCompareString() {
        StringBuffer vcal = new StringBuffer();
        
        if (!StringUtil.isNullOrEmpty(mTitle)) {
            vcal.append(SUMMARY).append(mTitle).append(NL);
        }
        // Seconds and milliseconds are dropped so items differing only below the minute compare
        // equal: 1,000,061,500 minus its remainder 41,500 gives 1,000,020,000.
        long dtstart = mDtStart - mDtStart%60000;
        long dtend = mDtEnd - mDtEnd%60000;
        // For all-day items both bounds go through DateTime.getGMT with mTimezone and back through
        // DateTime.getUTC before being written.
        if ("1".equals(mAllDay)) {
            dtstart = DateTime.getUTC(DateTime.getGMT(dtstart, mTimezone));
            dtend = DateTime.getUTC(DateTime.getGMT(dtend, mTimezone));
        }
        vcal.append(DTSTART).append(dtstart).append(NL);
        // An end at or below DateTime.DT_MIN is treated as absent and no DTEND part is written.
        if (dtend > DateTime.DT_MIN) {
	        vcal.append(DTEND).append(dtend).append(NL);
        }
        if (!StringUtil.isNullOrEmpty(mAllDay)) {
            vcal.append(ALL_DAY).append(mAllDay).append(NL);
        }
        
        if (!StringUtil.isNullOrEmpty(mLocation)) {
            vcal.append(LOCATION).append(mLocation).append(NL);
        }
        if (!StringUtil.isNullOrEmpty(mDescription)) {
        	vcal.append(DESCRIPTION).append(mDescription).append(NL);
        }
            
        if (mReminders != null) {
            for (int i = 0; i < mReminders.size(); i++) {
                if (!StringUtil.isNullOrEmpty(mReminders.get(i))) {
                    vcal.append(TRIGGER).append(mReminders.get(i)).append(NL);
                }
            }
        }
        // Called for its side effect: it refreshes mRRule from rule, so the RRULE part reflects
        // the rule object rather than any raw text assigned earlier.
        getRRule();
        if (!StringUtil.isNullOrEmpty(mRRule)) {
            vcal.append(RRULE).append(mRRule).append(NL);
        }
        
        // Exceptions are written only when rule holds any, as the single string RRule builds for
        // them.
        if (rule != null && rule.getException() != null) {
        	
        	vcal.append(rule.getExceptionString()).append(NL);
        }

        // Removing CR and turning LF into a space yields one line whose parts are separated by
        // single spaces.
        return new String(vcal).replaceAll("\r", "").replaceAll("\n", " ");
    }

    /**
     * The logged form is the compare string, so it omits the IDs and the other fields left out
     * there.
     */
    @Override
    public String toString() {
        return getCompareString();
    }
    
    public String getCalendarId() {
        return mCalendarId;
    }

    public void setCalendarId(String calId) {
        this.mCalendarId = calId;
    }
    
    public String getCalendarDisplayName() {
        return mCalendarDisplayName;
    }

    public void setCalendarDisplayName(String calendarDisplayName) {
        this.mCalendarDisplayName = calendarDisplayName;
    }
    
    private String getEventId() {
        return mEventId;
    }

    private void setEventId(String eventId) {
        this.mEventId = eventId;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getLocation() {
        return mLocation;
    }

    public void setLocation(String location) {
        this.mLocation = location;
    }

    public String getTimezone() {
        return mTimezone;
    }

    public void setTimezone(String timeZone) {
        this.mTimezone = timeZone;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public String getHtmlUri() {
        return mHtmlUri;
    }

    public void setHtmlUri(String htmlUri) {
        this.mHtmlUri = htmlUri;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        this.mStatus = status;
    }

    public long getDtStart() {
        return mDtStart;
    }

    public void setDtStart(long dtStart) { 
    	this.mDtStart = dtStart;
    }

    public long getDtEnd() {
        return mDtEnd;
    }

    public void setDtEnd(long dtEnd) { 
        Log.i(TAG, "setDtEnd = " + dtEnd);
    	this.mDtEnd = dtEnd;
    }
  
    public String getAllDay() {
        return mAllDay;
    }

    public void setAllDay(String allDay) { 
    	this.mAllDay = allDay;
    }
    /**
     * Regenerates mRRule from the RRule object on every call and returns it; when rule is null it
     * returns null and leaves mRRule untouched.
     */
    public String getRRule() {
        if ( rule == null ) {
            return null;
        } else {
            mRRule = rule.toString();
        	return mRRule;
        }
    }

    public void setRRule(String rrule) {
    	// getRule creates the RRule if needed, so rule is non-null before clear.
    	getRule();
        // Clearing first means a null or empty argument leaves an empty rule; mRRule keeps its old
        // text until getRRule next rewrites it from that rule.
        rule.clear();
        if (!StringUtil.isNullOrEmpty(rrule)) {
        	mRRule = rrule;
            rule.parse(rrule);
            // When the parsed rule names no month, month and day are taken from mDtStart through
            // DateTime, so mDtStart must already hold the event start when this runs.
            if (StringUtil.isNullOrEmpty(rule.getMonthOfYear())) {
            	long dt = mDtStart;
            	rule.setMonthOfYear(DateTime.getMonth(dt));
            	rule.setDayOfMonth(DateTime.getDay(dt));
            }
        }
    }

    public String getRDate() {
        return mRDate;
    }
    
    public void setRDate(String rdate) {
        mRDate = rdate;
    }

    public String getVisibility() {
        return mVisibility;
    }

    public void setVisibility(String v) {
        mVisibility = v;
    }

    public String getTransparency() {
        return mTransparency;
    }
    
    public void setTransparency(String trans) {
        mTransparency = trans;
    }
    
    /**
     * Returns the first reminder, or null when the list is null or empty.
     */
    public String getRemMinutes() {
        if (mReminders == null || mReminders.size() <= 0) {
            return null;
        } else {
            return mReminders.get(0);
        }
    }
    
    /**
     * Replaces the first reminder, or adds it when the list is null or empty, leaving any later
     * reminders in place.
     */
    public void setRemMinutes(String remMinutes) {
    	if (mReminders == null) {
    		mReminders = new LinkedList<String>();
    		mReminders.add(remMinutes);
    	}else if (mReminders.size() <= 0) {
            mReminders.add(remMinutes);
        } else {
            mReminders.set(0, remMinutes);
        }
    }
    
    public String getRemMethod() {
        return mRemMethod;
    }

    public void setRemMethod(String remMethod) {
        mRemMethod = remMethod;
    }

    /**
     * Returns the live list, not a copy; changes by the caller show up in the next getVCalendar
     * and getCompareString.
     */
    public LinkedList<String> getReminders() {
        return mReminders;
    }

    public void setReminders(LinkedList<String> rems) {
        mReminders = rems;
    }
   
    /**
     * exceptions and RRULE expansion
     */
    public RRule getRule() {
    	// Creates the RRule on demand so setRRule and the EXCEPTION handling in setVCalendar_Old
    	// always have an object to work on.
    	if ( rule == null ) {
    		rule = new RRule();
    	}
        return rule;
    }
    
    /**
     * Writes the calendar header, optional x-CALENDAR_ID, then the VEVENT with its non-empty text
     * fields, UTC start and end, a VALARM block, rule, exceptions, attendees and alarm times; the
     * result is also stored in mVCalendar.
     */
    public String getVCalendar() {
        StringBuffer vcal = new StringBuffer();
        vcal.append(VCALENDAR_BEGIN).append(NL);
        vcal.append(VCALENDAR_PRODID).append(NL);
        vcal.append(VCALENDAR_VER).append(NL);
        if (!StringUtil.isNullOrEmpty(mCalendarId)) {
            vcal.append(CALENDAR_ID).append(mCalendarId).append(NL);
        }
        vcal.append(VEVENT_BEGIN).append(NL);
        if (!StringUtil.isNullOrEmpty(mEventId)) {
            vcal.append(UID).append(mEventId).append(NL);
        }
        if (!StringUtil.isNullOrEmpty(mTitle)) {
            vcal.append(SUMMARY).append(mTitle).append(NL);
        }
        if (!StringUtil.isNullOrEmpty(mDescription)) {
            vcal.append(DESCRIPTION).append(mDescription).append(NL);
        }
        if (!StringUtil.isNullOrEmpty(mHtmlUri)) {
            vcal.append(URL).append(mHtmlUri).append(NL);
        }
        if (!StringUtil.isNullOrEmpty(mLocation)) {
            vcal.append(LOCATION).append(mLocation).append(NL);
        }
        if (!StringUtil.isNullOrEmpty(mTimezone)) {
            vcal.append(TIMEZONE).append(mTimezone).append(NL);
        }
        if (!StringUtil.isNullOrEmpty(mStatus)) {
            vcal.append(STATUS).append(mStatus).append(NL);
        }
        if (!StringUtil.isNullOrEmpty(mOriginalEvent)) {
            vcal.append(ORIGINAL_EVENT).append(mOriginalEvent).append(NL);
        }
        
        // Both stamps are switched to this zone string before format2445, and a literal Z is
        // appended to mark them as UTC.
        String gmtTimezone = TimeZone.getTimeZone("GMT").toString();
        
        // The same Time object is reused for start, end and the alarm computation below, so each
        // use first sets or parses its own value.
        Time tm = new Time();
        tm.set(mDtStart);
        tm.switchTimezone(gmtTimezone);
        String dtStart = tm.format2445();
        if (!StringUtil.isNullOrEmpty(dtStart)) {
            vcal.append(DTSTART).append(dtStart).append("Z").append(NL);
        }
        
        tm.set(mDtEnd);
        tm.switchTimezone(gmtTimezone);
        String dtEnd = tm.format2445();
        if (!StringUtil.isNullOrEmpty(dtEnd)) {
            vcal.append(DTEND).append(dtEnd).append("Z").append(NL);
        }
        if (!StringUtil.isNullOrEmpty(mAllDay)) {
            vcal.append(ALL_DAY).append(mAllDay).append(NL);
        }
        // The VALARM block is written even with no reminders, leaving an empty BEGIN/END pair.
        vcal.append(VALARM_BEGIN).append(NL);
        if (mReminders != null) {
            for (int i = 0; i < mReminders.size(); i++) {
                if (!StringUtil.isNullOrEmpty(mReminders.get(i))) {
                    vcal.append(TRIGGER).append(mReminders.get(i)).append(NL);
                }
            }
        }
        if (!StringUtil.isNullOrEmpty(mRemMethod)) {
            vcal.append(ACTION).append(mRemMethod).append(NL);
        }
        vcal.append(VALARM_END).append(NL);
        // Refreshes mRRule from rule before the RRULE line is considered, so raw text assigned to
        // mRRule directly is not what gets written.
        getRRule();
        if (!StringUtil.isNullOrEmpty(mRRule)) {
            vcal.append(RRULE).append(mRRule).append(NL);
        }
        if (!StringUtil.isNullOrEmpty(mVisibility)) {
            vcal.append(VISIBILITY).append(mVisibility).append(NL);
        }
        
        if (!StringUtil.isNullOrEmpty(mTransparency)) {
            vcal.append(TRANSPARENCY).append(mTransparency).append(NL);
        }
        if (!StringUtil.isNullOrEmpty(this.duration)) {
            vcal.append(DURATION).append(this.duration).append(NL);
        }
        
        if (rule != null && rule.getException() != null) {
        	vcal.append(rule.getExceptionString()).append(NL);
        }
        // Each attendee contributes the text its own getVCalendar builds, one per line.
        if (mAttendees != null && mAttendees.size() > 0) {
        	for(RAttendee attendess : mAttendees) {
        		vcal.append(attendess.getVCalendar()).append(NL);
        	}
        }
        
        // DALARM/AALARM derived from the start time and the first reminder
		if((mReminders != null)&&(!mReminders.isEmpty())) {
			// Stays null if parsing or the arithmetic fails, and then neither alarm line is
			// written.
			String dtAlarm=null;
			try {
				// dtStart is the format2445 text built above, so the alarm is computed from the
				// same start that was just written.
				tm.parse(dtStart);
				String startAlarm = mReminders.getFirst();
				// A first reminder of "15" moves the alarm 15 minutes before the start; a
				// non-numeric reminder throws NumberFormatException, which the catch below
				// absorbs.
				tm.minute -= Integer.parseInt(startAlarm);
				tm.switchTimezone(gmtTimezone);
				dtAlarm = tm.format2445();
			} catch (TimeFormatException e) {
			}catch (Exception e) {
			}
			// A first reminder that is no minute count (e.g. a trigger duration) writes no alarm time.
			if (dtAlarm != null) {
				vcal.append(DALARM).append(COLON).append(dtAlarm).append("Z").append(NL);
			
				vcal.append(AALARM).append(COLON).append(dtAlarm).append("Z").append(NL);
			}
		}
        
        // Closing tags are always written, so the output is a complete VCALENDAR block even when
        // every optional field is empty.
        vcal.append(VEVENT_END).append(NL);
        vcal.append(VCALENDAR_END).append(NL);
        mVCalendar = new String(vcal);
        return mVCalendar;
    }
 
    /**
     * Line-based parser kept alongside setVCalendar: it reads CRLF-separated lines from
     * BEGIN:VCALENDAR to END:VCALENDAR, collects raw start, end and DALARM stamps, and converts
     * them only after the loop, once TIMEZONE and the all-day flag are known.
     */
    public void setVCalendar_Old(String vcalendar) { 

        if (!StringUtil.isNullOrEmpty(vcalendar)) {
            // Text before BEGIN:VCALENDAR is skipped; without that marker nothing changes.
            int start = vcalendar.indexOf(VCALENDAR_BEGIN);
            if (start == -1) {
                return;
            }
            mVCalendar = vcalendar;
            // Reminders are reset for this parse, while mAttendees keeps whatever it already held
            // and receives the new ATTENDEE lines on top.
            if (mReminders == null) {
                mReminders = new LinkedList<String> ();
            } else {
                mReminders.clear();
            }
            int vLen = vcalendar.length();
            int end = vcalendar.indexOf(NL, start);
            int nlLen = NL.length();
            
            String dtStart = null;
            String dtEnd = null;
            String dtAlarm = null;  
            
            
            // A last line with no trailing CRLF is never read, because the loop ends when no
            // further CRLF is found.
            while (end!=-1 && end<=vLen) {
            	
                String sub = vcalendar.substring(start, end);
                
                // Only an exact END:VCALENDAR line stops the loop early.
                if (VCALENDAR_END.equals(sub)) {
                    break;
                }
                // The branches test with contains in this order and take the first match, so a
                // line holding two prefixes is read by the earlier branch and reordering branches
                // changes results.
                if (sub.contains(CALENDAR_ID)) {
                    mCalendarId = sub.replace(CALENDAR_ID, "");
                } else if (sub.contains(SUMMARY)) {
                    mTitle = Charset.decoding(sub.replace(SUMMARY, ""));
                } else if (sub.contains(DESCRIPTION)) {
                	mDescription = Charset.decoding(sub.replace(DESCRIPTION, ""));
                } else if (sub.contains(URL)) {
                    mHtmlUri = sub.replace(URL, "");
                } else if (sub.contains(LOCATION)) {
                    mLocation = Charset.decoding(sub.replace(LOCATION, ""));
                } else if (sub.contains(TIMEZONE)) {
                    mTimezone = sub.replace(TIMEZONE, "");
                } else if (sub.contains(STATUS)) {
                    mStatus = sub.replace(STATUS, "");
                } else if (sub.contains(ORIGINAL_EVENT)) {
                    mOriginalEvent = sub.replace(ORIGINAL_EVENT, "");
                } else if (sub.contains(DTSTART)) {
                	dtStart = sub.replace(DTSTART, "");
                } else if (sub.contains(DTEND)) {
                	dtEnd = sub.replace(DTEND, "");
                } else if (sub.contains(ALLDAY_DTSTART)) {
                	dtStart = sub.replace(ALLDAY_DTSTART, "") + "T000000Z";
                	mAllDay = "1";
                } else if (sub.contains(ALLDAY_DTEND)) {
                	dtEnd = sub.replace(ALLDAY_DTEND, "") + "T000000Z";
                	mAllDay = "1";
                } else if (sub.contains(ALL_DAY)) {
                    mAllDay = sub.replace(ALL_DAY, "");
                } else if (sub.contains(TRIGGER)) {
                    mRemMinutes = sub.replace(TRIGGER, "");
                    
                    if (!StringUtil.isNullOrEmpty(mRemMinutes)) {
                        mReminders.add(mRemMinutes);
                    }
                } else if (sub.contains(ACTION)) {
                    mRemMethod = sub.replace(ACTION, "");
                } else if (sub.contains(RRULE)) {
                    mRRule = sub.replace(RRULE, "");
                    
                } else if (sub.contains(VISIBILITY)) {
                    mVisibility = sub.replace(VISIBILITY, "");
                } else if (sub.contains(TRANSPARENCY)) {
                    mTransparency = sub.replace(TRANSPARENCY, "");
                } else if (sub.contains("EXCEPTION:")) {
                	RRule rule = getRule();
                	rule.parseException(sub);
                } else if (sub.contains(ATTENDEE)) {
                	RAttendee attendee = new RAttendee();
                	attendee.setVCalendar(sub);
                	mAttendees.add(attendee);
                } else if (sub.contains(DALARM + COLON)) {
                    dtAlarm = sub.replace(DALARM + COLON, "");
                } else if (sub.contains(SUMMARY_HTC)) {
                    mTitle = sub.replace(SUMMARY_HTC, "");
                    Log.i(TAG, "mTitle-->>" + mTitle);
                } else if (sub.contains(DESCRIPTION_HTC)) {
                	mDescription = sub.replace(DESCRIPTION_HTC, "");
                } else if (sub.contains(LOCATION_HTC)) {
                    mLocation = sub.replace(LOCATION_HTC, "");
                }
                
                // Skips past the CRLF so the next substring starts at the following line.
                start = end + nlLen;
                end = vcalendar.indexOf(NL, start);
            }
            
            // Converted here rather than inside the loop, so a TIMEZONE line that comes after
            // DTSTART is still applied.
            if (!StringUtil.isNullOrEmpty(dtStart)) { 
                mDtStart = DateTime.getGMT(dtStart, mTimezone);
            	if ("1".equals(mAllDay)) {
            		// For all-day items the start is adjusted by DateTime.getAlldayTime with the
            		// parsed zone, then mTimezone is reset to the device default, so the end
            		// conversion below uses the device zone.
            		mDtStart = DateTime.getAlldayTime(mDtStart, mTimezone);
            		mTimezone = TimeZone.getDefault().getID();
            	}
            }
            if (!StringUtil.isNullOrEmpty(dtEnd)) {
                mDtEnd = DateTime.getGMT(dtEnd, mTimezone);
            	if ("1".equals(mAllDay)) {
            	    mDtEnd = DateTime.getAlldayTime(mDtEnd, mTimezone);
            		mTimezone = TimeZone.getDefault().getID();
            	}
            }
            
            // A DALARM stamp turns into a minute offset only when a start stamp was also present.
            if (!StringUtil.isNullOrEmpty(dtAlarm) && !StringUtil.isNullOrEmpty(dtStart)) {
            	 Log.i(TAG, "dtAlarm-->> mDtStart=" + mDtStart);
            	 Time tm = new Time();
                try {
                	tm.parse(dtAlarm);
                	tm.switchTimezone(mTimezone);
                } catch (TimeFormatException e) {
                } catch (Exception e) {
            	}
                
                long minutes = 0;
                // All-day: the offset counts from the already adjusted mDtStart, so a start 30
                // minutes after the alarm gives 30.
                if ("1".equals(mAllDay)) {
                	long dalarm = tm.toMillis(true);
                	minutes = (mDtStart - dalarm)/(60*1000);
                } else {
                   // Otherwise the start stamp is re-parsed with Time in mTimezone, the offset is
                   // taken from it, and mDtStart and mDtEnd are replaced by the Time-based values.
                   Time t = new Time();
                   try {
                       t.parse(dtStart);
                       t.switchTimezone(mTimezone);
                   } catch (TimeFormatException e) {
                   } catch (Exception e) {
                   }
                   long startMillis = t.toMillis(true);
                   long alarm = tm.toMillis(true);
                   // Division truncates toward zero, so an alarm 90 seconds before the start gives
                   // 1 and an alarm after the start gives a negative offset.
                   minutes = (startMillis - alarm)/(60*1000);
                   mDtStart = t.toMillis(true);
                   if (!StringUtil.isNullOrEmpty(dtEnd)) {
                	   Time s = new Time();
                       try {
                    	   s.parse(dtEnd);
                    	   s.switchTimezone(mTimezone);
                    	   mDtEnd = s.toMillis(true);
                       } catch (TimeFormatException e) {
                       } catch (Exception e) {
                       }
                   }
                }
                
                // The offset is added after any TRIGGER reminders, so it is the last entry in
                // mReminders.
                mRemMinutes = String.valueOf(minutes);
            	if (!StringUtil.isNullOrEmpty(mRemMinutes)) {
                    mReminders.add(mRemMinutes);
                }
            }
            
            // Parses mRRule into rule now that mDtStart is final; an empty mRRule just clears
            // rule.
            setRRule(mRRule);
           

            // Calling getVCalendar for the log also rebuilds mVCalendar, replacing the input text
            // stored above with generated text.
            Log.d(TAG, "setVCalendar  " + getVCalendar());
        }
    }
    
    /**
     * Parses with ICalendar and reads only the first VEVENT; it returns with fields untouched when
     * the text is empty, lacks BEGIN:VCALENDAR, fails to parse or has no child components, though
     * in the last two cases reminders and mVCalendar are already reset.
     */
    public void setVCalendar(String vcalendar) { 
    	if (!StringUtil.isNullOrEmpty(vcalendar)) {
            int start = vcalendar.indexOf(VCALENDAR_BEGIN);
            if (start == -1) {
                return;
            }
            mVCalendar = vcalendar;
            if (mReminders == null) {
                mReminders = new LinkedList<String> ();
            } else {
                mReminders.clear();
            }
            Log.i(TAG, "setVCalendar()-->> vcal=" + vcalendar);
            // A FormatException is printed and leaves calendar null, which ends the method below.
            ICalendar.Component calendar = null;
			try {
        		calendar = ICalendar.parseCalendar(vcalendar);
        	} catch (ICalendar.FormatException e1) {
        		e1.printStackTrace();
        	}
        	if(calendar == null) {
        		return;
        	}

        	List<ICalendar.Component> calChild = calendar.getComponents();
        	
        	ICalendar.Property pCalId = null;
        	if((calChild != null) && !calChild.isEmpty()) {
        		// The calendar ID is read at calendar level, outside the VEVENT, matching where
        		// getVCalendar writes it.
        		pCalId = calendar.getFirstProperty(XCALENDAR_ID);
        		if(pCalId != null ) {
        			mCalendarId = pCalId.getValue();
        		}
        	} else {
        		return;
        	}
        	
            int compSize = calChild.size();
            boolean bfinishFlag = false;
            // Components are visited in order; non-VEVENT ones are passed over, and the loop stops
            // after the first VEVENT.
            for( int i = 0; i < compSize; i++ ) {
        		ICalendar.Component comp = calChild.get(i);
        		if(comp == null) {
        			continue;
        		}
        	
	        	if(comp.getName().equals(VEVENT)) {

		        	//title
		        	ICalendar.Property pSummary = comp.getFirstProperty(SUMMARY_5545);
		        	//description
		        	ICalendar.Property pDes = comp.getFirstProperty(DESCRIPTION_5545);
		        	//location
		        	ICalendar.Property pLoc = comp.getFirstProperty(LOCATION_5545);
		        	//status
		        	ICalendar.Property pStatus = comp.getFirstProperty(STATUS_5545);
		        	//url
		        	ICalendar.Property pUrl = comp.getFirstProperty(URL_5545);
		        	//timezone
		        	ICalendar.Property pTimezone = comp.getFirstProperty(TIMEZONE_5545);
		        	//dtstart
		        	ICalendar.Property pStart = comp.getFirstProperty(DTSTART_5545);
		        	//dtend
		        	ICalendar.Property pEnd = comp.getFirstProperty(DTEND_5545);
		        	//DURATION
		        	ICalendar.Property pDur = comp.getFirstProperty(DURATION_5545);
		        	//x-allday
		        	ICalendar.Property pAlldy = comp.getFirstProperty(XALLDAY);
		        	//rrule
		        	ICalendar.Property pRrule = comp.getFirstProperty(RRULE_5545);
		        	//x-visibility
		        	ICalendar.Property pVisib = comp.getFirstProperty(XVISIBILITY);
		        	//x-transparency
		        	ICalendar.Property pTrans = comp.getFirstProperty(XTRANSPARENCY);
		        	
		        	// Each text property defaults to UTF-8 unless it carries a CHARSET parameter,
		        	// and is decoded with Charset.decodeQuotedPrintable only when ENCODING is
		        	// exactly QUOTED-PRINTABLE; otherwise the value is kept as parsed.
		        	if(pSummary != null) {
		        		ICalendar.Parameter para = pSummary.getFirstParameter("CHARSET");
			        	String charset = "UTF-8";
			        	if(para != null ) {
			        		charset = para.value;
			        	}
			        	
		        		String title = pSummary.getValue();
		        		 para = pSummary.getFirstParameter("ENCODING");
		        		if((para != null) && para.value.equals("QUOTED-PRINTABLE")) {
		        			title = Charset.decodeQuotedPrintable(title, charset);
		        		}
		        		
		        		mTitle = title;
		        	}
		        	
		        	if(pDes != null) {
		        		ICalendar.Parameter para = pDes.getFirstParameter("CHARSET");
			        	String charset = "UTF-8";
			        	if(para != null ) {
			        		charset = para.value;
			        	}
			        
		        		String description = pDes.getValue();
		        		 para = pDes.getFirstParameter("ENCODING");
		        		if((para != null) && para.value.equals("QUOTED-PRINTABLE")) {
		        			description = Charset.decodeQuotedPrintable(description, charset);
		        		}
		        		mDescription = description;
		        	}
		        	
		        	if(pLoc != null) {
		        		ICalendar.Parameter para = pLoc.getFirstParameter("CHARSET");
			        	String charset = "UTF-8";
			        	if(para != null ) {
			        		charset = para.value;
			        	}
		        		String location = pLoc.getValue();
		        		para = pLoc.getFirstParameter("ENCODING");
		        		if((para != null) && para.value.equals("QUOTED-PRINTABLE")) {
		        			location = Charset.decodeQuotedPrintable(location, charset);
		        		}
		        		mLocation = location;
		        	}
		        	
		        	if(pStatus != null) {
		        		mStatus = pStatus.getValue();
		        	}
		        	
		        	if(pUrl != null) {
		        		mHtmlUri = pUrl.getValue();
		        	}
		        	
		        	// The zone is settled before DTSTART and DTEND because both are converted with
		        	// switchTimezone(mTimezone); an event with no TIMEZONE gets the device
		        	// default.
		        	if(pTimezone != null) {
		        		mTimezone = pTimezone.getValue();
		        	}else {
		        		mTimezone = TimeZone.getDefault().getID();
		        	}
		        	
		        	// A stamp ending in Z is parsed as UTC and switchTimezone keeps the instant,
		        	// so toMillis yields that moment; on a parse error mDtStart keeps its earlier
		        	// value.
		        	if(pStart != null) {
		        		String dtStart = pStart.getValue();
		        		
		        		Time t = new Time();
                    	try {
                        	t.parse(dtStart);
                        	t.switchTimezone(mTimezone);
                        	mDtStart = t.toMillis(true);
                    	} catch (TimeFormatException e) {
                    	} catch (Exception e) {
                    	}
		        		// VALUE=DATE marks the event all-day; an x-ALLDAY property read below
		        		// overrides this flag.
		        		ICalendar.Parameter para = pStart.getFirstParameter("VALUE");
		            	if((para != null)&&para.value.equals("DATE")) {
		            		mAllDay = "1";
		            		Log.i(TAG, "setVCalendar()-->> dtstart--mAllDay=" + mAllDay);
		            	}
		            	Log.i(TAG, "setVCalendar()-->> mDtStart=" + mDtStart);
		        	}
		        	
		        	if(pEnd != null) {
		        		String dtEnd = pEnd.getValue();
		            	
		            	Time t = new Time();
                    	try {
                        	t.parse(dtEnd);
                        	t.switchTimezone(mTimezone);
                        	mDtEnd = t.toMillis(true);
                    	} catch (TimeFormatException e) {
                    	} catch (Exception e) {
                    	}
		        	}
		        	
		        	// Stored as text only; mDtEnd is not derived from it.
		        	if(pDur != null) {
		        		duration = pDur.getValue();
		        	}
		        	
		        	if(pAlldy != null) {
		        		mAllDay = pAlldy.getValue();
		        	}
		        	
		        	if(pRrule != null) {
		        		mRRule = pRrule.getValue();
		        	}
		        	if(pVisib != null) {
		        		mVisibility = pVisib.getValue();
		        	}
		        	if(pTrans != null) {
		        		mTransparency = pTrans.getValue();
		        	}
		        	
		        	//get attendee list
		        	List<ICalendar.Property> attendees = comp.getProperties(ATTENDEE);
		        	if((attendees != null) && !attendees.isEmpty()) {
		        		int asize = attendees.size();
		        		Log.i(TAG, "setVCalendar()-->> aattendeeSize=" + asize);
		        		for(ICalendar.Property attendee : attendees) {
		        			String relationship = null;
			        		String status = null;
			        		String rsvp = null;
			        		String cn = null;
			        		String value = null;
			        		
		        			ICalendar.Parameter para;
		        			para = attendee.getFirstParameter(ATTENDEE_ROLE);
		        			if(para != null) {
		        				relationship = para.value;
		        			}
		        			para = attendee.getFirstParameter(ATTENDEE_STATUS);
		        			if(para != null) {
		        				status = para.value;
		        			}
		        			para = attendee.getFirstParameter(ATTENDEE_RSVP);
		        			if(para != null) {
		        				rsvp = para.value;
		        			}
		        			para = attendee.getFirstParameter(ATTENDEE_CN);
		        			if(para != null) {
		        				cn = para.value;
		        			}
		        			value = attendee.getValue();
		        			
		        			// The mailto: prefix, in any case, is removed so only the address is stored.
		        			value = value.replaceFirst("(?i)" + ATTENDEE_MAIL, "");
		        			
		        			RAttendee attend = new RAttendee();
		        			attend.setVCalendar(relationship, status, rsvp, cn, value);
		        			mAttendees.add(attend);
		        		}
		        	}
		        	
		        	// btalarm becomes true when the VEVENT has any child component, even one that
		        	// is not a VALARM, and that alone suppresses the DALARM fallback below.
		        	boolean btalarm = false;
		        	List<ICalendar.Component> eventChild = comp.getComponents();
		        	if((eventChild!=  null) && !eventChild.isEmpty()) {
		        		btalarm = true;
		        		int valarmSize = eventChild.size();
		        		
		        		for(int j = 0;j < valarmSize; j++) {
			        		ICalendar.Component valarm = eventChild.get(j);
			        		// Only VALARM children contribute; every TRIGGER in each one is added
			        		// as raw text, so a duration such as -PT15M is stored unconverted.
			        		if((valarm == null) || (!valarm.getName().equals(VALARM))) {
			        			continue;
			        		}
			        		List<ICalendar.Property> triggers= valarm.getProperties(TRIGGER_5545);
			        		if((triggers != null) && !triggers.isEmpty()) {
			        			for(ICalendar.Property trigger : triggers) {
			        				mRemMinutes = trigger.getValue();
			                        if (!StringUtil.isNullOrEmpty(mRemMinutes)) {
			                            mReminders.add(mRemMinutes);
			                        }
			        			}
			        		}
		        		}
		        	}
		        	
		        	if(!btalarm) {
		        		// no VALARM: derive reminders from DALARM properties
		        		List<ICalendar.Property> dalarms = comp.getProperties(DALARM);
		        		Log.i(TAG, "setVCalendar()-->> dalarms=" + dalarms);
		        		if((dalarms != null) && !dalarms.isEmpty()) {
		        			for(ICalendar.Property dalarm : dalarms) {
		        				if(dalarm == null) {
		        					continue;
		        				}
	        					Log.i(TAG, "setVCalendar()-->> dalarm=" + dalarm.getValue());
	        				    String dtAlarm = dalarm.getValue();
	        					Time tm = new Time();
            					try {
        	                	tm.parse(dtAlarm);
        	                	tm.switchTimezone(mTimezone);
            					} catch (TimeFormatException e) {
            						continue;
            					} catch (Exception e) {
            						continue;
            					}
            					Log.i(TAG, "setVCalendar()-->> dalarm=" + tm);
            					// The offset is start minus alarm in whole minutes, so an alarm 15
            					// minutes before mDtStart gives 15; a stamp that fails to parse is
            					// skipped.
            					long minutes = 0;
            					long dalarmTem = tm.toMillis(true);
            					minutes = (mDtStart - dalarmTem)/(60*1000);
            					mRemMinutes = String.valueOf(minutes);
            					Log.i(TAG, "setVCalendar()-->> mRemMinutes=" + mRemMinutes);
            					if (!StringUtil.isNullOrEmpty(mRemMinutes)) {
                					mReminders.add(mRemMinutes);
            					}
	        				     Log.i(TAG, "setVCalendar()-->> mRRule" + mRRule);
		        			}
		        		}
		        	}
                	// A vCalendar 1.0 rule such as "W1 MO #0" is rewritten into the FREQ=... form,
                	// with or without DALARM properties.
                	if (mRRule != null && !mRRule.contains("FREQ=")) {
                	    updateRRuleForCompatible();
                	}
                	// Setting the flag ends the component loop, so later VEVENTs in the same text
                	// are ignored.
                	bfinishFlag = true;
		        
	        	
	        	}
	        	
	        	if(bfinishFlag) {
	        		break;
	        	}
            }
            
            // Runs even when no VEVENT was found, parsing whatever mRRule already held.
            setRRule(mRRule);
            return;
		}
     }

    /**
     * Rewrites an mRRule held in the older space-separated form into a FREQ=...;WKST=SU rule. The
     * first character picks the frequency, the digits of the first token give the interval, and a
     * last token "#<count>" or end date ends the rule ("#0" repeats forever). It assumes mRRule is
     * non-empty, or charAt throws.
     */
    private void updateRRuleForCompatible() {
        // The first letter of the first token selects the frequency: D, W, M or Y.
        char pref = mRRule.charAt(0);
        String byWhat = null;
        String byDay = null;
        String freq = null;
        boolean isByDay = true;
        String[] arrayedRrule = mRRule.split(" ");
        int rLen = arrayedRrule.length;
        String end = arrayedRrule[rLen - 1];
        // The last token counts as the terminator only when there are at least two tokens and it
        // starts with # or has 8 or more characters, as an end date does; a weekday such as MO is
        // too short, so W1 MO keeps MO as a day.
        if (rLen > 1 && (end.startsWith("#") || end.length() >= 8)) {
            rLen--;
        } else {
            end = null;
        }

        // An unknown first letter leaves freq null, and mRRule then stays unchanged.
        switch (pref) {
            case 'D':
                freq = DAILY;
                break;
            case 'W':
                freq = WEEKLY;
                // For "W1 MO WE #0" the result is BYDAY=MO,WE; "W1 #0" names no weekday.
                for (int i = 1; i < rLen; i++) {
                    byWhat = (byWhat == null ? "" : byWhat + ',') + arrayedRrule[i];
                }
                break;
            case 'M':
                freq = MONTHLY;
                // "MP1 2+ MO #0" (by position) gives BYDAY=2MO and "MP1 1- FR #0" BYDAY=-1FR.
                // "MD1 15 #0" (by day) gives BYMONTHDAY=15, and "MD1 #0" the day of the start.
                isByDay = mRRule.startsWith("MP");
                // byDay is the second token; for MD its signs are stripped, so MD1 15 gives 15,
                // and for MP the weekday from the third token is appended, or byWhat becomes null
                // when there is none.
                byDay = rLen > 1 ? arrayedRrule[1] : null;
                if (byDay != null) {
                    byWhat = (byDay.endsWith("-") ? "-" : "") + byDay.replaceAll("[+-]", "");
                    if (isByDay) {
                        byWhat = rLen > 2 ? byWhat + arrayedRrule[2] : null;
                    }
                }
                break;
            case 'Y':
                // Yearly rules carry no BY part; month and day are filled in later by setRRule
                // from mDtStart.
                freq = YEARLY;
                break;
        }

        if (freq != null) {
            String repeat = BASE_RULE.replace("?", freq);
            // All non-digits are stripped from the first token, so W1 gives INTERVAL=1 and MP12
            // gives 12; a token with no digits adds no INTERVAL.
            String interval = arrayedRrule[0].replaceAll("\\D", "");
            if (interval.length() > 0) {
                repeat += SEMICOLON + INTERVAL + EQUEL + interval;
            }
            if (byWhat != null) {
                if (isByDay) {
                    repeat += SEMICOLON + BYDAY + EQUEL + byWhat;
                } else {
                    repeat += SEMICOLON + BYMONTHDAY + EQUEL + byWhat;
                }
            }
            // #0 means no end, so nothing is added; #10 gives COUNT=10 and a longer token is
            // copied as UNTIL, so D2 #10 becomes FREQ=DAILY;WKST=SU;INTERVAL=2;COUNT=10.
            if (end != null && !end.equals("#0")) {
                repeat += SEMICOLON + (end.startsWith("#") ? COUNT + EQUEL + end.substring(1) : UNTIL + EQUEL + end);
            }
            this.mRRule = repeat;
            Log.i(TAG, "setVCalendar()-->> mRRule=" + mRRule);
        }
    }
    
    /**
     * Object.clone copies fields shallowly; only the reminder list gets a new LinkedList, so the
     * copy shares rule and mAttendees with the original.
     */
    @Override
    public Object clone() {
        Object o = null;
        try {
            o = super.clone();
        } catch (CloneNotSupportedException e) {            
            e.printStackTrace();
            return null;
        }
        CalendarItem copy = (CalendarItem) o;
        if (mReminders != null) {
        	copy.mReminders = new LinkedList<String>();
            copy.mReminders.addAll(mReminders);
        }
        return o;
    }
    
    /**
     * Given the index of a CRLF in vData, takes the text after it up to and including the next
     * colon and checks it against TAGS; SUMMARY;CHARSET=UTF-8: matches, while a line without its
     * own colon pulls in text from later lines and does not match.
     */
    protected boolean nextIsTag(String vData, int nlIndex) {
        int colonIndex = vData.indexOf(':', nlIndex);
        if (colonIndex != -1) {
            String tag = vData.substring(nlIndex + NL.length(), colonIndex + 1);
            for (int i = 0; i < TAGS.length; i++) {
                if (TAGS[i].equals(tag)) {
                    return true;
                }
            }
            return false;
        }

        // With no colon left in the data the answer is true.
        return true;
    }
    
    /**
     * Appends after existing reminders; only the first one feeds the alarm lines.
     */
    public void addReminder(String rem) {
        if (mReminders == null) {
            mReminders = new LinkedList<String>();
        }
        mReminders.add(rem);
    }
    
    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }
    
    /**
     * Adds an RAttendee built from the given values; relationship 2 is the value getOwnerAccount
     * looks for.
     */
    public void addAttendee(int relationship, int status, int type, String name,
            String email) {
        mAttendees.add(new RAttendee(relationship, status, type, name, email));
    }

    /**
     * Returns the live list; adding to it changes what getVCalendar writes.
     */
    public LinkedList<RAttendee> getAttendees() {
		return mAttendees;
	}
}
