package com.lenovo.BackupRestore.modules;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.SIMInfo;
import android.provider.Telephony;

import com.lenovo.BackupRestore.SelectMessage.SelectRestoreMsgsView;
import com.lenovo.BackupRestore.utils.MyLogger;
import com.lenovo.appfeatrue.AppFeatrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Restores the SMS of Sms/sms.vmsg (the vMessage file SmsBackupComposer writes, in a backup
 * folder or the same entry in a .zip backup) into content://sms. The SMS params of
 * setRestoreMsgParams, when set, are the zero-based positions of the messages to restore.
 */
public class SmsRestoreComposer extends Composer {
    private static final String CLASS_TAG = "BackupRestore/SmsRestoreComposer";
    private static final String ENTRY_NAME = "Sms" + File.separator + "sms.vmsg";
    private static final Uri SMS_URI = Uri.parse("content://sms");

    private static final String BEGIN_VMSG = "BEGIN:VMSG";
    private static final String END_VMSG = "END:VMSG";
    private static final String END_VBODY = "END:VBODY";
    private static final String FROMTEL = "TEL:";
    private static final String XBOX = "X-BOX:";
    private static final String XREAD = "X-READ:";
    private static final String XSEEN = "X-SEEN:";
    private static final String XSIMID = "X-SIMID:";
    private static final String XLOCKED = "X-LOCKED:";
    private static final String DATE = "Date:";
    private static final String SUBJECT = "Subject";
    private static final String SIM_ID = "sim_id";

    /**
     * Null until init; afterwards it holds the selected records in file order, with sim_id still
     * holding the value read from the file.
     */
    private List<ContentValues> mRecordList;
    /**
     * Index of the next record to insert. It advances even when the insert fails, so a failed
     * message is skipped and not retried.
     */
    private int mIdx;

    public SmsRestoreComposer(Context context) {
        super(context);
    }

    @Override
    public int getModuleType() {
        return 2;
    }

    @Override
    public int getCount() {
        int count = mRecordList == null ? 0 : mRecordList.size();
        MyLogger.logD(CLASS_TAG, "getCount():" + count);
        return count;
    }

    @Override
    public boolean init() {
        // Each init reads and parses the file again, so calling it twice restarts from the first
        // selected message.
        mRecordList = ModuleFiles.pick(parseVmsg(), mSmsParams);
        mIdx = 0;
        MyLogger.logD(CLASS_TAG, "init(): count:" + mRecordList.size());
        return true;
    }

    @Override
    public boolean isAfterLast() {
        // Also true before init, so composing first inserts nothing and returns false.
        return mRecordList == null || mIdx >= mRecordList.size();
    }

    @Override
    protected boolean implementComposeOneEntity() {
        boolean result = false;
        if (!isAfterLast()) {
            // Works on a copy so that the record kept in mRecordList still holds the slot value
            // after sim_id is rewritten below.
            ContentValues values = new ContentValues(mRecordList.get(mIdx++));
            if (values.containsKey(SIM_ID)) {
                // X-SIMID holds the slot + 1; the provider wants that SIM's id
                SIMInfo sim = SIMInfo.getSIMInfoBySlot(mContext, values.getAsInteger(SIM_ID) - 1);
                values.remove(SIM_ID);
                // With no SIM in that slot, sim_id is dropped and the message is inserted without
                // it. For example, X-SIMID:2 looks up slot 1.
                if (sim != null) {
                    values.put(SIM_ID, sim.mSimId);
                }
            }
            try {
                // The result is true only when the provider returns a row Uri. Any exception is
                // logged and counted as a failure, and the next call moves on to the next record.
                result = mContext.getContentResolver().insert(SMS_URI, values) != null;
            } catch (Exception e) {
                MyLogger.logE(CLASS_TAG, "insert failed: " + e);
            }
        }
        MyLogger.logD(CLASS_TAG, "implementComposeOneEntity():" + result);
        return result;
    }

    /**
     * One row per backed-up SMS, in file order, for the message picker.
     */
    public ArrayList<SelectRestoreMsgsView> getRestoreSmsEntrys() {
        ArrayList<SelectRestoreMsgsView> list = new ArrayList<SelectRestoreMsgsView>();
        ArrayList<ContentValues> all = parseVmsg();
        for (int i = 0; i < all.size(); i++) {
            ContentValues values = all.get(i);
            SelectRestoreMsgsView view = new SelectRestoreMsgsView();
            // The id is the message's position in the whole file, not in the filtered list. That
            // position is what the SMS params select by.
            view.mId = i;
            // The picker row gets the message body as its subject.
            view.mType = 1;
            view.mRecipientString = values.getAsString(Telephony.Sms.ADDRESS);
            view.mSubject = values.getAsString(Telephony.Sms.BODY);
            Long date = values.getAsLong(Telephony.Sms.DATE);
            view.mDate = date == null ? 0 : date;
            Integer type = values.getAsInteger(Telephony.Sms.TYPE);
            // A block without an X-BOX line is shown as inbox, the same default the parser uses
            // for unknown boxes.
            view.mBoxType = type == null ? Telephony.Sms.MESSAGE_TYPE_INBOX : type;
            Integer read = values.getAsInteger(Telephony.Sms.READ);
            // Unread only when X-READ said UNREAD; a missing X-READ shows as read.
            view.mHasUnreadMessages = read != null && read == 0;
            Integer sim = values.getAsInteger(SIM_ID);
            // This is the raw value from the file, not converted to a SIM id, and it is 0 when
            // X-SIMID was absent or the platform is not IsMtkPlatform.
            view.mSim_id = sim == null ? 0 : sim;
            list.add(view);
        }
        return list;
    }

    /**
     * Parses every VMSG block into the content://sms values (address, body, date, read, seen,
     * type, locked, and where AppFeatrue.IsMtkPlatform the slot in sim_id).
     */
    private ArrayList<ContentValues> parseVmsg() {
        ArrayList<ContentValues> list = new ArrayList<ContentValues>();
        byte[] content = ModuleFiles.readBytes(mParentFolderPath, ENTRY_NAME);
        // A missing or unreadable entry gives an empty list, so init succeeds with a count of 0.
        if (content == null) {
            return list;
        }
        // sms.vmsg is written in the platform default charset
        String[] lines = new String(content).split("\r?\n");
        boolean isMtk = AppFeatrue.IsMtkPlatform(mContext);
        // kk reads hours as 1 to 24, and the time is taken in the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd kk:mm:ss.SSS");
        ContentValues values = null;
        // Lines outside a BEGIN/END pair are ignored. A block with no END:VMSG before the end of
        // the file is dropped, and a second BEGIN:VMSG inside an open block discards the partial
        // record.
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line.equals(BEGIN_VMSG)) {
                values = new ContentValues();
            } else if (values == null) {
                continue;
            } else if (line.equals(END_VMSG)) {
                list.add(values);
                values = null;
            } else if (line.startsWith(FROMTEL) && !values.containsKey(Telephony.Sms.ADDRESS)) {
                values.put(Telephony.Sms.ADDRESS, line.substring(FROMTEL.length()));
            } else if (line.startsWith(XBOX)) {
                // Any box other than SENDBOX, including an empty value, maps to inbox.
                values.put(Telephony.Sms.TYPE, "SENDBOX".equals(line.substring(XBOX.length()))
                        ? Telephony.Sms.MESSAGE_TYPE_SENT : Telephony.Sms.MESSAGE_TYPE_INBOX);
            } else if (line.startsWith(XREAD)) {
                // Any value but UNREAD counts as read.
                values.put(Telephony.Sms.READ, "UNREAD".equals(line.substring(XREAD.length())) ? 0 : 1);
            } else if (line.startsWith(XSEEN)) {
                putInt(values, Telephony.Sms.SEEN, line.substring(XSEEN.length()));
            } else if (line.startsWith(XSIMID)) {
                // Off IsMtkPlatform, X-SIMID is skipped, so sim_id is never set and no SIM lookup
                // happens on restore.
                if (isMtk) {
                    putInt(values, SIM_ID, line.substring(XSIMID.length()));
                }
            } else if (line.startsWith(XLOCKED)) {
                values.put(Telephony.Sms.LOCKED, "LOCKED".equals(line.substring(XLOCKED.length())) ? 1 : 0);
            } else if (line.startsWith(DATE)) {
                try {
                    // An unparsable date is logged and left unset, so the provider's default
                    // applies.
                    values.put(Telephony.Sms.DATE, sdf.parse(line.substring(DATE.length())).getTime());
                } catch (ParseException e) {
                    MyLogger.logE(CLASS_TAG, "bad date: " + line);
                }
            } else if (line.startsWith(SUBJECT)) {
                // The encoded body follows the colon; a line ending in "=" is a soft break and
                // continues on the next line.
                StringBuilder encoded = new StringBuilder(line.substring(line.indexOf(':') + 1));
                // For example, a line ending in "Hel=" followed by a line "lo" gives "Hello".
                // Joining stops at the last line of the file.
                while (encoded.length() > 0 && encoded.charAt(encoded.length() - 1) == '='
                        && i + 1 < lines.length) {
                    encoded.setLength(encoded.length() - 1);
                    encoded.append(lines[++i]);
                }
                String body = decodeQuotedPrintable(encoded.toString());
                // Any "/END:VBODY" inside the text is turned back into "END:VBODY".
                values.put(Telephony.Sms.BODY, body.replace("/" + END_VBODY, END_VBODY));
            }
        }
        return list;
    }

    /**
     * Surrounding spaces are trimmed before parsing, so "X-SEEN: 1" gives 1.
     */
    private static void putInt(ContentValues values, String key, String value) {
        try {
            values.put(key, Integer.parseInt(value.trim()));
        } catch (NumberFormatException e) {
            // a missing value stays unset
        }
    }

    private static String decodeQuotedPrintable(String encoded) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < encoded.length(); i++) {
            char c = encoded.charAt(i);
            // Needs two characters after '='. For example, "=41" writes byte 0x41 and skips both
            // hex digits. A '=' near the end, or one followed by non-hex, is written as a plain
            // character.
            if (c == '=' && i + 2 < encoded.length()) {
                try {
                    out.write(Integer.parseInt(encoded.substring(i + 1, i + 3), 16));
                    i += 2;
                    continue;
                } catch (NumberFormatException e) {
                    // not an escape: kept as it is
                }
            }
            out.write(c);
        }
        try {
            // The collected bytes are read as UTF-8; the platform default charset is used only if
            // UTF-8 is unsupported.
            return out.toString("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return out.toString();
        }
    }
}
