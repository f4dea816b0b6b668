/*
 * Holds the parts of a recurrence rule as raw text and converts them to and from an RRULE string
 * of "KEY=value" parts joined by ';'. parse splits the string, drops rules with no or unknown
 * FREQ, and for MONTHLY splits a position such as "-1" off the BYDAY weekdays into Instance.
 * toString rebuilds the string from the parts that fit the frequency and always ends it with
 * WKST=MO. Exception dates travel separately as an "EXCEPTION:" string handled by RException.
 */
package com.lenovo.BackupRestore.json.calendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class RRule {

	public final static String DAILY = "DAILY";
	public final static String WEEKLY = "WEEKLY";
	public final static String MONTHLY = "MONTHLY";
	public final static String YEARLY = "YEARLY";
	
	private static final String SPLIT =";";
	public final static String EXCEPTION = "EXCEPTION:";
	private static final String FREQ = "FREQ=";
	private static final String ENDDATE = "UNTIL=";
	private static final String INTERVAL="INTERVAL=";
	private static final String BYDAY="BYDAY=";
	private static final String BYMONTHDAY="BYMONTHDAY=";
	private static final String BYSETPOS="BYSETPOS=";
	private static final String BYMONTH="BYMONTH=";
	private static final String COUNT="COUNT=";
	private static final String WKST="WKST=MO";

	private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
	// UNTIL may also be a date alone, e.g. "20241231".
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");
	static {
		// UNTIL is in UTC, as its trailing "Z" says.
		FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
		DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	/**
	 * The parts stay as unparsed text; Instance holds BYSETPOS or the position taken from a
	 * monthly BYDAY.
	 */
	private String freq;
	private String Interval;
	private String DayOfWeekMask;
	private String DayOfMonth;
	private String Instance;
	private String MonthOfYear;
	private String Count;
	private Date endDate;
	private RException exception;
	
	public String getFreq() {
		return freq;
	}
	public String getInterval() {
		return Interval;
	}
	public String getDayOfWeekMask() {
		return DayOfWeekMask;
	}
	public String getDayOfMonth() {
		return DayOfMonth;
	}
	public String getInstance() {
		return Instance;
	}
	public String getMonthOfYear() {
		return MonthOfYear;
	}
	public void setFreq(String freq) {
		this.freq = freq;
	}
	public void setInterval(String interval) {
		Interval = interval;
	}
	public void setDayOfWeekMask(String dayOfWeekMask) {
		DayOfWeekMask = dayOfWeekMask;
	}
	public void setDayOfMonth(String dayOfMonth) {
		DayOfMonth = dayOfMonth;
	}
	public void setInstance(String instance) {
		Instance = instance;
	}
	public void setMonthOfYear(String monthOfYear) {
		MonthOfYear = monthOfYear;
	}
	
	/**
	 * endDate and exception are not reset here.
	 */
	public void clear(){
		freq=null;
		Interval=null;
		DayOfWeekMask=null;
		DayOfMonth=null;
		Instance=null;
		MonthOfYear=null;
		Count=null;
	}
	
	/**
	 * Fields are not cleared first, so values from an earlier call stay unless overwritten. Each
	 * part goes to the first key it contains, the key text is removed, and unknown parts such as
	 * WKST are ignored.
	 */
	public void parse(String rStr)
	{
		if(!StringUtil.isNullOrEmpty(rStr))
		{
			String[] strs = rStr.split(SPLIT);
			for(int i=0; i < strs.length; i++)
			{
				if(strs[i].contains(FREQ)){
					freq = strs[i].replace(FREQ, "");
				}else if(strs[i].contains(INTERVAL)){
					Interval = strs[i].replace(INTERVAL, "");
				}else if(strs[i].contains(BYDAY)){
					DayOfWeekMask = strs[i].replace(BYDAY, "");
				}else if(strs[i].contains(BYMONTHDAY)){
					DayOfMonth = strs[i].replace(BYMONTHDAY, "");
				}else if(strs[i].contains(BYSETPOS)){
					Instance = strs[i].replace(BYSETPOS, "");
				}else if(strs[i].contains(BYMONTH)){
					MonthOfYear = strs[i].replace(BYMONTH, "");
				}else if(strs[i].contains(ENDDATE)){
					// The date is the text after the key's length, so the part must start with
					// "UNTIL=".
					endDate = parseDate(strs[i].substring(ENDDATE.length()));
				}else if(strs[i].contains(COUNT)){
					Count = strs[i].replace(COUNT, "");
				}
			}
			
			// Without a frequency the rule is treated as empty and every part is cleared. A
			// missing INTERVAL defaults to "1".
			if(StringUtil.isNullOrEmpty(freq)){
				clear();
			}else{
				if(StringUtil.isNullOrEmpty(Interval)){
					Interval="1";
				}
					
				// DAILY and WEEKLY keep their parts as parsed.
				if(freq.equals(DAILY)||freq.equals(WEEKLY)){
				}
				else if(freq.equals(MONTHLY)){
					// split a leading position (e.g. "2" or "-1") off the weekday mask
					if(!StringUtil.isNullOrEmpty(DayOfWeekMask))
					{
						// The position is the text before the first weekday letter, e.g. "-1SU"
						// gives Instance "-1" and mask "SU", "2MO" gives "2" and "MO". A mask
						// without one, e.g. "MO" with BYSETPOS=2, keeps the BYSETPOS position.
						String position = DayOfWeekMask.split("[A-Z]", 2)[0];
						if(position.length()>0){
							Instance = position;
							DayOfWeekMask = DayOfWeekMask.substring(position.length());
						}
					}
				}
				else if(freq.equals(YEARLY)){
				}
				else{
					// Any other frequency is treated as no rule.
					clear();
				}
			}
		}
	}
	
	@Override
	public String toString(){
		String s = null;
		if(freq!=null)
		{
			StringBuffer rStr = new StringBuffer();
			rStr.append(FREQ).append(freq).append(SPLIT);
			if(!"1".equals(Interval))
			{
				rStr.append(INTERVAL).append(Interval).append(SPLIT);
			}
			
			if(freq.equals(DAILY))
			{
				if(!StringUtil.isNullOrEmpty(DayOfWeekMask))
					rStr.append(BYDAY).append(DayOfWeekMask).append(SPLIT);
			}
			else if(freq.equals(WEEKLY))
			{
				if(!StringUtil.isNullOrEmpty(DayOfWeekMask))
					rStr.append(BYDAY).append(DayOfWeekMask).append(SPLIT);
			}
			else if(freq.equals(MONTHLY))
			{
				if(!StringUtil.isNullOrEmpty(Instance))
				{
					// Rejoins position and weekdays into one BYDAY value, undoing the split done
					// in parse.
					rStr.append(BYDAY).append(Instance).append(DayOfWeekMask).append(SPLIT);
				}
				else
				{
					rStr.append(BYMONTHDAY).append(DayOfMonth).append(SPLIT);
				}
			}
			else if(freq.equals(YEARLY))
			{
				// Each yearly form is written only when all of its parts are set.
				if(!StringUtil.isNullOrEmpty(DayOfMonth) && !StringUtil.isNullOrEmpty(MonthOfYear)){
					rStr.append(BYMONTHDAY).append(DayOfMonth).append(SPLIT);
					rStr.append(BYMONTH).append(MonthOfYear).append(SPLIT);
				}
				if(!StringUtil.isNullOrEmpty(DayOfWeekMask) && !StringUtil.isNullOrEmpty(MonthOfYear) && !StringUtil.isNullOrEmpty(Instance)){
					rStr.append(BYDAY).append(DayOfWeekMask).append(SPLIT);
					rStr.append(BYMONTH).append(MonthOfYear).append(SPLIT);
					rStr.append(BYSETPOS).append(Instance).append(SPLIT);
				}
			}
			else
			{
				return s;
			}
		
			if( endDate != null )
			{
				// UNTIL is always written as a full UTC timestamp, even when it was parsed from a
				// date alone.
				rStr.append(ENDDATE).append(formatDateString(endDate)).append(SPLIT);
			}
			if(!StringUtil.isNullOrEmpty(Count))
			{
				rStr.append(COUNT).append(Count).append(SPLIT);
			}
			rStr.append(WKST);
			s = rStr.toString();		
		}
		return s;
	}
	/**
	 * exceptionString must not be null. The prefix is assumed to start the string, and a string
	 * without it leaves the current exception unchanged.
	 */
	public void parseException(String exceptionString) {
		if(exceptionString.contains(EXCEPTION)){
			exception = new RException();
			exception.parse(exceptionString.substring(EXCEPTION.length()));
		}
	
	}
	/**
	 * Gives "" when there is no exception, else "EXCEPTION:" followed by the dates.
	 */
	public String getExceptionString(){
		StringBuffer str = new StringBuffer();
		if(exception!=null)
		{
			str.append(EXCEPTION);
			exception.toString(str);
		}
		return str.toString();
	}
	private String formatDateString(Date date){
		return FORMAT.format(date);
	}
	/**
	 * An 8-character string is read as a date alone and anything else as a full timestamp. On
	 * failure it prints a stack trace and returns null.
	 */
	private Date parseDate(String dateString){
		Date date = null;
		try {
			date=(dateString.length()==8 ? DATE_FORMAT : FORMAT).parse(dateString);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}
	public Date getEndDate() {
		return endDate;
	}
	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
	public RException getException() {
		return exception;
	}
	public void setException(RException exception) {
		this.exception = exception;
	}

}
