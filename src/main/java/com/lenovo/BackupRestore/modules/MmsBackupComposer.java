/*
 * Backs up MMS by walking two cursors, inbox first and then sent box, one message per
 * implementComposeOneEntity call. Each row's id loads the stored PDU, which is re-encoded to bytes
 * and written as its own file, and SmsXmlComposer builds one index record for it in memory. The
 * base class drives the calls in an order the code depends on: init opens the cursors, onStart
 * reads their count to decide whether to create the folder and the index composer, each compose
 * call advances one cursor, and onEnd writes the index and closes the cursors. The cursor array
 * and the URI array share indexes: 0 is the inbox and 1 is the sent box.
 */
package com.lenovo.BackupRestore.modules;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.PduComposer;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.pdu.RetrieveConf;
import com.google.android.mms.pdu.SendReq;
import com.lenovo.BackupRestore.utils.Constants;
import com.lenovo.BackupRestore.utils.MyLogger;
import com.lenovo.appfeatrue.AppFeatrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * MMS backup composer: writes each message of the inbox and the sent box as an encoded PDU file
 * Mms/<id>.pdu, and the index Mms/mms_backup.xml (one SmsXmlInfo record per message: box, read,
 * date, size, seen, sim and the PDU file name in _id).
 */
public class MmsBackupComposer extends Composer {
    private static final String CLASS_TAG = "BackupRestore/MmsBackupComposer";
    static final String FOLDER_NAME = "Mms";
    static final String INDEX_NAME = "mms_backup.xml";
    static final String PDU_EXT = ".pdu";
    private static final String COLUMN_NAME_SIM_ID = "sim_id";

    /**
     * Position matters here: init pairs index 0 with the inbox params and index 1 with the
     * sent-box params, and the compose step drains the earlier cursor first.
     */
    private static final Uri[] mMmsUriArray = {
            Telephony.Mms.Inbox.CONTENT_URI, Telephony.Mms.Sent.CONTENT_URI };
    /**
     * A slot stays null when its box is skipped or its query fails; getCount, isAfterLast and
     * onEnd all treat null as empty.
     */
    private Cursor[] mMmsCursorArray = new Cursor[] { null, null };

    /**
     * Null until onStart finds messages to back up, and again after onEnd; while it is null the
     * compose step writes no files and returns false.
     */
    private SmsXmlComposer mXmlComposer;
    /**
     * Absolute path of the Mms folder, set together with mXmlComposer in onStart.
     */
    private String mFolderPath;

    public MmsBackupComposer(Context context) {
        super(context);
    }

    @Override
    public int getModuleType() {
        return 4;
    }

    @Override
    public int getCount() {
        // Closed cursors count as zero, so after onEnd this returns 0.
        int count = 0;
        for (Cursor cur : mMmsCursorArray) {
            if (cur != null && !cur.isClosed()) {
                count += cur.getCount();
            }
        }
        MyLogger.logD(CLASS_TAG, "getCount():" + count);
        return count;
    }

    /**
     * Queries both boxes without notification indications and delivery reports. Like the SMS
     * backup, null params mean the whole box and an empty list none of it.
     */
    @Override
    public boolean init() {
        boolean result = false;
        // Indexes match mMmsUriArray. A null list selects the whole box, and an empty list skips
        // the box and leaves its cursor slot as it was.
        List<?>[] params = { mMmsInboxParams, mMmsSentboxParams };
        for (int i = 0; i < mMmsUriArray.length; i++) {
            if (params[i] != null && params[i].size() == 0) {
                continue;
            }
            // The two placeholders take the excluded m_type values from
            // Constants.MMS_EXCLUDE_TYPE_ARGU, which head the argument list.
            StringBuilder select = new StringBuilder("m_type <> ? AND m_type <> ?");
            List<String> args = new ArrayList<String>(Arrays.asList(Constants.MMS_EXCLUDE_TYPE_ARGU));
            // For ids 5 and 9 this builds "m_type <> ? AND m_type <> ? AND _id IN (?,?)" and adds
            // "5" and "9" to the args; a null id adds no placeholder.
            if (params[i] != null) {
                select.append(" AND _id IN (");
                for (Object id : params[i]) {
                    if (id != null) {
                        select.append("?,");
                        args.add(id.toString());
                    }
                }
                // Replaces the comma after the last placeholder with the closing parenthesis.
                select.setCharAt(select.length() - 1, ')');
            }
            try {
                mMmsCursorArray[i] = mContext.getContentResolver().query(mMmsUriArray[i], null,
                        select.toString(), args.toArray(new String[args.size()]), "date ASC");
            } catch (Exception e) {
                MyLogger.logE(CLASS_TAG, "init() query failed: " + e);
            }
            // A box counts as ready even when its cursor is empty, so result is true as soon as
            // one query returns a cursor; moveToFirst positions it for the compose step's reads.
            if (mMmsCursorArray[i] != null) {
                mMmsCursorArray[i].moveToFirst();
                result = true;
            }
        }
        MyLogger.logD(CLASS_TAG, "init():" + result + ",count:" + getCount());
        return result;
    }

    @Override
    public boolean isAfterLast() {
        boolean result = true;
        for (Cursor cur : mMmsCursorArray) {
            if (cur != null && !cur.isAfterLast()) {
                result = false;
                break;
            }
        }
        return result;
    }

    @Override
    protected boolean implementComposeOneEntity() {
        boolean result = false;
        Cursor cur = null;
        // Takes the first cursor not yet past its end, so every inbox message is composed before
        // any sent message.
        for (Cursor c : mMmsCursorArray) {
            if (c != null && !c.isAfterLast()) {
                cur = c;
                break;
            }
        }
        // Reached only when the caller skips the isAfterLast check; no cursor is moved.
        if (cur == null) {
            return false;
        }
        try {
            long id = cur.getLong(cur.getColumnIndex(Telephony.Mms._ID));
            // The row id addresses the message under the MMS content URI, and PduPersister loads
            // the stored parts back into a PDU object.
            GenericPdu pdu = PduPersister.getPduPersister(mContext).load(
                    ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, id));
            // the encoder needs a transaction id, which a stored message may lack
            if (pdu instanceof RetrieveConf && ((RetrieveConf) pdu).getTransactionId() == null) {
                ((RetrieveConf) pdu).setTransactionId(String.valueOf(id).getBytes());
            } else if (pdu instanceof SendReq && ((SendReq) pdu).getTransactionId() == null) {
                ((SendReq) pdu).setTransactionId(String.valueOf(id).getBytes());
            }
            // For example, message id 42 without a transaction id gets the bytes of "42" above. A
            // null result from make leaves no file and no record, and the step returns false.
            byte[] data = new PduComposer(mContext, pdu).make();
            // The PDU file is written before the record, so a failing index add can leave a file
            // with no record.
            if (data != null && mXmlComposer != null) {
                String fileName = id + PDU_EXT;
                FileOutputStream out = new FileOutputStream(new File(mFolderPath, fileName));
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                // DATE is read as seconds, and setLocalDate gets milliseconds: 1200 becomes
                // 1200000, while setDate keeps 1200.
                long date = cur.getLong(cur.getColumnIndex(Telephony.Mms.DATE));
                SmsXmlInfo record = new SmsXmlInfo();
                record.setCategory("mms");
                record.setID(fileName);
                // getString falls back to the given default when a column is missing or null; for
                // example, the message box becomes "1" when MESSAGE_BOX has no value.
                record.setIsRead(getString(cur, Telephony.Mms.READ, "0"));
                record.setLocalDate(String.valueOf(date * 1000L));
                record.setST(getString(cur, Telephony.Mms.STATUS, "0"));
                record.setMsgBox(getString(cur, Telephony.Mms.MESSAGE_BOX, "1"));
                record.setDate(String.valueOf(date));
                // Size is the length of the encoded PDU in bytes, not a provider column.
                record.setSize(String.valueOf(data.length));
                record.setSeen(getString(cur, Telephony.Mms.SEEN, "0"));
                // The sim id is read from the sim_id column only when the AppFeatrue platform
                // check passes; otherwise it is "0".
                record.setSimID(AppFeatrue.IsMtkPlatform(mContext)
                        ? getString(cur, COLUMN_NAME_SIM_ID, "0") : "0");
                // The step's result is whatever the index composer reports for this record.
                result = mXmlComposer.addOneSmsRecord(record);
            }
        } catch (IOException e) {
            // Failures to write the file reach the reporter; any other failure, such as a PDU that
            // fails to load or encode, is only logged.
            if (mReporter != null) {
                mReporter.onErr(e);
            }
        } catch (Exception e) {
            MyLogger.logE(CLASS_TAG, "compose failed: " + e);
        } finally {
            // one bad message is skipped, not retried
            cur.moveToNext();
        }
        MyLogger.logD(CLASS_TAG, "implementComposeOneEntity():" + result);
        return result;
    }

    /**
     * The number of MMS in the inbox and the sent box that a backup of all of them would write.
     */
    public static int peekTotal(Context context) {
        // Uses its own short-lived cursors that fetch only _id and ignore the inbox and sent
        // params, so the total can exceed what init selects; a box whose query throws adds
        // nothing.
        int count = 0;
        for (Uri uri : mMmsUriArray) {
            Cursor cur = null;
            try {
                cur = context.getContentResolver().query(uri, new String[] { Telephony.Mms._ID },
                        "m_type <> ? AND m_type <> ?", Constants.MMS_EXCLUDE_TYPE_ARGU, null);
                if (cur != null) {
                    count += cur.getCount();
                }
            } catch (Exception e) {
                // skip this box
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }
        }
        return count;
    }

    private static String getString(Cursor cur, String column, String def) {
        int index = cur.getColumnIndex(column);
        // Returns def both when the column is absent (index -1) and when its value is null, so
        // these record fields never get null from here.
        String value = index == -1 ? null : cur.getString(index);
        return value == null ? def : value;
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Nothing is created when both boxes are empty.
        if (getCount() > 0) {
            // init must run first, since getCount reads the open cursors.
            File path = new File(mParentFolderPath + File.separator + FOLDER_NAME);
            if (!path.exists()) {
                path.mkdirs();
            }
            mFolderPath = path.getAbsolutePath();
            mXmlComposer = new SmsXmlComposer();
            mXmlComposer.startCompose();
        }
    }

    /**
     * Writes the index before the result is reported.
     */
    @Override
    public final void onEnd() {
        // Skipped when onStart created no composer, so a backup with no messages writes no index
        // file.
        if (mXmlComposer != null) {
            mXmlComposer.endCompose();
            try {
                FileOutputStream out = new FileOutputStream(new File(mFolderPath, INDEX_NAME));
                try {
                    // The index is written as UTF-8 bytes, the same encoding the restore side
                    // parses it with.
                    out.write(mXmlComposer.getXmlInfo().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                MyLogger.logE(CLASS_TAG, "write " + INDEX_NAME + " failed");
                if (mReporter != null) {
                    mReporter.onErr(e);
                }
            }
            // Cleared so a second onEnd does not write the index again.
            mXmlComposer = null;
        }
        super.onEnd();
        // The cursors are closed after the base class finishes; getCount then returns 0.
        for (Cursor cur : mMmsCursorArray) {
            if (cur != null) {
                cur.close();
            }
        }
    }
}
