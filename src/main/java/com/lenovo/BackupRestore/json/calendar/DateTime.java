/*
 * Date helpers: formatting and parsing with SimpleDateFormat in the default zone, plus conversions
 * between epoch milliseconds and compact "yyyyMMddTHHmmssZ" strings. getGMT turns times into a
 * chosen zone's wall clock, or a wall-clock string into a time in that zone. getUTC pins a date to
 * 00:00 UTC through Asia/Hong_Kong at 08:00. CalendarManager chains the two to move all-day events
 * between UTC midnights and local midnights.
 */
package com.lenovo.BackupRestore.json.calendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateTime {
	public static final String FMT_0 = "yyyy-MM-dd-HH-mm-ss";
	/**
	 * Same layout that getGMT(long) and getUTC(long) build by hand.
	 */
	public static final String FMT_1 = "yyyyMMdd'T'HHmmss'Z'";
	// "20140401"
	public static final String FMT_2 = "yyyyMMdd";
	// "2014-04-02"
	public static final String FMT_3 = "yyyy-MM-dd";
	// "2014-12-27 22:20:00"
	public static final String FMT_4 = "yyyy-MM-dd HH:mm:ss";
	//1970.1.1~2000.1.1的毫秒数,是一个最小的边界值，用于过滤动态转换的时间
	public static final long DT_MIN = 946656000000L;
	
	public static String dtToString(Date dt, String fmt) {
		SimpleDateFormat sdf = new SimpleDateFormat(fmt);
		return sdf.format(dt);
	}
	
	public static String dtToString(long dt, String fmt) {
		SimpleDateFormat sdf = new SimpleDateFormat(fmt);
		return sdf.format(new Date(dt));
	}
	
	/**
	 * Returns 0 instead of throwing when the text does not match fmt.
	 */
	public static long dtToLong(String date, String fmt) {
		SimpleDateFormat sdf = new SimpleDateFormat(fmt);
		long ret = 0;
		try {
			Date dt = sdf.parse(date);
			ret = dt.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public static Date stringToDt(String date, String fmt) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat(fmt);
		return sdf.parse(date);
	}
	
	public static String getYear(long dt) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
		return sdf.format(new Date(dt));
	}
	
	public static String getYear(Date dt) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
		return sdf.format(dt);
	}
	
	public static String getMonth(long dt) {
		SimpleDateFormat sdf = new SimpleDateFormat("M");
		return sdf.format(new Date(dt));
	}
	
	public static String getMonth(Date dt) {
		SimpleDateFormat sdf = new SimpleDateFormat("M");
		return sdf.format(dt);
	}
	
	public static String getDay(long dt) {
		SimpleDateFormat sdf = new SimpleDateFormat("d");
		return sdf.format(new Date(dt));
	}
	
	public static String getDay(Date dt) {
		SimpleDateFormat sdf = new SimpleDateFormat("d");
		return sdf.format(dt);
	}
	
	/**
	 * Returns srcTime as is; neither zone name is read.
	 */
	public static long getTime(long srcTime, String srcTzName, String dstTzName) {
		return srcTime;
	}
	
	/**
	 * Keeps the wall-clock time and moves it to the default zone: 10:00 in srcTzName becomes 10:00
	 * in the device zone.
	 */
	public static long getAlldayTime(long srcTime, String srcTzName) {
		return DateTime.getGMT(DateTime.getGMT(srcTime, srcTzName), TimeZone.getDefault().getID());
	}
	
	/*此方法适用于 DateFormat = "yyyyMMdd'T'HHmmss"*/
	public static long getGMT(String date, String timezone) {
		// Position 8 (the 'T') is skipped, so the input needs at least 15 characters or substring
		// throws.
		int year = Integer.valueOf(date.substring(0, 4));
		int month = Integer.valueOf(date.substring(4, 6));
		int day = Integer.valueOf(date.substring(6, 8));
		
		int hour = Integer.valueOf(date.substring(9, 11));
		int minute = Integer.valueOf(date.substring(11, 13));
		int second = Integer.valueOf(date.substring(13, 15));

		TimeZone tz = TimeZone.getTimeZone(timezone);
		Calendar gc = GregorianCalendar.getInstance(tz);
		gc.set(year, (month-1), day, hour, minute, second);
		// getInstance starts from the current time, and set() leaves its milliseconds in place, so
		// they are cut off here.
		return gc.getTimeInMillis()/1000*1000;
	}
	
	/*将时间转换为指定时区的时间字符串，时区为空时使用默认时区*/
	public static String getGMT(long date, String timezone) {
		TimeZone tz = null;
		// A null or empty zone name falls back to the device default.
		if (StringUtil.isNullOrEmpty(timezone)) {
			tz = TimeZone.getDefault();
		}else {
			tz = TimeZone.getTimeZone(timezone);
		}
		Calendar gc = GregorianCalendar.getInstance(tz);
		gc.setTimeInMillis(date);
		// Gives e.g. "20141227T222000Z"; the trailing Z is literal, even when the zone is not UTC.
		return String.format("%04d", gc.get(Calendar.YEAR) ) 
				+ String.format("%02d", gc.get(Calendar.MONTH) + 1)
				+ String.format("%02dT", gc.get(Calendar.DAY_OF_MONTH))
				+ String.format("%02d", gc.get(Calendar.HOUR_OF_DAY))
				+ String.format("%02d", gc.get(Calendar.MINUTE))
				+ String.format("%02dZ", gc.get(Calendar.SECOND));
		
	}
	
	/*全天事件本地时间(北京时间)转换为GMT时间*/
	public static long getUTC(String date) {
		int year = Integer.valueOf(date.substring(0, 4));
		int month = Integer.valueOf(date.substring(4, 6));
		int day = Integer.valueOf(date.substring(6, 8));
		
		// Hong Kong time is UTC+8, so 08:00 there is 00:00 UTC on the parsed date; the time part
		// of the input is ignored.
		TimeZone tz = TimeZone.getTimeZone("Asia/Hong_Kong");
		Calendar gc = GregorianCalendar.getInstance(tz);
		gc.set(year, (month-1), day, 8, 0, 0);
		return gc.getTimeInMillis()/1000*1000;
	}
	
	/*将时间转换为北京时间的日期字符串，时分秒置零*/
	public static String getUTC(long date) {
		// Takes the date as seen in Hong Kong and forces the time fields to zero, so
		// getGMT(String, tz) can read it as midnight in tz.
		TimeZone tz = TimeZone.getTimeZone("Asia/Hong_Kong");
		Calendar gc = GregorianCalendar.getInstance(tz);
		gc.setTimeInMillis(date);
		return String.format("%04d", gc.get(Calendar.YEAR) ) 
				+ String.format("%02d", gc.get(Calendar.MONTH) + 1)
				+ String.format("%02dT", gc.get(Calendar.DAY_OF_MONTH))
				+ String.format("%02d", 0)
				+ String.format("%02d", 0)
				+ String.format("%02dZ", 0);
	}
}
