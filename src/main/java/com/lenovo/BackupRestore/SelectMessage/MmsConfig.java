/*
 * Reads alias settings from an XML resource into static fields. These keep their defaults (off, 2,
 * 48) for any missing entry, and keep whatever was already read when parsing fails. The getters
 * just return the fields. Contact.init calls init when a message screen starts.
 */
package com.lenovo.BackupRestore.SelectMessage;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.lenovo.BackupRestore.R;
import com.lenovo.BackupRestore.utils.MyLogger;

import org.xmlpull.v1.XmlPullParser;

/**
 * Alias settings of the message screens, read from R.xml.mms_config
 * (&lt;bool name="aliasEnabled"&gt;, &lt;int name="aliasMinChars"&gt;, &lt;int name="aliasMaxChars"&gt;).
 */
public class MmsConfig {
    private static final String TAG = "BackupRestore/MmsConfig";
    private static boolean sAliasEnabled = false;
    private static int sAliasMinChars = 2;
    private static int sAliasMaxChars = 48;

    public static void init(Context context) {
        XmlResourceParser parser = context.getResources().getXml(R.xml.mms_config);
        try {
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG
                        && ("bool".equals(parser.getName()) || "int".equals(parser.getName()))) {
                    String name = parser.getAttributeValue(null, "name");
                    String value = parser.nextText().trim();
                    if ("aliasEnabled".equals(name)) {
                        sAliasEnabled = "true".equalsIgnoreCase(value);
                    } else if ("aliasMinChars".equals(name)) {
                        // A non-numeric value throws NumberFormatException, which ends the loop
                        // through the catch and leaves any later entries unread.
                        sAliasMinChars = Integer.parseInt(value);
                    } else if ("aliasMaxChars".equals(name)) {
                        sAliasMaxChars = Integer.parseInt(value);
                    }
                }
                event = parser.next();
            }
        } catch (Exception e) {
            MyLogger.logE(TAG, "init: " + e);
        } finally {
            parser.close();
        }
    }

    public static boolean isAliasEnabled() {
        return sAliasEnabled;
    }

    public static int getAliasMinChars() {
        return sAliasMinChars;
    }

    public static int getAliasMaxChars() {
        return sAliasMaxChars;
    }
}
