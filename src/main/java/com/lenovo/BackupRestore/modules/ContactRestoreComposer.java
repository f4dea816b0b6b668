/*
 * Parses a vCard file from the backup with ez-vcard and turns each card into one batch of provider
 * operations. The batch is a raw-contact insert with no account, followed by data-row inserts that
 * point back to it. init reads every card, keeps those the params pick and resets mIdx, and each
 * implementComposeOneEntity applies the next card's batch. getContactRestoreData and peekTotal use
 * the same parsing, read the file again on every call and insert nothing. Type words on phones,
 * emails and addresses are mapped back to Android type constants, and X- words are kept as custom
 * labels.
 */
package com.lenovo.BackupRestore.modules;

import android.content.ContentProviderOperation;
import android.content.Context;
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
import com.lenovo.BackupRestore.utils.RestoreContact;
import com.lenovo.BackupRestore.utils.RestoreContactDisplayName;
import com.lenovo.BackupRestore.utils.RestoreContactPhoneNumber;
import com.lenovo.BackupRestore.vcard.VCardComposer;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.RawProperty;
import ezvcard.property.Telephone;
import ezvcard.property.Url;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Restores the vCards of Contact/contact.vcf (in a backup folder, or the same entry in a .zip
 * backup) into the contacts provider, each as a raw contact with its data rows. The params, when
 * set, are the zero-based positions of the entries to restore, in file order.
 */
public class ContactRestoreComposer extends Composer {
    private static final String CLASS_TAG = "BackupRestore/ContactRestoreComposer";
    private static final String ENTRY_NAME = "Contact" + File.separator + "contact.vcf";

    /**
     * Cards picked for restore, in file order; null until init runs.
     */
    private List<VCard> mEntries;
    private int mIdx;

    public ContactRestoreComposer(Context context) {
        super(context);
    }

    @Override
    public int getModuleType() {
        return 1;
    }

    @Override
    public int getCount() {
        int count = mEntries == null ? 0 : mEntries.size();
        MyLogger.logD(CLASS_TAG, "getCount():" + count);
        return count;
    }

    /**
     * Reads the entries and keeps the picked positions. An entry position out of range is
     * ignored.
     */
    @Override
    public boolean init() {
        // readVCards gives an empty list for a missing file rather than null, so init always
        // succeeds, possibly with nothing to restore.
        mEntries = ModuleFiles.pick(readVCards(mParentFolderPath), mParams);
        mIdx = 0;
        MyLogger.logD(CLASS_TAG, "init(): count:" + mEntries.size());
        return true;
    }

    @Override
    public boolean isAfterLast() {
        return mEntries == null || mIdx >= mEntries.size();
    }

    @Override
    protected boolean implementComposeOneEntity() {
        boolean result = false;
        // Guards a call past the end: it returns false without moving mIdx.
        if (!isAfterLast()) {
            // mIdx advances before the batch, so a card whose batch throws is logged, counted as
            // failed and not retried.
            VCard vcard = mEntries.get(mIdx++);
            try {
                // All rows of one card go in one batch so the data rows can refer back to the raw
                // contact created by the batch's first operation.
                mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY,
                        buildInsert(vcard));
                result = true;
            } catch (Exception e) {
                MyLogger.logE(CLASS_TAG, "insert failed: " + e);
            }
        }
        MyLogger.logD(CLASS_TAG, "implementComposeOneEntity():" + result);
        return result;
    }

    /**
     * Display name and phone numbers of every entry, in file order, for the contact picker.
     */
    public List<RestoreContact> getContactRestoreData(String backupFolder) {
        List<RestoreContact> list = new ArrayList<RestoreContact>();
        // Reads the folder passed in, not mParentFolderPath, and ignores the params, so list
        // positions are the unfiltered file positions that the params select from.
        for (VCard vcard : readVCards(backupFolder)) {
            ArrayList<RestoreContactPhoneNumber> phones = new ArrayList<RestoreContactPhoneNumber>();
            for (Telephone tel : vcard.getTelephoneNumbers()) {
                // Each number gets the same type phoneType gives at insert time, so the picker
                // shows the type that will be restored.
                phones.add(new RestoreContactPhoneNumber(tel.getText(), phoneType(tel)));
            }
            // A card with neither a usable FN nor given or family name gets a null display name
            // here.
            list.add(new RestoreContact(new RestoreContactDisplayName(displayName(vcard)), phones));
        }
        return list;
    }

    /**
     * The number of entries in the backup, without inserting anything.
     */
    public static int peekTotal(String backupFolder) {
        // Parses the whole file just to count it; an absent file gives zero.
        return readVCards(backupFolder).size();
    }

    private static List<VCard> readVCards(String parentPath) {
        byte[] content = ModuleFiles.readBytes(parentPath, ENTRY_NAME);
        List<VCard> list = null;
        if (content != null) {
            // contact.vcf is written in the platform default charset
            list = Ezvcard.parse(new String(content)).all();
        }
        // Callers can size and iterate the result directly, since a missing entry gives an empty
        // list instead of null.
        return list == null ? new ArrayList<VCard>() : list;
    }

    /**
     * The FN value wins when it is not empty. Otherwise given and family names are joined with one
     * space, so given A and family B give "A B", and only one of them gives that one alone. The
     * result is null when neither yields any text.
     */
    private static String displayName(VCard vcard) {
        if (vcard.getFormattedName() != null && !TextUtils.isEmpty(vcard.getFormattedName().getValue())) {
            return vcard.getFormattedName().getValue();
        }
        ezvcard.property.StructuredName n = vcard.getStructuredName();
        if (n == null) {
            return null;
        }
        StringBuilder name = new StringBuilder();
        if (!TextUtils.isEmpty(n.getGiven())) {
            name.append(n.getGiven());
        }
        if (!TextUtils.isEmpty(n.getFamily())) {
            if (name.length() > 0) {
                name.append(' ');
            }
            name.append(n.getFamily());
        }
        return name.length() > 0 ? name.toString() : null;
    }

    /**
     * vCard TYPE words back to the Android phone type that VCardComposer wrote them from.
     */
    private static int phoneType(Telephone tel) {
        // The first matching rule decides, in the fixed order FAX, PAGER, CELL, then HOME or WORK,
        // with HOME and WORK also refining the first three. For example FAX with WORK gives
        // TYPE_FAX_WORK, CELL with HOME gives TYPE_MOBILE, PREF alone gives TYPE_MAIN, and no
        // recognised word gives TYPE_OTHER.
        List<TelephoneType> types = tel.getTypes();
        boolean home = types.contains(TelephoneType.HOME);
        boolean work = types.contains(TelephoneType.WORK);
        if (types.contains(TelephoneType.FAX)) {
            return home ? Phone.TYPE_FAX_HOME : work ? Phone.TYPE_FAX_WORK : Phone.TYPE_OTHER_FAX;
        } else if (types.contains(TelephoneType.PAGER)) {
            return work ? Phone.TYPE_WORK_PAGER : Phone.TYPE_PAGER;
        } else if (types.contains(TelephoneType.CELL)) {
            return work ? Phone.TYPE_WORK_MOBILE : Phone.TYPE_MOBILE;
        } else if (home) {
            return Phone.TYPE_HOME;
        } else if (work) {
            return Phone.TYPE_WORK;
        } else if (types.contains(TelephoneType.CAR)) {
            return Phone.TYPE_CAR;
        } else if (types.contains(TelephoneType.ISDN)) {
            return Phone.TYPE_ISDN;
        } else if (types.contains(TelephoneType.PREF)) {
            return Phone.TYPE_MAIN;
        } else if (customLabel(types) != null) {
            return Phone.TYPE_CUSTOM;
        }
        return Phone.TYPE_OTHER;
    }

    /**
     * The label of an "X-" TYPE word, e.g. X-Boat gives Boat; null when there is none.
     */
    private static String customLabel(List<?> types) {
        for (Object type : types) {
            String value = type.toString();
            // The prefix match ignores case and needs at least one character after it, so x-boat
            // gives boat while a bare X- is not a label. Only the first such word is used.
            if (value.length() > 2 && value.regionMatches(true, 0, "X-", 0, 2)) {
                return value.substring(2);
            }
        }
        return null;
    }

    private static ContentProviderOperation.Builder newData(String mimeType) {
        // Every data row takes its raw contact id from the result of operation 0 in the same
        // batch, so the raw-contact insert must stay first in the list.
        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, mimeType);
    }

    private static ArrayList<ContentProviderOperation> buildInsert(VCard vcard) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // A null account name and type make a raw contact that belongs to no account.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null).build());

        String displayName = displayName(vcard);
        ezvcard.property.StructuredName n = vcard.getStructuredName();
        // A name row is written when there is a display name or an N property; with N but no
        // usable text, DISPLAY_NAME is stored as null.
        if (displayName != null || n != null) {
            ContentProviderOperation.Builder name = newData(StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(StructuredName.DISPLAY_NAME, displayName);
            if (n != null) {
                // Only the first entry of each multi-valued part is kept for the middle name,
                // prefix and suffix.
                name.withValue(StructuredName.GIVEN_NAME, n.getGiven())
                        .withValue(StructuredName.FAMILY_NAME, n.getFamily())
                        .withValue(StructuredName.MIDDLE_NAME, first(n.getAdditionalNames()))
                        .withValue(StructuredName.PREFIX, first(n.getPrefixes()))
                        .withValue(StructuredName.SUFFIX, first(n.getSuffixes()));
            }
            ops.add(name.build());
        }

        for (Telephone tel : vcard.getTelephoneNumbers()) {
            int type = phoneType(tel);
            // LABEL is filled only for custom types, from the card's X- word; any other type
            // stores a null label.
            ops.add(newData(Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, tel.getText())
                    .withValue(Phone.TYPE, type)
                    .withValue(Phone.LABEL, type == Phone.TYPE_CUSTOM ? customLabel(tel.getTypes()) : null)
                    .build());
        }

        for (ezvcard.property.Email email : vcard.getEmails()) {
            List<EmailType> types = email.getTypes();
            int type = Email.TYPE_OTHER;
            // HOME is checked first, so a card listing both HOME and WORK on one email restores as
            // home. A CELL word, looked up by name, gives TYPE_MOBILE.
            if (types.contains(EmailType.HOME)) {
                type = Email.TYPE_HOME;
            } else if (types.contains(EmailType.WORK)) {
                type = Email.TYPE_WORK;
            } else if (types.contains(EmailType.get("CELL"))) {
                type = Email.TYPE_MOBILE;
            } else if (customLabel(types) != null) {
                type = Email.TYPE_CUSTOM;
            }
            ops.add(newData(Email.CONTENT_ITEM_TYPE).withValue(Email.ADDRESS, email.getValue())
                    .withValue(Email.TYPE, type)
                    .withValue(Email.LABEL, type == Email.TYPE_CUSTOM ? customLabel(types) : null)
                    .build());
        }

        for (Address adr : vcard.getAddresses()) {
            List<AddressType> types = adr.getTypes();
            int type = StructuredPostal.TYPE_OTHER;
            // As with emails, HOME wins over WORK. The extended address part is stored as
            // NEIGHBORHOOD, and the other parts go to their matching columns.
            if (types.contains(AddressType.HOME)) {
                type = StructuredPostal.TYPE_HOME;
            } else if (types.contains(AddressType.WORK)) {
                type = StructuredPostal.TYPE_WORK;
            } else if (customLabel(types) != null) {
                type = StructuredPostal.TYPE_CUSTOM;
            }
            ops.add(newData(StructuredPostal.CONTENT_ITEM_TYPE)
                    .withValue(StructuredPostal.TYPE, type)
                    .withValue(StructuredPostal.LABEL, type == StructuredPostal.TYPE_CUSTOM ? customLabel(types) : null)
                    .withValue(StructuredPostal.POBOX, adr.getPoBox())
                    .withValue(StructuredPostal.NEIGHBORHOOD, adr.getExtendedAddress())
                    .withValue(StructuredPostal.STREET, adr.getStreetAddress())
                    .withValue(StructuredPostal.CITY, adr.getLocality())
                    .withValue(StructuredPostal.REGION, adr.getRegion())
                    .withValue(StructuredPostal.POSTCODE, adr.getPostalCode())
                    .withValue(StructuredPostal.COUNTRY, adr.getCountry()).build());
        }

        List<ezvcard.property.Organization> orgs = vcard.getOrganizations();
        List<ezvcard.property.Title> titles = vcard.getTitles();
        // Organizations and titles are paired by position, so two ORG and one TITLE give two rows,
        // the second with a company and no title. Only the first value of each ORG is kept as the
        // company.
        for (int i = 0; i < Math.max(orgs.size(), titles.size()); i++) {
            ops.add(newData(Organization.CONTENT_ITEM_TYPE)
                    .withValue(Organization.COMPANY, i < orgs.size() ? first(orgs.get(i).getValues()) : null)
                    .withValue(Organization.TITLE, i < titles.size() ? titles.get(i).getValue() : null)
                    .build());
        }

        for (ezvcard.property.Note note : vcard.getNotes()) {
            ops.add(newData(Note.CONTENT_ITEM_TYPE).withValue(Note.NOTE, note.getValue()).build());
        }

        for (ezvcard.property.Nickname nickname : vcard.getNicknames()) {
            // Each value of a NICKNAME property becomes its own row.
            for (String value : nickname.getValues()) {
                ops.add(newData(Nickname.CONTENT_ITEM_TYPE).withValue(Nickname.NAME, value).build());
            }
        }

        for (RawProperty raw : vcard.getExtendedProperties()) {
            // The stored protocol is the index of the matching name in
            // VCardComposer.IM_PROPERTIES, so that array's order decides which protocol each name
            // restores to. The match ignores case, and an extended property matching no entry is
            // dropped.
            for (int protocol = 0; protocol < VCardComposer.IM_PROPERTIES.length; protocol++) {
                if (VCardComposer.IM_PROPERTIES[protocol].equalsIgnoreCase(raw.getPropertyName())) {
                    ops.add(newData(Im.CONTENT_ITEM_TYPE).withValue(Im.DATA, raw.getValue())
                            .withValue(Im.TYPE, Im.TYPE_OTHER)
                            .withValue(Im.PROTOCOL, protocol).build());
                }
            }
        }

        for (Url url : vcard.getUrls()) {
            // Every URL is restored as TYPE_OTHER, whatever type words it carried.
            ops.add(newData(Website.CONTENT_ITEM_TYPE).withValue(Website.URL, url.getValue())
                    .withValue(Website.TYPE, Website.TYPE_OTHER).build());
        }
        return ops;
    }

    private static String first(List<String> values) {
        // Null for a missing or empty list, so withValue then stores null.
        return values == null || values.isEmpty() ? null : values.get(0);
    }
}
