/*
 * Round-trips SMS and MMS through their backup and restore composers on Robolectric providers.
 * setUp inserts an inbox SMS and a sent SMS and persists one inbox MMS with a UTF-8 subject and a
 * single text part. It runs both backup composers into one folder through ContactComposerTest.run,
 * then deletes all SMS and MMS rows, so only restored rows remain. restore runs the SMS composer
 * and then the MMS composer, each given the same pick lists, and rows reads columns back ordered
 * by _id.
 */
package com.lenovo.BackupRestore.modules;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

import com.google.android.mms.pdu.CharacterSets;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.pdu.RetrieveConf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Messages module: SmsBackupComposer (Sms/sms.vmsg) and MmsBackupComposer (Mms/*.pdu +
 * mms_backup.xml) back up, SmsRestoreComposer and MmsRestoreComposer restore into the emptied
 * providers, as the engines drive them.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageComposerTest {
    /**
     * The body mixes non-ASCII text, a CRLF and the text END:VBODY, so both the backup's encoding
     * and its body delimiter must leave the text intact.
     */
    private static final String UNICODE_BODY = "Grüße,\r\n你好 END:VBODY";

    private Context mContext;
    private ContentResolver mResolver;
    private String mFolder;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        device.Device.install(mContext);
        mResolver = mContext.getContentResolver();
        mFolder = new File(device.Device.sdCard(), "backup/Data/20240102030405").getAbsolutePath();
        // Millisecond dates with nonzero last digits are compared exactly after restore; the read
        // flag is 0 for the inbox message and 1 for the sent one.
        addSms(Telephony.Sms.MESSAGE_TYPE_INBOX, "+4917011", UNICODE_BODY, 1700000000123L, 0);
        addSms(Telephony.Sms.MESSAGE_TYPE_SENT, "+4917022", "see you", 1700000100456L, 1);

        RetrieveConf mms = new RetrieveConf();
        mms.setFrom(new EncodedStringValue("+4917033"));
        mms.addTo(new EncodedStringValue("+4917000"));
        mms.setSubject(new EncodedStringValue(CharacterSets.UTF_8, "Fotos".getBytes("UTF-8")));
        // The MMS date is in seconds, and the restore test expects 1700000200 back unchanged.
        mms.setDate(1700000200L);
        mms.setTransactionId("T1".getBytes());
        mms.setContentType("application/vnd.wap.multipart.related".getBytes());
        PduPart text = new PduPart();
        text.setCharset(CharacterSets.UTF_8);
        text.setContentType("text/plain".getBytes());
        text.setContentLocation("text_0.txt".getBytes());
        text.setData("bis morgen".getBytes("UTF-8"));
        PduBody body = new PduBody();
        body.addPart(text);
        mms.setBody(body);
        // persist stores the PDU and its part in the inbox and returns the new message's URI,
        // which the update below marks as read.
        Uri uri = PduPersister.getPduPersister(mContext).persist(mms, Telephony.Mms.Inbox.CONTENT_URI,
                true, true, null);
        // Setting read to 1 lets the restore test check that the flag survives.
        ContentValues read = new ContentValues();
        read.put(Telephony.Mms.READ, 1);
        mResolver.update(uri, read, null, null);

        // Both backups write into mFolder before the providers are emptied, SMS first and MMS
        // second.
        Composer sms = new SmsBackupComposer(mContext);
        sms.setParentFolderPath(mFolder);
        ContactComposerTest.run(sms);
        Composer mmsBackup = new MmsBackupComposer(mContext);
        mmsBackup.setParentFolderPath(mFolder);
        ContactComposerTest.run(mmsBackup);
        // With both providers empty, any row seen later came from a restore.
        mResolver.delete(Uri.parse("content://sms"), null, null);
        mResolver.delete(Telephony.Mms.CONTENT_URI, null, null);
    }

    @Test
    public void smsAndMmsComeBackIntoTheirBoxes() {
        // Null pick lists restore every backed-up message.
        restore(null, null);
        assertEquals(Arrays.asList("+4917011|" + UNICODE_BODY + "|1700000000123|0"),
                rows(Telephony.Sms.Inbox.CONTENT_URI, "address", "body", "date", "read"));
        assertEquals(Arrays.asList("+4917022|see you|1700000100456|1"),
                rows(Telephony.Sms.Sent.CONTENT_URI, "address", "body", "date", "read"));
        List<String> mms = rows(Telephony.Mms.Inbox.CONTENT_URI, "_id", "sub", "date", "read");
        assertEquals(1, mms.size());
        // Restore gives the MMS a new id, so it is read from the row and used both in the expected
        // string and in the part URI.
        String id = mms.get(0).split("\\|")[0];
        assertEquals(id + "|Fotos|1700000200|1", mms.get(0));
        // The text part's data comes back in the part table's text column.
        assertEquals(Arrays.asList("bis morgen"), rows(Uri.parse("content://mms/" + id + "/part"), "text"));
        // The only MMS was an inbox message, so the sent box must stay empty.
        assertEquals(0, rows(Telephony.Mms.Sent.CONTENT_URI, "_id").size());
    }

    @Test
    public void pickedPositionsRestoreOnlyThoseMessages() {
        SmsRestoreComposer sms = new SmsRestoreComposer(mContext);
        sms.setParentFolderPath(mFolder);
        // Entries follow backup order; index 1 is the sent message, and its body is held in
        // mSubject.
        assertEquals("see you", sms.getRestoreSmsEntrys().get(1).mSubject);
        MmsRestoreComposer mms = new MmsRestoreComposer(mContext);
        mms.setParentFolderPath(mFolder);
        assertEquals("Fotos", mms.getRestoreMmsEntrys().get(0).mSubject);

        // SMS pick "1" keeps only the sent message, and an empty MMS list restores no MMS, unlike
        // null, which restores all.
        restore(new ArrayList<String>(Arrays.asList("1")), new ArrayList<String>());
        assertEquals(0, rows(Telephony.Sms.Inbox.CONTENT_URI, "_id").size());
        assertEquals(Arrays.asList("see you"), rows(Telephony.Sms.Sent.CONTENT_URI, "body"));
        assertEquals(0, rows(Telephony.Mms.CONTENT_URI, "_id").size());
    }

    private void restore(List<String> smsPicks, List<String> mmsPicks) {
        Composer[] composers = { new SmsRestoreComposer(mContext), new MmsRestoreComposer(mContext) };
        for (Composer composer : composers) {
            composer.setParentFolderPath(mFolder);
            // Each composer receives both lists; the pick test shows the SMS composer follows the
            // first and the MMS composer the second.
            composer.setRestoreMsgParams(smsPicks, mmsPicks);
            ContactComposerTest.run(composer);
        }
    }

    private void addSms(int type, String address, String body, long date, int read) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("address", address);
        values.put("body", body);
        values.put("date", date);
        values.put("read", read);
        mResolver.insert(Uri.parse("content://sms"), values);
    }

    /** Each row's values of the columns, joined with "|". */
    private List<String> rows(Uri uri, String... columns) {
        List<String> rows = new ArrayList<String>();
        Cursor c = mResolver.query(uri, columns, null, null, "_id");
        while (c.moveToNext()) {
            // String.valueOf keeps a null first column from throwing in the StringBuilder
            // constructor and turns it into the text null, as append does for later columns.
            StringBuilder row = new StringBuilder(String.valueOf(c.getString(0)));
            for (int i = 1; i < columns.length; i++) {
                row.append('|').append(c.getString(i));
            }
            rows.add(row.toString());
        }
        c.close();
        return rows;
    }
}
