/*
 * Round-trips phone contacts through the backup and restore composers on a Robolectric contacts
 * provider. setUp inserts two contacts and runs a backup composer with the "phone" parameter into
 * a folder under the device's SD card. It then deletes every raw contact, so later queries see
 * only what a restore puts back. The tests drive the restore composer through the shared run
 * helper, over the whole backup or over picked positions passed as strings, and read the provider
 * back through column. The third test overrides a static flag in AppFeatrue and drops its cached
 * instance afterwards.
 */
package com.lenovo.BackupRestore.modules;

import static org.junit.Assert.assertEquals;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import com.lenovo.BackupRestore.utils.RestoreContact;
import com.lenovo.appfeatrue.AppFeatrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Contacts module (1): ContactBackupComposer writes Contact/contact.vcf through VCardComposer, and
 * ContactRestoreComposer reads it back into the contacts provider, as the engines drive them.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactComposerTest {
    private Context mContext;
    private ContentResolver mResolver;
    /**
     * Backup folder that setUp writes and each test restores from; the third test writes beside it
     * with a "0" suffix.
     */
    private String mFolder;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // install is called before sdCard() and the resolver are used, so the folder path is built
        // from the installed device's SD card.
        device.Device.install(mContext);
        mResolver = mContext.getContentResolver();
        mFolder = new File(device.Device.sdCard(), "backup/Data/20240102030405").getAbsolutePath();
        // Ann Lee has an e-mail and three numbers of different types, so the restore test can
        // check number order and each type. Bo Li has no e-mail, which takes the null branch in
        // addContact.
        addContact("Ann Lee", "ann@example.com", "+4930123", Phone.TYPE_MOBILE, "030 555", Phone.TYPE_WORK,
                "0177 999", Phone.TYPE_HOME);
        addContact("Bo Li", null, "12345", Phone.TYPE_MOBILE);
        ContactBackupComposer backup = new ContactBackupComposer(mContext);
        backup.setParams(new ArrayList<String>(Arrays.asList("phone")));
        backup.setParentFolderPath(mFolder);
        run(backup);
        // Deleting every raw contact empties the provider, so each test sees only rows a restore
        // inserts and nothing is counted twice.
        mResolver.delete(ContactsContract.RawContacts.CONTENT_URI, null, null);
    }

    @Test
    public void backedUpContactsRestoreWithNamesNumbersAndEmail() {
        // peekTotal reads the count from the backup folder before any restore composer runs; 2
        // matches the contacts added in setUp.
        assertEquals(2, ContactRestoreComposer.peekTotal(mFolder));
        ContactRestoreComposer restore = new ContactRestoreComposer(mContext);
        restore.setParentFolderPath(mFolder);
        run(restore);

        // Rows are ordered by _id, so this also asserts restore order: Ann Lee first, then Bo Li.
        assertEquals(Arrays.asList("Ann Lee", "Bo Li"), column(ContactsContract.Contacts.CONTENT_URI, null,
                ContactsContract.Contacts.DISPLAY_NAME));
        // Restore assigns new ids, so Ann's contact id is looked up by name and spliced into the
        // selections below.
        String ann = column(ContactsContract.Contacts.CONTENT_URI,
                ContactsContract.Contacts.DISPLAY_NAME + "='Ann Lee'", ContactsContract.Contacts._ID).get(0);
        // Each value is number/type; with TYPE_MOBILE 2, TYPE_WORK 3 and TYPE_HOME 1, this checks
        // every number, its original type and insertion order.
        assertEquals(Arrays.asList("+4930123/2", "030 555/3", "0177 999/1"),
                column(Phone.CONTENT_URI, Phone.CONTACT_ID + "=" + ann, Phone.NUMBER, Phone.TYPE));
        assertEquals(Arrays.asList("ann@example.com"),
                column(Email.CONTENT_URI, Email.CONTACT_ID + "=" + ann, Email.ADDRESS));
    }

    @Test
    public void pickedPositionRestoresOnlyThatContact() {
        ContactRestoreComposer restore = new ContactRestoreComposer(mContext);
        restore.setParentFolderPath(mFolder);
        // The parsed entries are indexed by position in the backup; index 1 is Bo Li because the
        // backup keeps insertion order.
        List<RestoreContact> entries = restore.getContactRestoreData(mFolder);
        assertEquals("Bo Li", entries.get(1).displayName.displayName);
        assertEquals("12345", entries.get(1).phone.get(0).number);

        // Picks are string positions into that list; "1" selects Bo Li alone, so the run must
        // insert just that contact and its single number.
        restore.setParams(new ArrayList<String>(Arrays.asList("1")));
        run(restore);
        assertEquals(Arrays.asList("Bo Li"), column(ContactsContract.Contacts.CONTENT_URI, null,
                ContactsContract.Contacts.DISPLAY_NAME));
        assertEquals(Arrays.asList("12345"), column(Phone.CONTENT_URI, null, Phone.NUMBER));
    }

    /** On a phone whose contacts have no phone-or-SIM column, "phone" alone backs up every phone contact and no SIM entry. */
    @Test
    public void phoneAloneWithoutSimColumnTakesPhoneContactsOnly() throws Exception {
        // setUp already emptied the provider, so Cy Po is the only phone contact here.
        addContact("Cy Po", null, "777", Phone.TYPE_MOBILE);
        ContentValues sim = new ContentValues();
        sim.put("tag", "Sim Sue");
        sim.put("number", "888");
        // A SIM entry is inserted through the icc/adn provider with tag and number columns; the
        // assertions below require that it stays out of the backup.
        mResolver.insert(android.net.Uri.parse("content://icc/adn"), sim);
        AppFeatrue.instance(mContext);
        // AppFeatrue is initialised first, then its phone-or-SIM flag is forced to false for the
        // backup below.
        ReflectionHelpers.setStaticField(AppFeatrue.class, "mIsindicate_phone_or_sim_contact", false);
        try {
            // A separate folder keeps this backup apart from the one setUp wrote.
            String folder = mFolder + "0";
            ContactBackupComposer backup = new ContactBackupComposer(mContext);
            backup.setParams(new ArrayList<String>(Arrays.asList("phone")));
            backup.setParentFolderPath(folder);
            run(backup);
            ContactRestoreComposer restore = new ContactRestoreComposer(mContext);
            restore.setParentFolderPath(folder);
            List<RestoreContact> entries = restore.getContactRestoreData(folder);
            // Exactly one entry: Cy Po from the phone, with no SIM entry.
            assertEquals(1, entries.size());
            assertEquals("Cy Po", entries.get(0).displayName.displayName);
        } finally {
            // probed again, from the device, by the next caller
            ReflectionHelpers.setStaticField(AppFeatrue.class, "mIncetance", null);
        }
    }

    /** Drives a composer the way the engines do. */
    static void run(Composer composer) {
        // init, onStart, composeOneEntity until isAfterLast, then onEnd; backup and restore
        // composers in both test classes are driven in this order.
        composer.init();
        composer.onStart();
        while (!composer.isAfterLast()) {
            composer.composeOneEntity();
        }
        composer.onEnd();
    }

    /** The rows' values of the columns, joined with "/". */
    private List<String> column(android.net.Uri uri, String selection, String... columns) {
        List<String> values = new ArrayList<String>();
        // Sorting by _id makes list order follow insertion order; a null selection returns every
        // row.
        Cursor c = mResolver.query(uri, columns, selection, null, "_id");
        while (c.moveToNext()) {
            // Values are read with getString, so a numeric column such as Phone.TYPE comes back as
            // decimal text, e.g. "2" for mobile.
            StringBuilder row = new StringBuilder(c.getString(0));
            for (int i = 1; i < columns.length; i++) {
                row.append('/').append(c.getString(i));
            }
            values.add(row.toString());
        }
        c.close();
        return values;
    }

    /** A phone contact: name, optional e-mail, then number/type pairs. */
    private void addContact(String name, String email, Object... phones) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // The raw contact must be operation 0 with a null account name, because each data row
        // refers back to it by that index.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
        ops.add(data(StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, name).build());
        // phones is read in pairs, phones[i] the number and phones[i + 1] its type, so it must
        // hold an even count.
        for (int i = 0; i < phones.length; i += 2) {
            ops.add(data(Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, phones[i])
                    .withValue(Phone.TYPE, phones[i + 1]).build());
        }
        if (email != null) {
            ops.add(data(Email.CONTENT_ITEM_TYPE).withValue(Email.ADDRESS, email)
                    .withValue(Email.TYPE, Email.TYPE_HOME).build());
        }
        // All rows go in one batch, so back reference 0 resolves to the raw contact inserted by
        // the first operation.
        mResolver.applyBatch(ContactsContract.AUTHORITY, ops);
    }

    private static ContentProviderOperation.Builder data(String mimeType) {
        // Builds a data-row insert whose raw contact id is the result of operation 0 in the same
        // batch.
        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, mimeType);
    }
}
