/*
 * Converts between epoch milliseconds, java.util.Date and text for the vCalendar code. It uses
 * both SimpleDateFormat patterns and fixed-position "yyyyMMddTHHmmss" strings that are read and
 * written through Calendar. Each formatting method builds its own SimpleDateFormat, so output
 * follows the JVM's default time zone and locale unless a zone is named. getGMT turns an instant
 * into wall-clock text in a zone and back again. getAlldayTime chains both directions to carry a
 * clock reading from one zone to another, and getUTC does the same for date-only values pinned to
 * a fixed zone.
 */
package com.lenovo.BackupRestore.zip.vcalendar;

import com.lenovo.BackupRestore.json.calendar.StringUtil;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateTime {
	
    public static final long DT_MIN = 946656000000L; //2000-1-1 (UTC+8)
    public static final String FMT_0 = "yyyy-MM-dd-HH-mm-ss";
	public static final String FMT_1 = "yyyyMMdd'T'HHmmss'Z'";
	public static final String FMT_2 = "yyyyMMdd";
	public static final String FMT_3 = "yyyy-MM-dd";
	public static final String FMT_4 = "yyyy-MM-dd HH:mm:ss";

	public static String dtToString(Date dt,String fmt){
		SimpleDateFormat sdf = new SimpleDateFormat(fmt);
		return sdf.format(dt);
	}
	
	public static String dtToString(long dt,String fmt){
		SimpleDateFormat sdf = new SimpleDateFormat(fmt);
		return sdf.format(new Date(dt));
	}
	
	/**
	 * Returns 0 when the text does not parse, after printing the stack trace, so 0 doubles as the
	 * failure value.
	 */
	public static long dtToLong(String date,String fmt){
		SimpleDateFormat sdf = new SimpleDateFormat(fmt);
		Date dt;
		long time = 0;
		try {
			dt = sdf.parse(date);
			time = dt.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return time;
	}
	
	/**
	 * Unlike dtToLong, this lets ParseException reach the caller.
	 */
	public static Date stringToDt(String date,String fmt) throws ParseException{
	    SimpleDateFormat sdf = new SimpleDateFormat(fmt);
	    return sdf.parse(date);
	}

	public static String getYear(long dt){
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
	    return sdf.format(new Date(dt));
	}
	
	public static String getYear(Date dt){
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
	    return sdf.format(dt);
	}

	/**
	 * Pattern "M" has no zero padding, so the third month gives "3", not "03"; getDay's "d"
	 * pattern works the same way.
	 */
	public static String getMonth(long dt){
	    SimpleDateFormat sdf = new SimpleDateFormat("M");
	    return sdf.format(new Date(dt));
	}
	
	public static String getMonth(Date dt){
	    SimpleDateFormat sdf = new SimpleDateFormat("M");
	    return sdf.format(dt);
	}
	
    public static String getDay(long dt){
        SimpleDateFormat sdf = new SimpleDateFormat("d");
        return sdf.format(new Date(dt));
    }
    
    public static String getDay(Date dt){
        SimpleDateFormat sdf = new SimpleDateFormat("d");
        return sdf.format(dt);
    }

    /**
     * Returns srcTime unchanged; both zone names are ignored.
     */
    public static long getTime(long srcTime,String srcTzName,String dstTzName){
        return srcTime;
    }
    
    /**
     * Writes srcTime as wall-clock fields in srcTzName, then reads the same fields back as
     * wall-clock time in the default zone. The clock reading is kept and the instant moves by the
     * difference between the two offsets: a source zone at +8 and a default zone at +0 make the
     * result 8 hours later.
     */
    public static long getAlldayTime(long srcTime,String srcTzName){
        String gmt = getGMT(srcTime,srcTzName);
        long localTime = getGMT(gmt,TimeZone.getDefault().getID());
        return localTime;
    }
	
    /**
     * Reads fixed positions: 0-3 year, 4-5 month, 6-7 day, 9-10 hour, 11-12 minute and 13-14
     * second. Index 8 (the 'T') and anything from 15 on are skipped, so a string shorter than 15
     * characters throws.
     */
    public static long getGMT(String date, String timezone) {
        int year = Integer.valueOf(date.substring(0, 4));
        int month = Integer.valueOf(date.substring(4, 6));
        int day = Integer.valueOf(date.substring(6, 8));

        int hour = Integer.valueOf(date.substring(9, 11));
        int minute = Integer.valueOf(date.substring(11, 13));
        int second = Integer.valueOf(date.substring(13, 15));
        TimeZone tz = TimeZone.getTimeZone(timezone);
        Calendar gc = GregorianCalendar.getInstance(tz);
        // Calendar months are zero-based, hence month - 1.
        gc.set(year, month - 1, day, hour, minute, second);
        
        // set() leaves the milliseconds of the current time in place, so dividing and multiplying
        // by 1000 drops them and the result lands on a whole second.
        return (gc.getTimeInMillis() / 1000) * 1000;
    }
	
    public static String getGMT(long date, String timezone) {
        TimeZone tz = null;
        // A null or empty name falls back to the default zone; a name TimeZone does not know gives
        // GMT.
        if (StringUtil.isNullOrEmpty(timezone)) {
            tz = TimeZone.getDefault();
        } else {
            tz = TimeZone.getTimeZone(timezone);
        }
        Calendar gc = GregorianCalendar.getInstance(tz);
        gc.setTimeInMillis(date);
        // The trailing 'Z' is appended whatever zone the fields were taken in.
        return String.format("%04d", gc.get(Calendar.YEAR))
                + String.format("%02d", gc.get(Calendar.MONTH) + 1)
                + String.format("%02dT", gc.get(Calendar.DAY_OF_MONTH))
                + String.format("%02d", gc.get(Calendar.HOUR_OF_DAY))
                + String.format("%02d", gc.get(Calendar.MINUTE))
                + String.format("%02dZ", gc.get(Calendar.SECOND)) ;
    }

    public static long getUTC(String date) {
        int year = Integer.valueOf(date.substring(0, 4));
        int month = Integer.valueOf(date.substring(4, 6));
        int day = Integer.valueOf(date.substring(6, 8));
        TimeZone tz = TimeZone.getTimeZone("Asia/Hong_Kong");
        Calendar gc = GregorianCalendar.getInstance(tz);
        // 08:00 in Asia/Hong_Kong, at its +8 offset, is midnight UTC of the same day, and only the
        // first 8 characters are read.
        gc.set(year, month - 1, day, 8, 0, 0);
        return (gc.getTimeInMillis() / 1000) * 1000;
    }
    
    public static String getUTC(long date) {
        TimeZone tz = TimeZone.getTimeZone("Asia/Hong_Kong");
        Calendar gc = GregorianCalendar.getInstance(tz);
        gc.setTimeInMillis(date);
        // Only the date fields come from the instant; hour, minute and second are always written
        // as 00, giving "yyyyMMddT000000Z".
        return String.format("%04d", gc.get(Calendar.YEAR))
                + String.format("%02d", gc.get(Calendar.MONTH) + 1)
                + String.format("%02dT", gc.get(Calendar.DAY_OF_MONTH))
                + String.format("%02d", 0) + String.format("%02d", 0)
                + String.format("%02dZ", 0);

    }

}
