package com.lenovo.BackupRestore.zip;

/**
 * The descriptor entry of a zip backup: one root element whose attributes give the backup date
 * (yyyyMMddHHmmss) and each module's item count, e.g.
 * <backup date="20140315093000" contact="2" sms="2" mms="1" calendar="2" app="1" picture="2" music="2" notebook="6"/>
 */
public class BackupXml {
    /**
     * Name of the descriptor entry inside the zip.
     */
    public static final String BACKXMLNAME = "backup.xml";

    /**
     * These names must match what BackupXmlParser reads. An unmatched count reads back as 0 and an
     * unmatched date as null.
     */
    public static final String ROOT = "backup";
    public static final String DATE = "date";
    public static final String CONTACT = "contact";
    public static final String SMS = "sms";
    public static final String MMS = "mms";
    public static final String CALENDAR = "calendar";
    public static final String APP = "app";
    public static final String PICTURE = "picture";
    public static final String MUSIC = "music";
    public static final String NOTEBOOK = "notebook";
}
