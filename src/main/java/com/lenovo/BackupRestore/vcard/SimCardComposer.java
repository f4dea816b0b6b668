package com.lenovo.BackupRestore.vcard;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;

/**
 * Exports the contacts of a SIM card's ADN table (name, number, e-mails) as vCard text, one entry
 * per createOneEntry() call, or the entry of one SIM-local id.
 */
public class SimCardComposer {
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_NUMBER = "number";
    private static final String COLUMN_EMAILS = "emails";

    private Context mContext;
    private VCardVersion mVersion;
    private Cursor mCursor;

    /**
     * The vCard version comes from the low two bits of vcardType, the same rule VCardComposer
     * uses.
     */
    public SimCardComposer(Context context, int vcardType, boolean careHandlerErrors,
            boolean isDoCoMo, boolean isSim2) {
        mContext = context;
        mVersion = VCardComposer.versionOf(vcardType);
    }

    /**
     * Queries the SIM phonebook at uri. False when the query fails or the SIM holds no entry.
     */
    public boolean init(Uri uri, String selection, String[] selectionArgs, String sortOrder) {
        // A null projection fetches every column. Name, number and emails are looked up by name,
        // so a table without one of them leaves that field out.
        mCursor = VCardComposer.queryFirst(mContext, uri, null, selection, selectionArgs, sortOrder);
        return mCursor != null;
    }

    public int getCount() {
        return mCursor == null ? 0 : mCursor.getCount();
    }

    public boolean isAfterLast() {
        return mCursor == null || mCursor.isAfterLast();
    }

    /**
     * The vCard of the SIM entry with this SIM-local id, or null when there is none. The
     * position of the entry-by-entry export is kept.
     */
    public String createSimCardOneEntry(Long simContactId) {
        if (mCursor == null || simContactId == null) {
            return null;
        }
        // The search starts at the first row, and the cursor is then put back here. This lets the
        // call run between createOneEntry() calls without moving the export.
        int position = mCursor.getPosition();
        String entry = null;
        int idIndex = mCursor.getColumnIndex(COLUMN_ID);
        // Without an _id column nothing can match, and the result is null.
        if (idIndex != -1 && mCursor.moveToFirst()) {
            do {
                // The first row whose id matches wins.
                if (mCursor.getLong(idIndex) == simContactId.longValue()) {
                    entry = createEntry(mCursor);
                    break;
                }
            } while (mCursor.moveToNext());
        }
        mCursor.moveToPosition(position);
        return entry;
    }

    /**
     * The vCard of the SIM entry at the cursor, then moves to the next one. The projection is not
     * used; every entry holds name, number and e-mails.
     */
    public String createOneEntry(String[] projection) {
        if (isAfterLast()) {
            return null;
        }
        String entry = createEntry(mCursor);
        mCursor.moveToNext();
        return entry;
    }

    public void terminate() {
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
    }

    /**
     * N is always set, with the given name only, even when name is null. FN is set only for a
     * non-empty name.
     */
    private String createEntry(Cursor c) {
        String name = get(c, COLUMN_NAME);
        String number = get(c, COLUMN_NUMBER);
        VCard vcard = new VCard();
        StructuredName n = new StructuredName();
        n.setGiven(name);
        vcard.setStructuredName(n);
        if (!TextUtils.isEmpty(name)) {
            vcard.setFormattedName(name);
        }
        if (!TextUtils.isEmpty(number)) {
            Telephone tel = new Telephone(number);
            tel.getTypes().add(TelephoneType.CELL);
            vcard.addTelephoneNumber(tel);
        }
        String emails = get(c, COLUMN_EMAILS);
        if (!TextUtils.isEmpty(emails)) {
            for (String address : emails.split(",")) {
                if (!TextUtils.isEmpty(address.trim())) {
                    vcard.addEmail(address.trim(), EmailType.INTERNET);
                }
            }
        }
        return VCardComposer.write(vcard, mVersion);
    }

    /**
     * A missing column gives null, so it is treated like an empty value.
     */
    private static String get(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        return index == -1 ? null : c.getString(index);
    }
}
