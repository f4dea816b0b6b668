/*
 * Holds the exception dates of a recurrence as a list, read from and written to comma-separated
 * "yyyyMMdd" text. Parsing and formatting share one static SimpleDateFormat in the default time
 * zone.
 */
package com.lenovo.BackupRestore.zip.vcalendar;

import com.lenovo.BackupRestore.json.calendar.StringUtil;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public class RException {
    private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyyMMdd");
    private static final String regex = ",";
    Vector<Date> dateVec;

    public RException() {
        dateVec = new Vector<Date>();
    }
    
    public void addException(Date date) {
        dateVec.add(date);
    }

    /**
     * Returns the live vector, so changes made by the caller change this object.
     */
    public Vector<Date> getAll() {
        return dateVec;
    }

    public void clear() {
        dateVec.clear();
    }

    /**
     * Replaces the list instead of adding to it. An entry that does not parse is skipped after its
     * stack trace prints.
     */
    public void parse(String exception) {
        dateVec.clear();
        if (!StringUtil.isNullOrEmpty(exception)) {
            String [] dates = exception.split(regex);
            for (String str : dates) {
                try {
                    dateVec.add(FORMAT.parse(str));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Appends to the caller's buffer, then drops the final comma, so the dates are separated but
     * not terminated.
     */
    public void toString(StringBuffer buffer) {
        for (Date d:dateVec) {
            buffer.append(FORMAT.format(d));
            buffer.append(regex);            
        }
        if (buffer.charAt(buffer.length() - 1) == regex.charAt(0)) {
            buffer.setLength(buffer.length() - 1);
        }
    }
}
