package com.lenovo.BackupRestore.SelectMessage;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;

/**
 * A message address and the name of the phone contact that has it, if any.
 */
public class Contact {
    private static Context sContext;
    private String mNumber;
    private String mName;

    private Contact(String number, String name) {
        mNumber = number;
        mName = name;
    }

    /**
     * Called when a message screen starts: keeps the application context for the name look-ups
     * and loads the message settings.
     */
    public static void init(Context context) {
        // The application context, so the static field does not keep an activity alive.
        sContext = context.getApplicationContext();
        MmsConfig.init(context);
    }

    public static Contact get(String number) {
        String name = null;
        // Before init or for an empty number there is no lookup; the name stays null and getName
        // returns the number.
        if (sContext != null && !TextUtils.isEmpty(number)) {
            Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            // Runs on the calling thread; the first match's display name is used.
            Cursor c = sContext.getContentResolver().query(uri,
                    new String[] { PhoneLookup.DISPLAY_NAME }, null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        name = c.getString(0);
                    }
                } finally {
                    // Closed even if reading throws.
                    c.close();
                }
            }
        }
        return new Contact(number, name);
    }

    /** The contact's name, or the number when no contact has it. */
    public String getName() {
        return TextUtils.isEmpty(mName) ? mNumber : mName;
    }

    @Override
    public String toString() {
        return getName();
    }
}
