/*
 * Restores by first parsing the backup's MMS index into records and narrowing them to the picked
 * positions. Each compose call then handles one record: it parses the record's PDU file, persists
 * it into the inbox or the sent box, and sets the new row's read and seen flags from the record.
 * readPdu and parseIndex go through ModuleFiles, so the same code reads a backup folder or a zip.
 * getRestoreMmsEntrys reads the full index separately for the message picker, and its row ids are
 * the positions that init's params select by.
 */
package com.lenovo.BackupRestore.modules;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.Telephony;
import android.util.Xml;

import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.MultimediaMessagePdu;
import com.google.android.mms.pdu.PduParser;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.pdu.SendReq;
import com.lenovo.BackupRestore.SelectMessage.SelectRestoreMsgsView;
import com.lenovo.BackupRestore.utils.MyLogger;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Restores the MMS of the Mms folder (the index mms_backup.xml and one PDU file per message, in a
 * backup folder or the same entries in a .zip backup) into content://mms, each into the box it
 * was backed up from. The MMS params of setRestoreMsgParams, when set, are the zero-based
 * positions of the messages to restore, in index order.
 */
public class MmsRestoreComposer extends Composer {
    private static final String CLASS_TAG = "BackupRestore/MmsRestoreComposer";

    /**
     * The records still to restore, in index order; mIdx is the next one to handle.
     */
    private List<SmsXmlInfo> mRecordList;
    private int mIdx;

    public MmsRestoreComposer(Context context) {
        super(context);
    }

    @Override
    public int getModuleType() {
        return 4;
    }

    @Override
    public int getCount() {
        int count = mRecordList == null ? 0 : mRecordList.size();
        MyLogger.logD(CLASS_TAG, "getCount():" + count);
        return count;
    }

    @Override
    public boolean init() {
        // For params ["0","2"] over three index records, the first and third are kept; null params
        // keep all of them. Returns true even when the index is empty or missing, which leaves a
        // count of 0.
        mRecordList = ModuleFiles.pick(parseIndex(), mMmsParams);
        mIdx = 0;
        MyLogger.logD(CLASS_TAG, "init(): count:" + mRecordList.size());
        return true;
    }

    @Override
    public boolean isAfterLast() {
        return mRecordList == null || mIdx >= mRecordList.size();
    }

    @Override
    protected boolean implementComposeOneEntity() {
        boolean result = false;
        if (!isAfterLast()) {
            // mIdx advances before the work, so a record whose PDU is missing or fails to persist
            // is skipped, not retried.
            SmsXmlInfo record = mRecordList.get(mIdx++);
            GenericPdu pdu = readPdu(record);
            if (pdu != null) {
                // Only a message box of exactly the sent-box value (2) goes to the sent box; any
                // other value, null included, goes to the inbox.
                Uri box = String.valueOf(Telephony.Mms.MESSAGE_BOX_SENT).equals(record.getMsgBox())
                        ? Telephony.Mms.Sent.CONTENT_URI : Telephony.Mms.Inbox.CONTENT_URI;
                try {
                    // Success needs a non-null URI from persist; an exception is logged and counts
                    // as failure.
                    Uri uri = PduPersister.getPduPersister(mContext).persist(pdu, box, true, true, null);
                    if (uri != null) {
                        // The index's read and seen values are applied to the persisted row by a
                        // separate update.
                        ContentValues values = new ContentValues();
                        values.put(Telephony.Mms.READ, record.getIsRead());
                        values.put(Telephony.Mms.SEEN, record.getSeen());
                        mContext.getContentResolver().update(uri, values, null, null);
                        result = true;
                    }
                } catch (Exception e) {
                    MyLogger.logE(CLASS_TAG, "persist failed: " + e);
                }
            }
        }
        MyLogger.logD(CLASS_TAG, "implementComposeOneEntity():" + result);
        return result;
    }

    /**
     * One row per backed-up MMS, in index order, for the message picker: sender (inbox) or first
     * recipient (sent), subject, date and read state.
     */
    public ArrayList<SelectRestoreMsgsView> getRestoreMmsEntrys() {
        ArrayList<SelectRestoreMsgsView> list = new ArrayList<SelectRestoreMsgsView>();
        ArrayList<SmsXmlInfo> all = parseIndex();
        for (int i = 0; i < all.size(); i++) {
            SmsXmlInfo record = all.get(i);
            SelectRestoreMsgsView view = new SelectRestoreMsgsView();
            // The id is the position in the full index, the same numbering that ModuleFiles.pick
            // applies to mMmsParams.
            view.mId = i;
            view.mType = 2;
            view.mHasAttachment = true;
            // A missing or non-numeric box value falls back to the inbox value.
            view.mBoxType = parseInt(record.getMsgBox(), Telephony.Mms.MESSAGE_BOX_INBOX);
            // Index dates are in seconds: "1200" gives 1200000, and a missing or non-numeric date
            // gives 0.
            view.mDate = parseInt(record.getDate(), 0) * 1000L;
            // Unread only when the read flag is exactly "0"; a missing flag counts as read.
            view.mHasUnreadMessages = "0".equals(record.getIsRead());
            view.mSim_id = parseInt(record.getSimID(), 0);
            // Every PDU is read and parsed here, one file per message; a missing or unparsable PDU
            // leaves the subject and address null.
            GenericPdu pdu = readPdu(record);
            if (pdu instanceof MultimediaMessagePdu) {
                EncodedStringValue subject = ((MultimediaMessagePdu) pdu).getSubject();
                view.mSubject = subject == null ? null : subject.getString();
                EncodedStringValue address = pdu.getFrom();
                // Sent messages show the first To address instead of From; an empty or null To
                // list gives null.
                if (pdu instanceof SendReq) {
                    EncodedStringValue[] to = ((SendReq) pdu).getTo();
                    address = to == null || to.length == 0 ? null : to[0];
                }
                view.mRecipientString = address == null ? null : address.getString();
            }
            list.add(view);
        }
        return list;
    }

    /**
     * Integer.parseInt throws NumberFormatException for null as well, so null input also yields
     * def.
     */
    private static int parseInt(String value, int def) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private GenericPdu readPdu(SmsXmlInfo record) {
        // The record's id is the PDU file name, for example "42.pdu", read from Mms/ in the folder
        // or the zip.
        byte[] data = ModuleFiles.readBytes(mParentFolderPath,
                MmsBackupComposer.FOLDER_NAME + File.separator + record.getID());
        if (data == null) {
            return null;
        }
        try {
            // A parse failure is logged and gives null, the same as a missing file; callers treat
            // both as no PDU.
            return new PduParser(data, true).parse();
        } catch (Exception e) {
            MyLogger.logE(CLASS_TAG, "bad pdu " + record.getID() + ": " + e);
            return null;
        }
    }

    /**
     * The records of the index, in document order; empty when it is missing or unreadable.
     */
    private ArrayList<SmsXmlInfo> parseIndex() {
        ArrayList<SmsXmlInfo> list = new ArrayList<SmsXmlInfo>();
        byte[] xml = ModuleFiles.readBytes(mParentFolderPath,
                MmsBackupComposer.FOLDER_NAME + File.separator + MmsBackupComposer.INDEX_NAME);
        if (xml == null) {
            return list;
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new ByteArrayInputStream(xml), "UTF-8");
            // Only start tags named SmsXmlInfo.RECORD are read; all other events, the root element
            // included, are passed over.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG || !SmsXmlInfo.RECORD.equals(parser.getName())) {
                    continue;
                }
                SmsXmlInfo record = new SmsXmlInfo();
                // An absent attribute comes back as null and is stored as null.
                record.setCategory(parser.getAttributeValue(null, SmsXmlInfo.CATEGORY));
                record.setID(parser.getAttributeValue(null, SmsXmlInfo.ID));
                record.setIsRead(parser.getAttributeValue(null, SmsXmlInfo.ISREAD));
                record.setLocalDate(parser.getAttributeValue(null, SmsXmlInfo.LOCALDATE));
                record.setST(parser.getAttributeValue(null, SmsXmlInfo.ST));
                record.setMsgBox(parser.getAttributeValue(null, SmsXmlInfo.MSGBOX));
                record.setDate(parser.getAttributeValue(null, SmsXmlInfo.DATE));
                record.setSize(parser.getAttributeValue(null, SmsXmlInfo.SIZE));
                record.setSeen(parser.getAttributeValue(null, SmsXmlInfo.SEEN));
                record.setSimID(parser.getAttributeValue(null, SmsXmlInfo.SIMID));
                list.add(record);
            }
        } catch (Exception e) {
            // An error partway through the document keeps the records read before it.
            MyLogger.logE(CLASS_TAG, "bad " + MmsBackupComposer.INDEX_NAME + ": " + e);
        }
        return list;
    }
}
