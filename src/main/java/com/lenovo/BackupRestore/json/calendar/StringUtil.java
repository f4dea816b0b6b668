package com.lenovo.BackupRestore.json.calendar;

/**
 * String test shared by the vCalendar reader and writer.
 */
public class StringUtil {
    /**
     * True for null or length zero. A string of only spaces counts as non-empty.
     */
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
