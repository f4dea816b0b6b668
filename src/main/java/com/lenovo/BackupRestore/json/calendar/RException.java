/*
 * Holds the dates on which a recurring event is skipped, and converts them to and from
 * comma-separated yyyyMMdd text. parse replaces the whole list, and toString appends the text to a
 * caller's buffer, which RRule fills after its "EXCEPTION:" prefix.
 */
package com.lenovo.BackupRestore.json.calendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public class RException{
	Vector<Date> dateVec = new Vector<Date>();
	private static final String regex = ",";
	private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyyMMdd");
	public void addException(Date date){
		dateVec.add(date);
	}
	public Vector<Date> getAll(){
			return dateVec;
	}
	public void clear(){
		dateVec.clear();
	}
	
	/**
	 * The list is cleared first. An entry that does not parse is skipped with a stack trace, so
	 * "20240101,bad" keeps one date.
	 */
	public void parse(String s){
		dateVec.clear();
		if(!StringUtil.isNullOrEmpty(s))
		{
			String[] strs = s.split(regex);
			for(String str :strs)
			{
				try {
					dateVec.add(FORMAT.parse(str));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Each date is written followed by a comma, then the final comma is cut off. Two dates give
	 * "20240101,20240102".
	 */
	public void toString( StringBuffer buffer)
	{
		for(Date d:dateVec)
		{
			buffer.append(FORMAT.format(d));
			buffer.append(regex);
		}
		if(buffer.charAt(buffer.length()-1) == regex.charAt(0))
		{
			buffer.setLength(buffer.length()-1);
		}
	}
}
