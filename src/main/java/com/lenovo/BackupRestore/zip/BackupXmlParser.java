/*
 * Pulls through the descriptor text until the first start tag named backup, copies its date and
 * eight count attributes into a new BackupXmlInfo and returns at once, so later elements are never
 * read. Any failure yields null rather than a partly filled info.
 */
package com.lenovo.BackupRestore.zip;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Reads a zip backup's descriptor (BackupXml.BACKXMLNAME) into a BackupXmlInfo.
 */
public class BackupXmlParser {

    /**
     * Returns null when the text has no BackupXml.ROOT element or cannot be parsed. A missing or
     * non-numeric count reads as 0.
     */
    public static BackupXmlInfo parse(String xml) {
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            // A null xml makes the StringReader constructor throw, which the catch below turns
            // into a null result.
            parser.setInput(new StringReader(xml));
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // Events before the element, such as comments, are skipped; a backup element
                // nested inside another element would match too.
                if (eventType == XmlPullParser.START_TAG && BackupXml.ROOT.equals(parser.getName())) {
                    BackupXmlInfo info = new BackupXmlInfo();
                    // Read without a namespace; a missing date attribute leaves the date null.
                    info.setBackupDateString(parser.getAttributeValue(null, BackupXml.DATE));
                    info.setContactNum(getNum(parser, BackupXml.CONTACT));
                    info.setSmsNum(getNum(parser, BackupXml.SMS));
                    info.setMmsNum(getNum(parser, BackupXml.MMS));
                    info.setCalendarNum(getNum(parser, BackupXml.CALENDAR));
                    info.setAppNum(getNum(parser, BackupXml.APP));
                    info.setPictureNum(getNum(parser, BackupXml.PICTURE));
                    info.setMusicNum(getNum(parser, BackupXml.MUSIC));
                    info.setNoteBookNum(getNum(parser, BackupXml.NOTEBOOK));
                    return info;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            // Malformed XML ends here with a stack trace on stderr and falls through to null.
            e.printStackTrace();
        }
        // Also reached when the document ends without any backup element.
        return null;
    }

    private static int getNum(XmlPullParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        try {
            // Surrounding spaces are trimmed first, e.g. " 12 " gives 12; a missing attribute or
            // "abc" gives 0, while "-3" stays -3.
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
