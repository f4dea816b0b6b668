/*
 * Holds one calendar event and converts it to and from vCalendar text. getVCalendar and
 * getCompareString build text from the fields, taking the recurrence from the parsed RRule object
 * through getRRule. setVCalendar fills the fields from a tree parsed by ICalendar, while
 * setVCalendar_Old scans the text line by line for tag prefixes. Both readers clear the reminder
 * list first and read times in the item's time zone. Both then pass the rule text to setRRule,
 * which needs mDtStart already set, and setVCalendar first rewrites old-style rules that have no
 * "=" into FREQ form.
 */
package com.lenovo.BackupRestore.json.calendar;

import android.text.format.Time;
import android.util.Log;
import android.util.TimeFormatException;

import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

/**
 * Cloneable so a copy can be made with clone, which gives the copy its own reminder list while
 * sharing the other objects.
 */
public class CalendarItem implements Cloneable{

    /**
     * Reminder values as strings, kept in the order read or added. The first one is what
     * getRemMinutes returns and what getVCalendar turns into DALARM and AALARM lines, so those
     * lines appear only when it parses as an integer minute count.
     */
    private LinkedList<String> mReminders;
    /**
     * Text form of the recurrence. getRRule overwrites it from rule on every call, so when
     * writing, the parsed rule is what counts, not a value stored here directly.
     */
    private String mRRule;
    private String mRDate;

    /**
     * Attendees. The constructors create the list, and setVCalendar, setVCalendar_Old and
     * addAttendee append to it without clearing it first.
     */
    private LinkedList<RAttendee> mAttendees;


    /**
     * Parameter names and values that setVCalendar looks up on ICalendar properties to find
     * all-day dates and quoted-printable text.
     */
    private static final String VALUE = "VALUE";
    private static final String ENCODING = "ENCODING";
    private static final String QUOTED_PRINTABLE = "QUOTED-PRINTABLE";
    private static final String COLON = ":";
    private static final String SEMICOLON = ";";
    private static final String EQUEL = "=";
    private static final String CHARSET = "CHARSET";

    /**
     * Property name, also matched by setVCalendar_Old as a plain substring. The ROLE, STATUS, RSVP
     * and CN parameters become the relationship, state, type and name passed to RAttendee.
     */
    public static final String ATTENDEE = "ATTENDEE";
    private static final String ATTENDEE_ROLE = "ROLE";
    private static final String ATTENDEE_STATUS = "STATUS";
    private static final String ATTENDEE_RSVP = "RSVP";
    private static final String ATTENDEE_CN = "CN";
    private static final String ATTENDEE_MAIL = "mailto:";

   public static final String MIME = "text/x-vcalendar";
   /**
    * Fixed lines written by getVCalendar. Both readers start scanning at the index of
    * VCALENDAR_BEGIN and do nothing if it is absent.
    */
   private static final String VEVENT_BEGIN = "BEGIN:VEVENT";
   private static final String VEVENT_END = "END:VEVENT";
   private static final String VALARM_BEGIN = "BEGIN:VALARM";
   private static final String VALARM_END = "END:VALARM";
   private static final String VCALENDAR_BEGIN = "BEGIN:VCALENDAR";
   private static final String VCALENDAR_END = "END:VCALENDAR";
   private static final String VCALENDAR_PRODID = "PRODID:-//SyncCalendar//examplevendor//EN";
   private static final String VCALENDAR_VER = "VERSION:1.0";
   private static final String DATE = "DATE";
   /**
    * Line separator used when writing. It is also the only separator setVCalendar_Old and
    * nextIsTag split on, so a line ended by a bare newline is not split there.
    */
   public static final String NL = "\r\n";
   private static final String AALARM = "AALARM";
   private static final String DALARM = "DALARM";
   private static final String VALARM = "VALARM";
   private static final String UID = "UID:";

   /**
    * Tags with their trailing colon. They serve as write prefixes and also as substrings that
    * setVCalendar_Old searches for and strips from a line to get its value.
    */
   private static final String SUMMARY = "SUMMARY;CHARSET=UTF-8:";
   private static final String DESCRIPTION = "DESCRIPTION;CHARSET=UTF-8:";
   private static final String URL = "URL:";
   private static final String LOCATION = "LOCATION;CHARSET=UTF-8:";
   private static final String TIMEZONE = "TIMEZONE:";
   private static final String STATUS = "STATUS:";
   private static final String ORIGINAL_EVENT = "ORIGINAL_EVENT:";
   private static final String DTSTART = "DTSTART:";
   private static final String DTEND = "DTEND:";
   /**
    * Bare property names for the ICalendar lookups in setVCalendar, where parameters such as
    * VALUE=DATE arrive separately from the name.
    */
   private static final String DTSTART_5545 = "DTSTART";
   private static final String DTEND_5545 = "DTEND";
   private static final String TIMEZONE_5545 = "TIMEZONE";
   private static final String STATUS_5545 = "STATUS";
   private static final String ALLDAY_DTSTART = "DTSTART;VALUE=DATE:";
   private static final String ALLDAY_DTEND = "DTEND;VALUE=DATE:";
   private static final String TRIGGER = "TRIGGER:";
   private static final String ACTION = "ACTION:";
   private static final String RRULE = "RRULE:";
   private static final String VISIBILITY = "x-VISIBILITY:";
   private static final String TRANSPARENCY = "x-TRANSPARENCY:";
   private static final String CALENDAR_ID = "x-CALENDAR_ID:";
   private static final String ALL_DAY = "x-ALLDAY:";
   private static final String DURATION = "DURATION:";
   private static final String TRIGGER_5545 = "TRIGGER";


   /**
    * Quoted-printable forms of the three text tags. setVCalendar_Old checks them last and stores
    * their values without decoding.
    */
   private static final String SUMMARY_HTC = "SUMMARY;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:";
   private static final String DESCRIPTION_HTC = "DESCRIPTION;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:";
   private static final String LOCATION_HTC = "LOCATION;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:";

   private static final String SUMMARY_5545 = "SUMMARY";
   private static final String DESCRIPTION_5545 = "DESCRIPTION";
   private static final String LOCATION_5545 = "LOCATION";
   private static final String RRULE_5545 = "RRULE";
   private static final String DURATION_5545 = "DURATION";
   private static final String URL_5545 = "URL";



   private static final String TAG = "CalendarItem";

   /**
    * Extension property names read by setVCalendar; the colon forms above are used for writing.
    */
   private static final String XALLDAY = "x-ALLDAY";
   private static final String XCALENDAR_ID = "x-CALENDAR_ID";
   private static final String XTRANSPARENCY = "x-TRANSPARENCY";
   private static final String XVISIBILITY = "x-VISIBILITY";


   private static final String VEVENT = "VEVENT";

   /**
    * The "?" is replaced by the frequency in updateRRuleForCompatible, so WEEKLY gives
    * FREQ=WEEKLY;WKST=SU.
    */
   private static final String BASE_RULE = "FREQ=?;WKST=SU";
   private static final String BYDAY = "BYDAY";
   private static final String BYMONTHDAY = "BYMONTHDAY";
   private static final String INTERVAL = "INTERVAL";
   private static final String COUNT = "COUNT";
   private static final String UNTIL = "UNTIL";
   private static final String DAILY = "DAILY";
   private static final String WEEKLY = "WEEKLY";
   private static final String MONTHLY = "MONTHLY";
   private static final String YEARLY = "YEARLY";



   /**
    * Known tag prefixes, each ending in a colon, which nextIsTag compares exactly against the text
    * before the first colon of a line.
    */
   private static final String[] TAGS = {
       "BEGIN:", "END:", "PRODID:", "VERSION:",
       "UID:", "SUMMARY;CHARSET=UTF-8:", "DESCRIPTION;CHARSET=UTF-8:", "URL:",
       "LOCATION;CHARSET=UTF-8:", "TIMEZONE:", "STATUS:", "DTSTART:", "DTEND:", "DTSTART;VALUE=DATE:",
       "DTEND;VALUE=DATE:", "TRIGGER:", "ACTION:", "RRULE:", "x-VISIBILITY:",
       "x-TRANSPARENCY:", "x-CALENDAR_ID:", "x-ALLDAY:", "DURATION:", "EXCEPTION:",
       "ORIGINAL_EVENT:"
   };






   /**
    * Last vCalendar text, set by getVCalendar when it builds one or by a reader when it accepts
    * one.
    */
   private String mVCalendar;
   /**
    * Start and end in milliseconds. getCompareString truncates them to whole minutes, and
    * getVCalendar formats them with Time.format2445 followed by "Z".
    */
   private long mDtStart;
   private long mDtEnd;
   private String mCalendarId;
   private String mCalendarDisplayName;
   /**
    * Zone ID used when reading times. It starts as the device default, and setVCalendar replaces
    * it with the TIMEZONE property or resets it to the default.
    */
   private String mTimezone;
   private String mEventId;
   private String mDescription;
   private String mTitle;
   private String mHtmlUri;
   private String mStatus;
   private String mLocation;
   private String mVisibility;
   private String mTransparency;
   /**
    * Duration text as read from the DURATION property; it is written back unchanged.
    */
   private String duration;
   /**
    * Parsed recurrence, the object that getRRule, setRRule and the exception lines in both writers
    * go through.
    */
   private RRule rule;
   private String mOriginalEvent;

   public String getOriginalEvent() {
   	  return this.mOriginalEvent;
   }
   /**
    * Returns the email of the first attendee whose relationship equals RAttendee.ROLE_ORGANIZER.
    * It returns null when there are no attendees, the list is null, or no attendee matches.
    */
   public String getOwnerAccount(){
	   if(mAttendees==null) return null;
	   for(RAttendee rAttendee:mAttendees){
		   Log.i(TAG, "mRelationship = "+rAttendee.mRelationship);
		   if(rAttendee.mRelationship==RAttendee.ROLE_ORGANIZER) return rAttendee.mEmail;
	   }
	   
	   return null;
   }
   
   public void setOriginalEvent(String value){
   	  this.mOriginalEvent= value;
   }

   /**
    * Each constructor sets the default zone and creates a fresh rule, reminder list and attendee
    * list, so later calls may use them without null checks.
    */
   public CalendarItem() {
       mTimezone = TimeZone.getDefault().getID();
       this.rule = new RRule();
       mReminders = new LinkedList<String>();
       this.mAttendees = new LinkedList<RAttendee>();
   }

   public CalendarItem(String key) {
       setKey(key);
       mTimezone = TimeZone.getDefault().getID();
       this.rule = new RRule();
       mReminders = new LinkedList<String>();
       this.mAttendees = new LinkedList<RAttendee>();
   }

   /**
    * The lists must exist before setContent, because the readers clear mReminders and add to
    * mAttendees.
    */
   public CalendarItem(String key, byte[] content) {
       setKey(key);
       mTimezone = TimeZone.getDefault().getID();
       this.rule = new RRule();
       mReminders = new LinkedList<String>();
       this.mAttendees = new LinkedList<RAttendee>();
       setContent(content);
   }

   /**
    * The key is the event ID, which getVCalendar writes as the UID line.
    */
   public String getKey() {
       return getEventId();
   }

   public void setKey(String key) {
       setEventId(key);
   }

   /**
    * getBytes and the String constructor in setContent both use the platform default charset, so
    * content written here reads back with the same charset on the same device.
    */
   public byte[] getContent() {
       return getVCalendar().getBytes();
   }

   public void setContent(byte[] content) {
       setVCalendar(new String(content));
   }

   /**
    * Builds a one-line text from the fields that decide whether two events are the same: title,
    * start, end, all-day flag, location, description, reminders, recurrence and exceptions. Fields
    * that are null or empty are left out, so an unset field and an empty one give the same text.
    */
   public String getCompareString() {
       StringBuffer vcal = new StringBuffer();

       if (!StringUtil.isNullOrEmpty(mTitle)) {
           vcal.append(SUMMARY).append(mTitle).append(NL);
       }

       // Drops the seconds and milliseconds: a start of 330500 ms loses 330500 % 60000 = 30500 and
       // becomes 300000, so two times within the same minute compare equal.
       long dtStart = mDtStart - (mDtStart%(1000*60));
       long dtEnd = mDtEnd - (mDtEnd%(1000*60));


       // Only the exact value "1" marks an all-day event here. Both times are then passed through
       // DateTime.getGMT and DateTime.getUTC with the item's zone before being written.
       if ("1".equals(mAllDay))
       {
           dtStart = DateTime.getUTC(DateTime.getGMT(dtStart, mTimezone));
           dtEnd = DateTime.getUTC(DateTime.getGMT(dtEnd, mTimezone));
       }
       
       vcal.append(DTSTART).append(dtStart).append(NL);
       // An end at or before DateTime.DT_MIN is left out of the compare string, so an unset end of
       // 0 doesn't count as a difference.
       if (dtEnd > DateTime.DT_MIN) {
           vcal.append(DTEND).append(dtEnd).append(NL);
       }

       if(!StringUtil.isNullOrEmpty(mAllDay)) {
           vcal.append(ALL_DAY).append(mAllDay).append(NL);
       }

       if (!StringUtil.isNullOrEmpty(mLocation)) {
           vcal.append(LOCATION).append(mLocation).append(NL);
       }

       if (!StringUtil.isNullOrEmpty(mDescription)) {
           vcal.append(DESCRIPTION).append(mDescription).append(NL);
       }

       if (mReminders != null) {
           for(int i = 0; i < mReminders.size(); i++) {
               if (!StringUtil.isNullOrEmpty(mReminders.get(i))) {
               vcal.append(TRIGGER).append(mReminders.get(i)).append(NL);
               }
           }
       }

       // Refreshes mRRule from the parsed rule so the comparison sees the current recurrence and
       // not a stale string.
       getRRule();
       if (!StringUtil.isNullOrEmpty(mRRule)) {
           vcal.append(RRULE).append(mRRule).append(NL);
       }
       if(this.rule != null&&this.rule.getException()!= null){
    	   vcal.append(this.rule.getExceptionString()).append(NL);
       }
       
       // Carriage returns are removed and newlines become spaces, so
       // "SUMMARY...:A\r\nDTSTART:0\r\n" ends as "SUMMARY...:A DTSTART:0 ", one line with a
       // trailing space.
       return new String(vcal).replaceAll("\r", "").replaceAll("\n", " ");
   }

   /**
    * Gives the compare string, so logging an item shows the compared fields and not the full
    * vCalendar.
    */
   public String toString() {
       return getCompareString();
   }

   public String getCalendarId() {
       return mCalendarId;
   }

   public void setCalendarId(String calId) {
       mCalendarId = calId;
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
       mTitle = title;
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
       mTimezone = timeZone;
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
       mDtStart = dtStart;
   }

   public long getDtEnd() {
       return mDtEnd;
   }

   public void setDtEnd(long dtEnd) {
   	Log.i(TAG, "setDtEnd = "+dtEnd);
       mDtEnd = dtEnd;
   }

   /**
    * "1" is the value every check in this class treats as all-day; any other non-empty value is
    * still written as an x-ALLDAY line.
    */
   private String mAllDay;
   public String getAllDay() {
       return mAllDay;
   }

   public void setAllDay(String allDay) {
       mAllDay = allDay;
   }

   /**
    * Recomputes mRRule from rule on each call and returns it. It returns null, and leaves mRRule
    * unchanged, only when rule is null.
    */
   public String getRRule() {
       if (rule == null)
           return null;
       mRRule = rule.toString();
       return mRRule;
   }

   /**
    * Always clears the parsed rule. A null or empty argument therefore removes the recurrence, and
    * the next getRRule overwrites mRRule from the cleared rule.
    */
   public void setRRule(String rrule) {

       getRule();
       this.rule.clear();

       if(!StringUtil.isNullOrEmpty(rrule)) {

       mRRule = rrule;

       this.rule.parse(rrule);
       // A rule without a month is given the month and day of mDtStart, which is why the readers
       // call this only after they have set the start time.
       if(StringUtil.isNullOrEmpty(this.rule.getMonthOfYear())) {
           long dt = mDtStart;
           this.rule.setMonthOfYear(DateTime.getMonth(dt));
           this.rule.setDayOfMonth(DateTime.getDay(dt));
       }
   }
   }

   public String getRDate() {
       return mRDate;
   }

   public void setRDate(String rdate) {
       this.mRDate = rdate;
   }


   public String getVisibility() {
       return mVisibility;
   }

   public void setVisibility(String v) {
       this.mVisibility = v;
   }

   public String getTransparency() {
       return mTransparency;
   }

   public void setTransparency(String trans) {
       this.mTransparency = trans;
   }

   /**
    * Scratch value that the readers use for each reminder before adding it to mReminders;
    * getRemMinutes reads the list, not this field.
    */
   private String mRemMinutes;
   private String mRemMethod;

   /**
    * Returns the first reminder, or null when the list is null or empty.
    */
   public String getRemMinutes() {
       return mReminders != null && mReminders.size()>0?mReminders.get(0):null;
   }
   /**
    * Replaces the first reminder when one exists and otherwise adds this one. The other reminders
    * are kept.
    */
   public void setRemMinutes(String remMinutes) {
       if(this.mReminders == null) {
           this.mReminders = new LinkedList<String>();
           this.mReminders.add(remMinutes);
       } else if (this.mReminders.size()<=0){
           this.mReminders.add(remMinutes);
       }
       else {
           this.mReminders.set(0, remMinutes);
       }

   }

   public String getRemMethod() {
       return mRemMethod;
   }
   public void setRemMethod(String remMethod) {
       mRemMethod = remMethod;
   }

   public LinkedList<String> getReminders() {
       return this.mReminders;
   }

   /**
    * Keeps the caller's list object itself, so later changes to it by either side are visible to
    * both.
    */
   public void setReminders(LinkedList<String> rems) {
       this.mReminders = rems;
   }

   /**
    * Creates the rule on first use, so callers such as setRRule and setVCalendar_Old can call
    * methods on the result directly.
    */
   public RRule getRule() {
       if (this.rule == null)
           this.rule = new RRule();
       return this.rule;
   }


   /**
    * Writes all non-empty fields in a fixed order, with the calendar ID before the event and the
    * alarm, rule and attendee lines inside it. It stores the result in mVCalendar and returns it.
    */
   public String getVCalendar() {
       StringBuffer vcal = new StringBuffer();

       vcal.append(VCALENDAR_BEGIN).append(NL);
       vcal.append(VCALENDAR_PRODID).append(NL);
       vcal.append(VCALENDAR_VER).append(NL);

       // The calendar ID goes at calendar level, before BEGIN:VEVENT, which is where setVCalendar
       // reads it as x-CALENDAR_ID.
       if(!StringUtil.isNullOrEmpty(mCalendarId)) {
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
 
       if(!StringUtil.isNullOrEmpty(mLocation)) {
           vcal.append(LOCATION).append(mLocation).append(NL);
       }

       if(!StringUtil.isNullOrEmpty(mTimezone)){
           vcal.append(TIMEZONE).append(mTimezone).append(NL);
       }

       if(!StringUtil.isNullOrEmpty(mStatus)){
           vcal.append(STATUS).append(mStatus).append(NL);
       }
       
       if(!StringUtil.isNullOrEmpty(mOriginalEvent)){
           vcal.append(ORIGINAL_EVENT).append(mOriginalEvent).append(NL);
       }

       // The same Time object is reused for start and end, and later for the alarm, so each use
       // sets or parses it again first.
       String gmtTimezone = TimeZone.getTimeZone("GMT").toString();
       Time time = new Time();
       time.set(mDtStart);
       time.switchTimezone(gmtTimezone);
       String dtStart = time.format2445();
       if(!StringUtil.isNullOrEmpty(dtStart)){
           vcal.append(DTSTART).append(dtStart).append("Z").append(NL);
       }
       time.set(mDtEnd);
       time.switchTimezone(gmtTimezone);
       String dtEnd = time.format2445();
       if(!StringUtil.isNullOrEmpty(dtEnd)){
           vcal.append(DTEND).append(dtEnd).append("Z").append(NL);
       }
       if(!StringUtil.isNullOrEmpty(mAllDay)){
           vcal.append(ALL_DAY).append(mAllDay).append(NL);
       }

       // The VALARM block is written even with no reminders and no action, leaving an empty
       // BEGIN/END pair.
       vcal.append(VALARM_BEGIN).append(NL);

       if(mReminders != null) {
           for(int i = 0; i < mReminders.size(); i++) {
               if (!StringUtil.isNullOrEmpty(mReminders.get(i))) {
               vcal.append(TRIGGER).append(mReminders.get(i)).append(NL);
               }
           }
       }

       if(!StringUtil.isNullOrEmpty(mRemMethod)) {
           vcal.append(ACTION).append(mRemMethod).append(NL);
       }

       vcal.append(VALARM_END).append(NL);

       // Refreshes mRRule from rule, as in getCompareString, so the written RRULE line matches the
       // parsed rule.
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
       
       if(!StringUtil.isNullOrEmpty(duration)){
           vcal.append(DURATION).append(duration).append(NL);
       }
       if(this.rule != null&&this.rule.getException()!= null){
    	   vcal.append(this.rule.getExceptionString()).append(NL);
       }

       // Each attendee writes its own line through RAttendee.getVCalendar.
       if ((mAttendees != null) && (mAttendees.size() > 0)) {
           for (RAttendee attendess : mAttendees) { 
               vcal.append(attendess.getVCalendar()).append(NL); 
           } 
       }
       
         if(mReminders != null && !mReminders.isEmpty()) {
           // This stays null if parsing fails, for example when the first reminder is not a plain
           // integer, and the alarm lines are then left out.
           String dtAlarm = null;
           try {
           	// Parses the already formatted start back into the Time and moves it back by the first
           	// reminder. A first reminder of "15" lowers the minute field by 15, and the result is
           	// formatted again.
           	time.parse(dtStart);
           	String trigger = mReminders.getFirst();
           	time.minute -= Integer.parseInt(trigger);
           	time.switchTimezone(gmtTimezone);
           	dtAlarm = time.format2445();
            } catch (TimeFormatException t) {
            } catch (Exception e) {
            }
       	
           if (dtAlarm != null) {
               vcal.append(DALARM).append(":").append(dtAlarm).append("Z").append(NL);
               vcal.append(AALARM).append(":").append(dtAlarm).append("Z").append(NL);
           }
         }

       vcal.append(VEVENT_END).append(NL);

       vcal.append(VCALENDAR_END).append(NL);

       // Caches the built text, so the field always holds the most recent output after this call.
       mVCalendar = new String(vcal);
       return mVCalendar;
   }






   /**
    * Line-based reader: each CRLF-ended line from BEGIN:VCALENDAR onward is tested against the
    * tags in a fixed order, and the first tag the line contains decides the field. Times and any
    * DALARM are held as raw strings until the scan ends, so they can be converted once the zone
    * and all-day flag are known.
    */
   public void setVCalendar_Old(String vcal) {
       if (!StringUtil.isNullOrEmpty(vcal)) {
    	   
           int start = vcal.indexOf(VCALENDAR_BEGIN);

           if (start != -1) {
               String rDtStart = null;
               String rDtEnd = null;
               String rDAlarm = null;
               mVCalendar = vcal;
               // Reminders are rebuilt from the text, so any earlier ones are dropped first.
               if (mReminders == null) {
                   mReminders = new LinkedList<String>();
               }
               else {
                   mReminders.clear();
               }
               int vLen = vcal.length();
               int end = vcal.indexOf(NL, start);
               int nlLen = NL.length();
               // Scanning stops at the END:VCALENDAR line or when no further CRLF is found, so a
               // last line with no CRLF after it is never read.
               while ((end != -1) && (end <= vLen )) {
                   String sub = vcal.substring(start, end);
                   if (VCALENDAR_END.equals(sub)) {
                       break;
                   }
                   // The order of these tests matters because they use contains: a line is handled
                   // by the first tag found anywhere in it, even in its value.
                   if (sub.contains(CALENDAR_ID)) {
                       mCalendarId = sub.replace(CALENDAR_ID, "");
                   }
                   else if (sub.contains(SUMMARY)) {
                       mTitle = Charset.decoding(sub.replace(SUMMARY, ""));
                   }
                   else if (sub.contains(DESCRIPTION)) {
                       mDescription = Charset.decoding(sub.replace(DESCRIPTION, ""));
                   }
                   else if (sub.contains(URL)) {
                       mHtmlUri = sub.replace(URL, "");
                   }
                   else if(sub.contains(LOCATION)) {
                       this.mLocation = Charset.decoding(sub.replace(LOCATION, ""));
                   }
                   else if(sub.contains(TIMEZONE)) {
                       mTimezone = sub.replace(TIMEZONE, "");
                   }
                   else if(sub.contains(STATUS)) {
                       this.mStatus = sub.replace(STATUS, "");
                   }
				   else if(sub.contains(ORIGINAL_EVENT)) {
                       this.mOriginalEvent = sub.replace(ORIGINAL_EVENT, "");
                   }
                   else if(sub.contains(DTSTART)) {
                       rDtStart = sub.replace(DTSTART, "");
                   }
                   else if (sub.contains(DTEND)) {
                       rDtEnd = sub.replace(DTEND, "");
                   }
                   else if(sub.contains(ALLDAY_DTSTART)) {
                       // A date-only start gets midnight UTC appended, so "VALUE=DATE" lines parse
                       // like timed ones, and the event is marked all-day.
                       rDtStart = sub.replace(ALLDAY_DTSTART, "") + "T000000Z";
                       mAllDay = "1";
                   }
                   else if(sub.contains(ALLDAY_DTEND)) {
                       rDtEnd = sub.replace(ALLDAY_DTEND, "") + "T000000Z";
                       mAllDay = "1";
                   }
                   else if(sub.contains(ALL_DAY)) {
                       mAllDay = sub.replace(ALL_DAY, "");
                   }
                   else if(sub.contains(TRIGGER)) {
                       mRemMinutes = sub.replace(TRIGGER, "");

                       if (!StringUtil.isNullOrEmpty(mRemMinutes)) {
                           mReminders.add(mRemMinutes);
                       }
                   }
                   else if (sub.contains(ACTION)) {
                       mRemMethod = sub.replace(ACTION, "");
                   }
                   else if(sub.contains(RRULE)) {
                       mRRule = sub.replace(RRULE, "");
                   }
                   else if(sub.contains(VISIBILITY)) {
                       this.mVisibility = sub.replace(VISIBILITY, "");
                   }
                   else if(sub.contains(TRANSPARENCY)) {
                       this.mTransparency = sub.replace(TRANSPARENCY, "");
                   } else if(sub.contains("EXCEPTION:")) {
                       // The whole line, tag included, goes to the rule's exception parser.
                       getRule().parseException(sub);
                   } else if(sub.contains(ATTENDEE)) {
                       RAttendee attendee = new RAttendee();
                       attendee.setVCalendar(sub);
                       this.mAttendees.add(attendee);
                   }
                   else if (sub.contains(DALARM+":")) {
                       rDAlarm = sub.replace(DALARM+":", "");
                   }
                   else if(sub.contains(SUMMARY_HTC)) {
                       mTitle = sub.replace(SUMMARY_HTC, "");
                       Log.i(TAG, "mTitle-->>"+mTitle);
                   }
                   else if(sub.contains(DESCRIPTION_HTC)) {
                       mDescription = sub.replace(DESCRIPTION_HTC, "");
                   }
                   else if(sub.contains(LOCATION_HTC)) {
                       mLocation = sub.replace(LOCATION_HTC, "");
                   }



                  // The next line starts right after the CRLF; for example a CRLF at index 20
                  // makes the next line start at 22.
                  start = end+nlLen;
                   end = vcal.indexOf(NL, start);
               }

               // For all-day events the start is passed through DateTime.getAlldayTime and the
               // zone is then reset to the device default, so the end conversion below uses the
               // default zone.
               if (!StringUtil.isNullOrEmpty(rDtStart)) {
                   mDtStart = DateTime.getGMT(rDtStart,mTimezone);
                   if("1".equals(mAllDay)) {
                       mDtStart = DateTime.getAlldayTime(mDtStart, mTimezone);
                       mTimezone = TimeZone.getDefault().getID();
                   }
               }

               if (!StringUtil.isNullOrEmpty(rDtEnd)) {
                   mDtEnd = DateTime.getGMT(rDtEnd,mTimezone);
                   if("1".equals(mAllDay)) {
                       mDtEnd = DateTime.getAlldayTime(mDtEnd, mTimezone);
                       mTimezone = TimeZone.getDefault().getID();
                   }
               }

               // A DALARM becomes a reminder in minutes only when both the alarm and the start
               // were read.
               if (!(StringUtil.isNullOrEmpty(rDAlarm) || StringUtil.isNullOrEmpty(rDtStart))){
                   Log.i(TAG, "dtAlarm-->> mDtStart="+mDtStart);
                   Time vtime = new Time();
                   try {
                	   vtime.parse(rDAlarm);
                       vtime.switchTimezone(mTimezone);
                   } catch (TimeFormatException t) {
                   } catch (Exception e) {
                   }
                   long minute;
                   if("1".equals(mAllDay)) {
                	   // For all-day events the reminder is the distance from the converted start:
                	   // an alarm 15 minutes before gives 900000 ms / 60 / 1000 = 15.
                	   minute = (mDtStart - vtime.toMillis(true)) / 60 / 1000;
                   }else {
                       Time vt = new Time();
                       try {
	                    	   vt.parse(rDtStart);
	                           vt.switchTimezone(mTimezone);
                       } catch (TimeFormatException t) {
                       } catch (Exception e) {
                       }
                       // For timed events start and end are parsed again with Time in the item's
                       // zone, and these values replace the ones from DateTime.getGMT above.
                       minute = (vt.toMillis(true)-vtime.toMillis(true))/1000/60;
                       mDtStart = vt.toMillis(true);
                       if (!StringUtil.isNullOrEmpty(rDtEnd)) {
                           Time endVt = new Time();
                           try {
                              endVt.parse(rDtEnd);
                              endVt.switchTimezone(mTimezone);
                              mDtEnd = endVt.toMillis(true);
                          } catch (TimeFormatException t) {
                          } catch (Exception e) {
                          }
                       }
                   }
                   mRemMinutes = String.valueOf(minute);

                   if (!StringUtil.isNullOrEmpty(mRemMinutes)) {
                       mReminders.add(mRemMinutes);
                   }
               }
               // Called last so that setRRule can use the final mDtStart to fill a missing month
               // and day.
               setRRule(mRRule);
               Log.d(TAG, "setVCalendar  "+getVCalendar());
           }
       }
   }


   /**
    * super.clone copies every field as a reference, and only the reminder list is then replaced
    * with a new list holding the same strings. The rule and attendee list stay shared, so changing
    * them through one item changes the other.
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

       CalendarItem item = (CalendarItem) o;
       if (this.mReminders != null) {
           item.mReminders = new LinkedList<String>();
           item.mReminders.addAll(this.mReminders);
       }
       return o;
   }

   // Checks whether the line after the given line break starts with a known tag; true when no colon follows.
   protected boolean nextIsTag(String v, int newline) {
       int colon = v.indexOf(':', newline);
       if (colon != -1) {
           // The tag runs from just after the CRLF through the colon: in "A\r\nURL:x" with the
           // CRLF at index 1 it is "URL:", which is in TAGS, so the result is true.
           String tag = v.substring(newline + NL.length(), colon + 1);
           for (int i = 0; i < TAGS.length; i++) {
               if (TAGS[i].equals(tag)) {
                   return true;
               }
           }
           return false;
       }
       return true;
   }


   /**
    * Creates the list if needed and appends, so duplicates are kept.
    */
   public void addReminder(String reminder) {
       if (this.mReminders == null)
           mReminders = new LinkedList<String>();
       this.mReminders.add(reminder);
   }
   
   public String getDuration(){
	    
	    return this.duration;
   }
   
   public void setDuration(String value){
	   this.duration = value;
   }
   
   /**
    * Assumes the attendee list exists, which every constructor ensures.
    */
   public void addAttendee(int relationship, int status, int type, String name, String email) {
       this.mAttendees.add(new RAttendee(relationship, status, type, name, email));
   }
   public LinkedList<RAttendee> getAttendees(){
	   return this.mAttendees;
   }
   
   /**
    * Tree-based reader: ICalendar parses the text, calendar-level x-CALENDAR_ID is read, and then
    * the first VEVENT child fills the fields, attendees and reminders. If parsing fails, the stack
    * trace is printed and only mVCalendar and the cleared reminder list have changed.
    */
   public void setVCalendar(String vcal) {
       if (!StringUtil.isNullOrEmpty(vcal)) {
           int start = vcal.indexOf(VCALENDAR_BEGIN);
           if (start != -1) {
               mVCalendar = vcal;
               if (mReminders == null) {
                   mReminders = new LinkedList<String>();
               }
               else {
                   // Reminders are cleared before parsing, so a parse failure leaves the item with
                   // no reminders.
                   mReminders.clear();
               }
               Log.i(TAG, "setVCalendar()-->> vcal="+vcal);
               ICalendar.Component calendar = null;
               try {
            	   calendar = ICalendar.parseCalendar(vcal);
               } catch (ICalendar.FormatException e) {
        	    e.printStackTrace();  
               }
               if(calendar != null) {
            	   List<ICalendar.Component> calChild = calendar.getComponents();
                   if (calChild != null && !calChild.isEmpty()) {
                       // Read only when the calendar has at least one child component, because
                       // this whole block is skipped otherwise.
                       ICalendar.Property calendarId = calendar.getFirstProperty(XCALENDAR_ID);
                       if (calendarId != null) {
                    	   mCalendarId = calendarId.getValue();
                       }
                       int size = calChild.size();
                       // Only the first VEVENT component is read.
                       for(int i = 0; i < size; i++) {
                    	   ICalendar.Component eventComp = calChild.get(i);
                    	   // Null children and components other than VEVENT are skipped, and the
                    	   // loop breaks after the first VEVENT.
                    	   if (eventComp == null || !(eventComp.getName().equals(VEVENT))) {
                    		   continue;
                    	   }
                    		   
                    	   ICalendar.Property summary = eventComp.getFirstProperty(SUMMARY_5545);
                    	   ICalendar.Property description = eventComp.getFirstProperty(DESCRIPTION_5545);
                       	   ICalendar.Property location = eventComp.getFirstProperty(LOCATION_5545);
                       	   ICalendar.Property status = eventComp.getFirstProperty(STATUS_5545);
                           ICalendar.Property url = eventComp.getFirstProperty(URL_5545);
                       	   ICalendar.Property timezone = eventComp.getFirstProperty(TIMEZONE_5545);
                       	   ICalendar.Property dtstart = eventComp.getFirstProperty(DTSTART_5545);
                       	   ICalendar.Property dtend = eventComp.getFirstProperty(DTEND_5545);
                       	   ICalendar.Property duration = eventComp.getFirstProperty(DURATION_5545);
                       	   ICalendar.Property allday = eventComp.getFirstProperty(XALLDAY);
                       	   ICalendar.Property rrule = eventComp.getFirstProperty(RRULE_5545);
                       	   ICalendar.Property visibility = eventComp.getFirstProperty(XVISIBILITY);
                       	   ICalendar.Property transparency = eventComp.getFirstProperty(XTRANSPARENCY);

                       	   if (summary != null) {
                       		   String title = summary.getValue();
                       		   String charSet;
                               // Without a CHARSET parameter, quoted-printable text is decoded as
                               // UTF-8. Text without ENCODING=QUOTED-PRINTABLE is stored as given.
                               ICalendar.Parameter charset = summary.getFirstParameter(CHARSET);
                               if (charset != null) {
                                   charSet = charset.value;
                               } else {
                                   charSet = "UTF-8";
                               }
                               ICalendar.Parameter encoding = summary.getFirstParameter(ENCODING);
                               if (encoding != null && encoding.value.equals(QUOTED_PRINTABLE)) {
                                   title = Charset.decodeQuotedPrintable(title, charSet);
                               }
                               mTitle = title;
                       	   }
                       	   
                       	   if (description != null) {
                       		   String descriptionValue = description.getValue();
                       		   String charSet;
                               ICalendar.Parameter charset = description.getFirstParameter(CHARSET);
                               if (charset != null) {
                                   charSet = charset.value;
                               } else {
                                   charSet = "UTF-8";
                               }
                               ICalendar.Parameter encoding = description.getFirstParameter(ENCODING);
                               if (encoding != null && encoding.value.equals(QUOTED_PRINTABLE)) {
                                   descriptionValue = Charset.decodeQuotedPrintable(descriptionValue, charSet);
                               }
                               mDescription = descriptionValue;
                       	   }

                       	   if (location != null) {
                       		   String locationValue = location.getValue();
                       		   String charSet;
                               ICalendar.Parameter charset = location.getFirstParameter(CHARSET);
                               if (charset != null) {
                                   charSet = charset.value;
                               } else {
                                   charSet = "UTF-8";
                               }
                               ICalendar.Parameter encoding = location.getFirstParameter(ENCODING);
                               if (encoding != null && encoding.value.equals(QUOTED_PRINTABLE)) {
                                   locationValue = Charset.decodeQuotedPrintable(locationValue, charSet);
                               }
                           	   
                      		   mLocation = locationValue;
                       	   }

                       	   if (status != null) {
                 		       mStatus = status.getValue();
                       	   }

                       	   if (url != null) {
                       		   mHtmlUri = url.getValue();
                       	   }

                       	   // The zone must be set before the times are read, since both switch the
                       	   // parsed Time into it; an event without TIMEZONE returns to the device
                       	   // default.
                       	   if (timezone != null) {
                       		   mTimezone = timezone.getValue();
                       	   }
                       	   else {
                       		   mTimezone = TimeZone.getDefault().getID();
                       	   }
                       	   
                       	   // If parsing fails, the exception is swallowed and mDtStart keeps its
                       	   // earlier value.
                       	   if (dtstart != null) {
                       		   String dtstartValue = dtstart.getValue();
                       		   Time time = new Time();
                               try {
                                   time.parse(dtstartValue);
                                   time.switchTimezone(mTimezone);
                                   mDtStart = time.toMillis(true);
                               }
                               catch (TimeFormatException e) {
                               }
                               catch(Exception e) {
                               }
                               // VALUE=DATE on the start marks the event all-day. A later x-ALLDAY
                               // property can still overwrite this.
                               ICalendar.Parameter value = dtstart.getFirstParameter(VALUE);
                               if (value != null && value.value.equals(DATE)) {
	                   	               mAllDay = "1";
	                   	               Log.i(TAG, "setVCalendar()-->> dtstart--mAllDay="+mAllDay);
                               }
                       		   Log.i(TAG, "setVCalendar()-->> mDtStart="+mDtStart);
                       	   }
                       	   
                       	   
                       	   // As with the start, a parse failure leaves mDtEnd unchanged.
                       	   if (dtend != null) {
                       		   String dtendValue = dtend.getValue();
                       		   Time time = new Time();
                               try {
                                   time.parse(dtendValue);
                                   time.switchTimezone(mTimezone);
                                   mDtEnd = time.toMillis(true);
                               }
                               catch (TimeFormatException e) {
                               }
                               catch(Exception e) {
                               }
                       	   }
                       	   
                       	   if (duration != null) {
                       		   // The local variable named duration hides the field, so the field
                       		   // is reached through this.
                       		   this.duration = duration.getValue();
                       	   }
                       	   
                       	   // Read after DTSTART, so an x-ALLDAY value wins over the VALUE=DATE
                       	   // flag.
                       	   if (allday != null) {
                       		   mAllDay = allday.getValue();
                       	   }
                       	   
                       	   if (rrule != null) {
                       		   mRRule = rrule.getValue();
                       		   // A vCalendar 1.0 rule such as "W1 MO TU #0" has no "=" and is
                       		   // converted to the FREQ=... form.
                       		   if (!StringUtil.isNullOrEmpty(mRRule) && mRRule.indexOf('=') < 0) {
                       			   updateRRuleForCompatible();
                       		   }
                       	   }
                       	   
                       	   if (visibility != null) {
                       		   mVisibility = visibility.getValue();
                       	   }
                       	   
                       	   if (transparency != null) {
                       		   mTransparency = transparency.getValue();
                       	   }
                       	   
                       	   
                       	   // Each ATTENDEE property becomes one RAttendee; missing parameters are
                       	   // passed as null.
                       	   List<ICalendar.Property> attendees = eventComp.getProperties(ATTENDEE);
                       	   if (attendees != null && !attendees.isEmpty()) {
                       		   int attendeeSize = attendees.size();
                       		   Log.i(TAG, "setVCalendar()-->> aattendeeSize="+attendeeSize);
                       		   for (ICalendar.Property attendee : attendees) {
                       			   String relationship = null;
                       			   String state = null;
                       			   String type = null;
                       			   String name = null;
                       			   
                       			   ICalendar.Parameter prole = attendee.getFirstParameter(ATTENDEE_ROLE);
                       			   if (prole != null) {
                       				   relationship = prole.value;
                       			   }
                       			   
                       			   ICalendar.Parameter pstatus = attendee.getFirstParameter(ATTENDEE_STATUS);
                       			   if (pstatus != null) {
                       				   state = pstatus.value;
                       			   }
                       			   
                       			   
                       			   ICalendar.Parameter prsvp = attendee.getFirstParameter(ATTENDEE_RSVP);
                       			   if (prsvp != null) {
                       				   type = prsvp.value;
                       			   }
                       			   
                       			   ICalendar.Parameter pname = attendee.getFirstParameter(ATTENDEE_CN);
                       			   if (pname != null) {
                       				   name = pname.value;
                       			   }
                       			   
                       			   // The property value is the address part of the attendee line.
                       			   String email = attendee.getValue();
                       			   // The "mailto:" prefix is removed in any letter case.
                       			   email = email.replaceFirst("(?i)^" + ATTENDEE_MAIL, "");
                       			   RAttendee rAttendee = new RAttendee();
                       			   rAttendee.setVCalendar(relationship, state, type, name, email);
                       			   mAttendees.add(rAttendee);
                       		   }
                       	   }
                       	   
                       	   
                       	   int eventSize = 0;
                       	   boolean isAlarms = false;
                       	   List<ICalendar.Component> eventChild = eventComp.getComponents();
                       	   if (eventChild != null && !eventChild.isEmpty()) {
                       		   // Set when the event has any child component at all, even one that
                       		   // is not a VALARM, and that alone turns off the DALARM fallback
                       		   // below.
                       		   isAlarms = true;  
                       		   eventSize = eventChild.size();
                       		   for(int j = 0; j < eventSize; j++) {
                       			   ICalendar.Component alarm = eventChild.get(j);
                       			   if (alarm != null && alarm.getName().equals(VALARM)) {
                       				   // Every TRIGGER of every VALARM is added as a reminder, as
                       				   // its raw value.
                       				   List<ICalendar.Property> triggers = alarm.getProperties(TRIGGER_5545);
                       				   if (triggers != null && !triggers.isEmpty()) {
                       		           for (ICalendar.Property trigger : triggers) {
                       		        	  mRemMinutes = trigger.getValue();
                       		              if (!StringUtil.isNullOrEmpty(mRemMinutes)) {
                       		                  mReminders.add(mRemMinutes);
                       		              }
                       		           }
                       				   }
                       			   }
                       		   }
                       	   }
                       	   
                       	   // Without VALARM components, reminders come from vCalendar 1.0 DALARM properties.
                       	   if (isAlarms == false) {
                       		   List<ICalendar.Property> dalarms = eventComp.getProperties(DALARM);
                       		   Log.i(TAG, "setVCalendar()-->> dalarms="+dalarms);
                       		   if (dalarms != null && !dalarms.isEmpty()) {
                       			   
                       			   for(ICalendar.Property dalarm : dalarms) {
                       				   if (dalarm != null) {
                       					   Log.i(TAG, "setVCalendar()-->> dalarm="+dalarm.getValue());
                       					   String dtAlarm = dalarm.getValue();
                       					   Time vtime = new Time();
                       					   // An alarm time that does not parse gives no reminder.
                       					   try {
                       						   vtime.parse(dtAlarm);
                       						   vtime.switchTimezone(mTimezone);
                       					   } catch (TimeFormatException t) {
                       						   continue;
                       					   } catch (Exception e) {
                       						   continue;
                       					   }
                       					   Log.i(TAG, "setVCalendar()-->> dalarm="+vtime);
                       					   // The reminder is the start minus the alarm in whole
                       					   // minutes: a start at 10:00 and an alarm at 09:45 give
                       					   // 900000 ms, that is 15.
                       					   long minute = (mDtStart - vtime.toMillis(true)) / 60 / 1000;
                       					   mRemMinutes = String.valueOf(minute);
                       					   Log.i(TAG, "setVCalendar()-->> mRemMinutes="+mRemMinutes);
                       					   if (!StringUtil.isNullOrEmpty(mRemMinutes)) {
                       		                  mReminders.add(mRemMinutes);
                       		              }
                       				   }
                       			   }
                       		   } 
                       	   }
                       	   // Only the first VEVENT is read; later events in the same text are
                       	   // ignored.
                       	   break;
                       }
                       // Runs after the event is read so the rule can take its missing month and
                       // day from mDtStart. It runs even when no VEVENT was found, then with
                       // whatever mRRule held before.
                       setRRule(mRRule);
                   }
               }
           }
       }
   }



   // Converts a vCalendar 1.0 recurrence rule (e.g. "W1 MO TU #0") into the FREQ=...;BYDAY=... form.
   private void updateRRuleForCompatible() {
       // The caller checks that mRRule is not empty, so the first character always exists; it
       // picks the frequency.
       char repeat = mRRule.charAt(0);
       String freq = null;
       String byWhat = null;
       boolean byDay = true;
       String[] ruleArray = mRRule.split(" ");
       // A last token "#n" (n repeats, "#0" for ever) or a date such as "20241231T000000Z" is the
       // end condition and is left out of BYDAY and BYMONTHDAY.
       int len = ruleArray.length;
       // A single-token rule such as "D1" keeps all its tokens, since the end check needs len > 1.
       String end = ruleArray[len - 1];
       if (len > 1 && (end.startsWith("#") || (end.length() >= 8 && Character.isDigit(end.charAt(0))))) {
           len--;
       } else {
           end = null;
       }
       // Only D, W, M and Y are known; any other first letter leaves freq null and mRRule as read.
       // Daily and yearly rules ignore the tokens after the first: "YM1 6 #0" gives
       // FREQ=YEARLY;WKST=SU;INTERVAL=1.
       switch(repeat) {
       case 'D':
           freq = DAILY;
           break;

       case 'W':
           freq = WEEKLY;
           // "W1 MO TU #0" gives BYDAY=MO,TU.
           for(int i = 1; i < len; i++) {
               byWhat = (byWhat == null ? "" : byWhat + ",") + ruleArray[i];
           }
           break;

       case 'M':
           freq = MONTHLY;
           // "MP" rules are by weekday, each weekday after its position: "MP1 1+ MO #0" gives
           // BYDAY=1MO, and "1-" counts from the end, giving -1. "MD" rules are by day of month:
           // "MD1 15 #0" gives BYMONTHDAY=15, and "MD1 #0" keeps the start's day.
           byDay = mRRule.startsWith("MP");
           String position = "";
           for(int i = 1; i < len; i++) {
               String token = ruleArray[i].replaceAll("^(\\d+)\\+$", "$1").replaceAll("^(\\d+)-$", "-$1");
               if (byDay && !Character.isLetter(token.charAt(0))) {
                   position = token;
               } else {
                   byWhat = (byWhat == null ? "" : byWhat + ",") + position + token;
               }
           }
           break;
       case 'Y':
           freq = YEARLY;
           break;
       }

       if (freq != null) {
           // The interval follows the frequency letters, such as the "2" in "W2". The result is
           // FREQ=...;WKST=SU plus the interval, an optional BYDAY or BYMONTHDAY and the end.
           String rule = BASE_RULE.replace("?", freq);
           // All non-digits are removed, so "MP1" gives "1" and "W" alone gives no interval part.
           String interval = ruleArray[0].replaceAll("\\D", "");
           if (interval.length() > 0) {
               rule += ";"+INTERVAL+"="+interval;
           }
           if (byWhat != null) {
               if (byDay) {
                   rule += ";"+BYDAY+"="+byWhat;
               } else {
                   rule += ";"+BYMONTHDAY+"="+byWhat;
               }
           }
           // "#0" means no end and adds nothing. "#n" adds COUNT=n, and a date token is added as
           // UNTIL unchanged: "W2 MO TU #5" ends as
           // FREQ=WEEKLY;WKST=SU;INTERVAL=2;BYDAY=MO,TU;COUNT=5.
           if (end != null && !end.equals("#0")) {
               rule += end.startsWith("#") ? ";"+COUNT+"="+end.substring(1) : ";"+UNTIL+"="+end;
           }
           // The converted rule replaces mRRule, which the caller later hands to setRRule for
           // parsing.
           mRRule = rule;
           Log.i(TAG, "setVCalendar()-->> mRRule="+mRRule);
       }
   }

}
