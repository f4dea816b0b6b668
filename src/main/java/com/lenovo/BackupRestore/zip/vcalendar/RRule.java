/*
 * Parses and writes the RRULE text of a recurring event. parse splits the rule on ';', picks each
 * part by the key it contains, then normalizes it. A missing or unknown FREQ clears the fields, a
 * missing INTERVAL becomes "1", and a MONTHLY BYDAY with a leading position is split into Instance
 * and DayOfWeekMask. toString rebuilds the text from the same fields, choosing the BY parts by
 * frequency. Exception dates travel separately as "EXCEPTION:" text handled by RException.
 */
package com.lenovo.BackupRestore.zip.vcalendar;

import com.lenovo.BackupRestore.json.calendar.StringUtil;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class RRule {
    public static final String WEEKLY = "WEEKLY";
    public static final String DAILY = "DAILY";
    public static final String MONTHLY = "MONTHLY";
    public static final String YEARLY = "YEARLY";
    public static final String EXCEPTION = "EXCEPTION:";
	/**
	 * Both formats are static, shared by every instance, and set to UTC once by the static block.
	 */
	private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");
	static {
		// The trailing 'Z' marks UTC, and a date-only UNTIL is read as that day in UTC.
		FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
		DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	private final static String SPLIT = ";";
	private final static String FREQ = "FREQ=";
	private final static String INTERVAL = "INTERVAL=";
	private final static String WKST = "WKST=MO";
	private final static String ENDDATE = "UNTIL=";
	private final static String BYDAY = "BYDAY=";
	private final static String BYMONTHDAY = "BYMONTHDAY=";
    private final static String BYSETPOS = "BYSETPOS=";
	private final static String BYMONTH = "BYMONTH=";
	private final static String COUNT = "COUNT=";
	
	private String freq; //Event frequency (weekly, monthly, etc)
	private String Interval;
	private String Count;
	private RException exception;
	
	private String DayOfWeekMask;
	private String DayOfMonth;
	private String Instance;
	private String MonthOfYear;
	
	private Date endDate;
	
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
        this.Interval = interval;
    }

    public void setDayOfWeekMask(String dayOfWeekMask) {
        this.DayOfWeekMask = dayOfWeekMask;
    }

    public void setDayOfMonth(String dayOfMonth) {
        this.DayOfMonth = dayOfMonth;
    }

    public void setInstance(String instance) {
        this.Instance = instance;
    }

    public void setMonthOfYear(String monthOfYear) {
        this.MonthOfYear = monthOfYear;
    }

	
    /**
     * endDate and exception are not reset here, so they outlive a cleared rule.
     */
    public void clear() {
		freq = null;
		Interval = null;
		DayOfWeekMask = null;
		DayOfMonth = null;
		Instance = null;
		MonthOfYear = null;
		Count = null;
	}
    
    /**
     * Fields are not cleared first, so a part absent from this rule keeps any value set before.
     * Parts that match no key, such as WKST, are ignored.
     */
    public void parse(String rrule){
    	if(!StringUtil.isNullOrEmpty(rrule)){
            String [] rrules = rrule.split(SPLIT);
            for(int i = 0 ; i < rrules.length ; i++){
                // replace removes the key wherever it appears and the rest of the part becomes the
                // value, so "INTERVAL=2" stores "2".
                if(rrules[i].contains(FREQ)){
                    freq = rrules[i].replace(FREQ, "");
                } else if (rrules[i].contains(INTERVAL)){
                    Interval = rrules[i].replace(INTERVAL, ""); 
                } else if (rrules[i].contains(BYDAY)){
                    DayOfWeekMask = rrules[i].replace(BYDAY, ""); 
                } else if (rrules[i].contains(BYMONTHDAY)){
                    DayOfMonth = rrules[i].replace(BYMONTHDAY, ""); 
                } else if (rrules[i].contains(BYSETPOS)){
                    Instance = rrules[i].replace(BYSETPOS, ""); 
                } else if (rrules[i].contains(BYMONTH)){
                    MonthOfYear = rrules[i].replace(BYMONTH, ""); 
                } else if (rrules[i].contains(COUNT)){
                    Count = rrules[i].replace(COUNT, ""); 
                } else if (rrules[i].contains(ENDDATE)){
                    // UNTIL= must start the part, because the value is cut at a fixed offset. A
                    // date that fails to parse leaves endDate null.
                    endDate = parseDate(rrules[i].substring(ENDDATE.length()));
                }
            }

            /**
             * 1. If freq is missing, the rule is dropped
             * 2. If interval is missing, it defaults to 1; for MONTHLY a
             *    leading position of BYDAY is moved into Instance
             * 3. An unknown freq drops the rule
             */
            if(StringUtil.isNullOrEmpty(freq)){
                clear();
            } else {
                if(StringUtil.isNullOrEmpty(Interval))
                    Interval = "1";
                // DAILY and WEEKLY keep the fields exactly as parsed.
                if(freq.equals(RRule.DAILY)
                        || freq.equals(RRule.WEEKLY)){

                } else if(freq.equals(RRule.MONTHLY)){
					if(!StringUtil.isNullOrEmpty(DayOfWeekMask) && !Character.isLetter(DayOfWeekMask.charAt(0))){
						// Example: "2MO" gives Instance "2" and mask "MO", and "-1FR" gives
						// Instance "-1" and mask "FR". A mask such as "MO" keeps the position
						// given by BYSETPOS. replace() removes every occurrence of Instance from
						// the mask.
						if(DayOfWeekMask.length()>3)
							Instance=DayOfWeekMask.substring(0,2);
						else
							Instance=DayOfWeekMask.substring(0, 1);
						DayOfWeekMask=DayOfWeekMask.replace(Instance, "");
					}
                } else if(freq.equals(RRule.YEARLY)){
                } else {
                    clear();
                }
            }
    	}
    }
    /**
     * Builds the rule in this format, e.g.
     * FREQ=WEEKLY;BYDAY=SU;WKST=MO
     */
    @Override
    public String toString(){
        // Output order is FREQ, INTERVAL, BY* parts, COUNT or UNTIL, then WKST last with no
        // trailing ';'.
        // For example, "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO;WKST=MO".
        String rrule = null;
        if(freq!=null){
            StringBuffer sb = new StringBuffer();
            sb.append(FREQ).append(freq).append(SPLIT);
            // parse sets Interval to "1" when it is absent, so a parsed rule with the default
            // interval writes no INTERVAL part.
            if(!"1".equals(Interval))
            	sb.append(INTERVAL).append(Interval).append(SPLIT);
            if(freq.equals(WEEKLY)){
            	if(!StringUtil.isNullOrEmpty(DayOfWeekMask))
            		sb.append(BYDAY).append(DayOfWeekMask).append(SPLIT);
            }else if(freq.equals(DAILY)){ 
            	if(!StringUtil.isNullOrEmpty(DayOfWeekMask))
            		sb.append(BYDAY).append(DayOfWeekMask).append(SPLIT);
            }else if(freq.equals(MONTHLY)){
            	// Reverses the split made in parse: Instance "2" and mask "MO" give "BYDAY=2MO".
            	// Without an Instance, BYMONTHDAY is written instead.
            	if(!StringUtil.isNullOrEmpty(Instance))
            		sb.append(BYDAY).append(Instance).append(DayOfWeekMask).append(SPLIT);
            	else{
            		sb.append(BYMONTHDAY).append(DayOfMonth).append(SPLIT);
            	}
            }else if(freq.equals(YEARLY)){
        		// The two YEARLY forms are checked independently, so both can be written, each
        		// with its own BYMONTH.
        		if(!StringUtil.isNullOrEmpty(DayOfMonth)&&!StringUtil.isNullOrEmpty(MonthOfYear)){
        			sb.append(BYMONTHDAY).append(DayOfMonth).append(SPLIT);
        			sb.append(BYMONTH).append(MonthOfYear).append(SPLIT);
        		}
        		// Here the position goes into BYSETPOS, not into BYDAY as it does for MONTHLY.
        		if(!StringUtil.isNullOrEmpty(DayOfWeekMask)&&!StringUtil.isNullOrEmpty(MonthOfYear)&&!StringUtil.isNullOrEmpty(Instance)){
        			sb.append(BYDAY).append(DayOfWeekMask).append(SPLIT);
                    sb.append(BYMONTH).append(MonthOfYear).append(SPLIT);
                    sb.append(BYSETPOS).append(Instance).append(SPLIT);
        		}
            }else{
                // An unknown frequency gives null, the same result as no frequency.
                return rrule;
            }
            
            // UNTIL takes precedence over COUNT when both are set, so only one end condition is
            // written.
            if(endDate!=null)
            	sb.append(ENDDATE).append(formatDateString(endDate)).append(SPLIT);
            else if(Count!=null)
            	sb.append(COUNT).append(Count).append(SPLIT);
            sb.append(WKST);
            
            rrule = sb.toString();
        }
        return rrule;
    }
    
    /**
     * The marker must open str, because the dates are read from a fixed offset. Text without the
     * marker leaves any earlier exception in place.
     */
    public void parseException(String str){
        if(str.contains(EXCEPTION)){
            exception = new RException();
            exception.parse(str.substring(EXCEPTION.length()));
        }
    }
    
    /**
     * Gives an empty string when no exception is set.
     */
    public String getExceptionString(){
        StringBuffer buffer = new StringBuffer();
        if(exception!=null){
            buffer.append(EXCEPTION);
            exception.toString(buffer);
        }
        return buffer.toString();
    }
    
    private String formatDateString(Date d) {
		return FORMAT.format(d);
	}
	
	/**
	 * Eight characters are read as a date only; anything else needs the full UTC pattern. Returns
	 * null when neither pattern parses.
	 */
	private Date parseDate(String str){
		Date date = null;
		try {
			date = (str.length() == 8 ? DATE_FORMAT : FORMAT).parse(str);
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
