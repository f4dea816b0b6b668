/*
 * Turns phone contacts into vCard text one contact at a time. init() queries the matching contact
 * ids; each createOneEntry() reads the id at the cursor, advances it, loads that contact's data
 * rows and maps each row by MIME type onto an ez-vcard VCard, which write() serializes in the
 * version chosen at construction. Callers run init(), then createOneEntry() until isAfterLast() is
 * true, then terminate() to close the cursor. versionOf, queryFirst and write are package-level
 * helpers that SimCardComposer reuses with its own cursor.
 */
package com.lenovo.BackupRestore.vcard;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.text.TextUtils;

import com.lenovo.BackupRestore.utils.MyLogger;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.Telephone;

/**
 * Exports the phone contacts that match a selection as vCard text, one entry per
 * createOneEntry() call, from the contact's data rows (name, phones, e-mails, postal addresses,
 * organization, note, nickname, im, website).
 */
public class VCardComposer {
    private static final String CLASS_TAG = "BackupRestore/VCardComposer";

    /**
     * vCard TYPE words of the im protocols, indexed by Im.PROTOCOL_* (AIM 0 to NETMEETING 8).
     */
    public static final String[] IM_PROPERTIES = {
            "X-AIM", "X-MSN", "X-YAHOO", "X-SKYPE-USERNAME", "X-QQ", "X-GOOGLE-TALK", "X-ICQ",
            "X-JABBER", "X-NETMEETING" };

    private Context mContext;
    private VCardVersion mVersion;
    /**
     * Cursor over contact ids, standing on the next contact to export; null before init(), after a
     * failed init() and after terminate().
     */
    private Cursor mCursor;

    /**
     * The low two bits of vcardType give the version, as in the platform's vCard config: 0 is
     * vCard 2.1 (0xC0000000 is the generic 2.1 type), 1 is 3.0 and 2 is 4.0.
     */
    public VCardComposer(Context context, int vcardType, boolean careHandlerErrors) {
        mContext = context;
        mVersion = versionOf(vcardType);
    }

    static VCardVersion versionOf(int vcardType) {
        // The mask keeps only the low two bits; a value of 3 there matches no case and falls to
        // V2_1 through the default.
        switch (vcardType & 3) {
            case 1:
                return VCardVersion.V3_0;
            case 2:
                return VCardVersion.V4_0;
            default:
                return VCardVersion.V2_1;
        }
    }

    /**
     * Queries the contacts that match the selection. False when the query fails or finds none.
     */
    public boolean init(String selection, String[] selectionArgs) {
        // Only _ID is projected, so createOneEntry reads the id from column 0, and contacts come
        // out in ascending id order.
        mCursor = queryFirst(mContext, ContactsContract.Contacts.CONTENT_URI,
                new String[] { ContactsContract.Contacts._ID }, selection, selectionArgs,
                ContactsContract.Contacts._ID + " ASC");
        if (mCursor == null) {
            return false;
        }
        // The count logged here is also what getCount() reports while the export runs.
        MyLogger.logD(CLASS_TAG, "init() count:" + mCursor.getCount());
        return true;
    }

    /**
     * The query's cursor at its first row; null when the query fails or finds nothing.
     */
    static Cursor queryFirst(Context context, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        Cursor cursor;
        try {
            // Any exception from the resolver or provider is logged and becomes null, the same
            // result init() gets for an empty query.
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (Exception e) {
            MyLogger.logE(CLASS_TAG, "query " + uri + " failed: " + e);
            return null;
        }
        // A null cursor passes straight through; an empty one is closed here so no caller holds an
        // open zero-row cursor. moveToFirst also leaves a non-empty cursor on row 0, where
        // createOneEntry starts reading.
        if (cursor != null && !cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        return cursor;
    }

    public int getCount() {
        // Zero without a cursor, so callers need not check whether init() succeeded.
        return mCursor == null ? 0 : mCursor.getCount();
    }

    public boolean isAfterLast() {
        // True without a cursor, which makes createOneEntry return null before init() or after
        // terminate().
        return mCursor == null || mCursor.isAfterLast();
    }

    /**
     * The vCard of the contact at the cursor, then moves to the next one. Null after the last.
     */
    public String createOneEntry() {
        if (isAfterLast()) {
            return null;
        }
        // Column 0 is _ID, the only column init() projects.
        long contactId = mCursor.getLong(0);
        // The cursor moves on before the data query, so a contact whose rows fail to load is
        // skipped rather than retried; its null return is told apart from the end only through
        // isAfterLast().
        mCursor.moveToNext();
        VCard vcard = new VCard();
        Cursor data = null;
        try {
            // All columns of every data row of this contact, in ascending row id order, so several
            // phones or e-mails keep their stored order in the vCard.
            data = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                    ContactsContract.Data.CONTACT_ID + "=?",
                    new String[] { String.valueOf(contactId) }, ContactsContract.Data._ID + " ASC");
            // A null data cursor skips the loop, and the empty VCard is still written out.
            while (data != null && data.moveToNext()) {
                addDataRow(vcard, data);
            }
        } catch (Exception e) {
            MyLogger.logE(CLASS_TAG, "createOneEntry() contact " + contactId + ": " + e);
            return null;
        } finally {
            // Runs on success and on the early null return, so the data cursor is closed either
            // way.
            if (data != null) {
                data.close();
            }
        }
        return write(vcard, mVersion);
    }

    public void terminate() {
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
    }

    static String write(VCard vcard, VCardVersion version) {
        // prodId(false) leaves out the PRODID property ez-vcard adds by default, and
        // versionStrict(false) keeps properties that the target version does not define.
        return Ezvcard.write(vcard).version(version).prodId(false).versionStrict(false).go();
    }

    private static String get(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        // Null when the row has no such column, and also when the column holds SQL NULL.
        return index == -1 ? null : c.getString(index);
    }

    /**
     * Parses a numeric column with a fallback: "2" gives 2, while a missing column, null, "" or
     * "abc" gives def.
     */
    private static int getInt(Cursor c, String column, int def) {
        String value = get(c, column);
        if (TextUtils.isEmpty(value)) {
            return def;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Maps one data row onto the vCard by its MIMETYPE; rows of any other MIME type are ignored.
     */
    private static void addDataRow(VCard vcard, Cursor c) {
        String mimeType = get(c, ContactsContract.Data.MIMETYPE);
        String data1 = get(c, ContactsContract.Data.DATA1);
        // The name row is tested before the empty-DATA1 check, so it is kept even without a
        // display name; each later name row replaces the structured and formatted name set by an
        // earlier one.
        if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
            ezvcard.property.StructuredName n = new ezvcard.property.StructuredName();
            n.setFamily(get(c, StructuredName.FAMILY_NAME));
            n.setGiven(get(c, StructuredName.GIVEN_NAME));
            String middle = get(c, StructuredName.MIDDLE_NAME);
            if (!TextUtils.isEmpty(middle)) {
                n.getAdditionalNames().add(middle);
            }
            String prefix = get(c, StructuredName.PREFIX);
            if (!TextUtils.isEmpty(prefix)) {
                n.getPrefixes().add(prefix);
            }
            String suffix = get(c, StructuredName.SUFFIX);
            if (!TextUtils.isEmpty(suffix)) {
                n.getSuffixes().add(suffix);
            }
            vcard.setStructuredName(n);
            if (!TextUtils.isEmpty(data1)) {
                vcard.setFormattedName(data1);
            }
        } else if (TextUtils.isEmpty(data1)) {
            return;
        } else if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
            Telephone tel = new Telephone(data1);
            // A missing or unparsable TYPE falls back to TYPE_OTHER, which addPhoneTypes turns
            // into VOICE.
            addPhoneTypes(tel, getInt(c, Phone.TYPE, Phone.TYPE_OTHER), get(c, Phone.LABEL));
            vcard.addTelephoneNumber(tel);
        } else if (Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
            ezvcard.property.Email email = new ezvcard.property.Email(data1);
            // INTERNET is always added first; the switch then adds at most one more TYPE word.
            email.getTypes().add(EmailType.INTERNET);
            switch (getInt(c, Email.TYPE, Email.TYPE_OTHER)) {
                case Email.TYPE_HOME:
                    email.getTypes().add(EmailType.HOME);
                    break;
                case Email.TYPE_WORK:
                    email.getTypes().add(EmailType.WORK);
                    break;
                case Email.TYPE_MOBILE:
                    email.getTypes().add(EmailType.get("CELL"));
                    break;
                case Email.TYPE_CUSTOM:
                    String emailLabel = get(c, Email.LABEL);
                    if (!TextUtils.isEmpty(emailLabel)) {
                        // The custom label becomes an X- word, e.g. "School" gives X-School; an
                        // empty label adds nothing beyond INTERNET.
                        email.getTypes().add(EmailType.get(labelWord(emailLabel)));
                    }
                    break;
                // TYPE_OTHER, a missing TYPE and unknown types leave only INTERNET.
                default:
                    break;
            }
            vcard.addEmail(email);
        } else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mimeType)) {
            // The neighborhood goes into the extended-address part; each getter may be null,
            // leaving that part empty.
            Address adr = new Address();
            adr.setPoBox(get(c, StructuredPostal.POBOX));
            adr.setExtendedAddress(get(c, StructuredPostal.NEIGHBORHOOD));
            adr.setStreetAddress(get(c, StructuredPostal.STREET));
            adr.setLocality(get(c, StructuredPostal.CITY));
            adr.setRegion(get(c, StructuredPostal.REGION));
            adr.setPostalCode(get(c, StructuredPostal.POSTCODE));
            adr.setCountry(get(c, StructuredPostal.COUNTRY));
            // A missing TYPE defaults to TYPE_OTHER, which adds no TYPE word to the address.
            switch (getInt(c, StructuredPostal.TYPE, StructuredPostal.TYPE_OTHER)) {
                case StructuredPostal.TYPE_HOME:
                    adr.getTypes().add(AddressType.HOME);
                    break;
                case StructuredPostal.TYPE_WORK:
                    adr.getTypes().add(AddressType.WORK);
                    break;
                case StructuredPostal.TYPE_CUSTOM:
                    String postalLabel = get(c, StructuredPostal.LABEL);
                    if (!TextUtils.isEmpty(postalLabel)) {
                        adr.getTypes().add(AddressType.get(labelWord(postalLabel)));
                    }
                    break;
                default:
                    break;
            }
            vcard.addAddress(adr);
        } else if (Organization.CONTENT_ITEM_TYPE.equals(mimeType)) {
            ezvcard.property.Organization org = new ezvcard.property.Organization();
            // Only the company name (DATA1) and the job title are carried over; the title becomes
            // its own TITLE property.
            org.getValues().add(data1);
            vcard.addOrganization(org);
            String title = get(c, Organization.TITLE);
            if (!TextUtils.isEmpty(title)) {
                vcard.addTitle(title);
            }
        } else if (Note.CONTENT_ITEM_TYPE.equals(mimeType)) {
            vcard.addNote(data1);
        } else if (Nickname.CONTENT_ITEM_TYPE.equals(mimeType)) {
            ezvcard.property.Nickname nick = new ezvcard.property.Nickname();
            nick.getValues().add(data1);
            vcard.addNickname(nick);
        } else if (Im.CONTENT_ITEM_TYPE.equals(mimeType)) {
            // A missing or unparsable protocol defaults to PROTOCOL_CUSTOM (-1), which fails the
            // range check, so custom-protocol rows are dropped; e.g. protocol 4 is written as
            // X-QQ.
            int protocol = getInt(c, Im.PROTOCOL, Im.PROTOCOL_CUSTOM);
            if (protocol >= 0 && protocol < IM_PROPERTIES.length) {
                vcard.addExtendedProperty(IM_PROPERTIES[protocol], data1);
            }
        } else if (Website.CONTENT_ITEM_TYPE.equals(mimeType)) {
            vcard.addUrl(data1);
        }
    }

    /**
     * Android phone type to vCard TYPE words, e.g. TYPE_FAX_WORK gives WORK and FAX; read back by
     * ContactRestoreComposer.
     */
    private static void addPhoneTypes(Telephone tel, int type, String label) {
        // Each case adds one or two TYPE words to the telephone, e.g. TYPE_WORK_MOBILE gives WORK
        // and CELL, and TYPE_MAIN gives PREF.
        java.util.List<TelephoneType> types = tel.getTypes();
        switch (type) {
            case Phone.TYPE_HOME:
                types.add(TelephoneType.HOME);
                break;
            case Phone.TYPE_MOBILE:
                types.add(TelephoneType.CELL);
                break;
            case Phone.TYPE_WORK:
                types.add(TelephoneType.WORK);
                break;
            case Phone.TYPE_FAX_WORK:
                types.add(TelephoneType.WORK);
                types.add(TelephoneType.FAX);
                break;
            case Phone.TYPE_FAX_HOME:
                types.add(TelephoneType.HOME);
                types.add(TelephoneType.FAX);
                break;
            case Phone.TYPE_PAGER:
                types.add(TelephoneType.PAGER);
                break;
            case Phone.TYPE_CAR:
                types.add(TelephoneType.CAR);
                break;
            case Phone.TYPE_ISDN:
                types.add(TelephoneType.ISDN);
                break;
            case Phone.TYPE_MAIN:
                types.add(TelephoneType.PREF);
                break;
            case Phone.TYPE_OTHER_FAX:
                types.add(TelephoneType.FAX);
                break;
            case Phone.TYPE_WORK_MOBILE:
                types.add(TelephoneType.WORK);
                types.add(TelephoneType.CELL);
                break;
            case Phone.TYPE_WORK_PAGER:
                types.add(TelephoneType.WORK);
                types.add(TelephoneType.PAGER);
                break;
            case Phone.TYPE_CUSTOM:
                if (!TextUtils.isEmpty(label)) {
                    types.add(TelephoneType.get(labelWord(label)));
                    // This break skips VOICE, so a labelled custom number carries only its X-
                    // word; an empty label falls through to VOICE.
                    break;
                }
                types.add(TelephoneType.VOICE);
                break;
            default:
                // TYPE_OTHER and every type without its own case, such as TYPE_ASSISTANT, become
                // VOICE.
                types.add(TelephoneType.VOICE);
                break;
        }
    }

    /**
     * A custom label becomes an "X-" TYPE word, e.g. "Boat" gives X-Boat.
     */
    private static String labelWord(String label) {
        // The label is used as it stands, spaces and letter case included.
        return "X-" + label;
    }
}
