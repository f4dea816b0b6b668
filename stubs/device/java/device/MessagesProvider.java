/*
 * Stand-in for the phone's telephony providers (authorities sms, mms and mms-sms, a dual-SIM vendor build):
 * the sms table with its inbox (type 1) and sent (type 2) folders; the mms (pdu) table with its inbox
 * (msg_box 1) and sent (msg_box 2) folders, each message's addr rows and part rows, part data kept in
 * files opened through content://mms/part/<id>; the conversation threads that
 * content://mms-sms/threadID hands out; and the vendor folders content://mms-sms/inbox and /sentbox,
 * which list the SMS and MMS of one folder together.
 */
package device;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessagesProvider extends DeviceProvider {
    private static final String FOLDER = "SELECT _id, 'sms' AS transport_type, read, date, body, NULL AS sub,"
            + " NULL AS sub_cs, address FROM sms WHERE type = %1$d"
            + " UNION ALL SELECT _id, 'mms' AS transport_type, read, date * 1000 AS date, NULL AS body, sub, sub_cs,"
            + " NULL AS address FROM pdu WHERE msg_box = %1$d";

    @Override
    protected String[] schema() {
        return new String[] {
                "CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT,"
                        + " person INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0, protocol INTEGER,"
                        + " read INTEGER DEFAULT 0, status INTEGER DEFAULT -1, type INTEGER,"
                        + " reply_path_present INTEGER, subject TEXT, body TEXT, service_center TEXT,"
                        + " locked INTEGER DEFAULT 0, error_code INTEGER DEFAULT 0, seen INTEGER DEFAULT 0,"
                        + " sim_id INTEGER DEFAULT -1)",
                "CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, date INTEGER,"
                        + " date_sent INTEGER DEFAULT 0, msg_box INTEGER, read INTEGER DEFAULT 0, m_id TEXT,"
                        + " sub TEXT, sub_cs INTEGER, ct_t TEXT, ct_l TEXT, exp INTEGER, m_cls TEXT, m_type INTEGER,"
                        + " v INTEGER, m_size INTEGER, pri INTEGER, rr INTEGER, rpt_a INTEGER, resp_st INTEGER,"
                        + " st INTEGER, tr_id TEXT, retr_st INTEGER, retr_txt TEXT, retr_txt_cs INTEGER,"
                        + " read_status INTEGER, ct_cls INTEGER, resp_txt TEXT, d_tm INTEGER, d_rpt INTEGER,"
                        + " locked INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, text_only INTEGER DEFAULT 0,"
                        + " sim_id INTEGER DEFAULT -1)",
                "CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, contact_id INTEGER,"
                        + " address TEXT, type INTEGER, charset INTEGER)",
                "CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, seq INTEGER DEFAULT 0,"
                        + " ct TEXT, name TEXT, chset INTEGER, cd TEXT, fn TEXT, cid TEXT, cl TEXT, ctt_s INTEGER,"
                        + " ctt_t TEXT, _data TEXT, text TEXT)",
                "CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, recipient_ids TEXT UNIQUE)",
                "CREATE TRIGGER pdu_delete AFTER DELETE ON pdu BEGIN"
                        + " DELETE FROM addr WHERE msg_id = old._id; DELETE FROM part WHERE mid = old._id; END",
                "CREATE VIEW folder_inbox AS " + String.format(FOLDER, 1),
                "CREATE VIEW folder_sentbox AS " + String.format(FOLDER, 2),
        };
    }

    @Override
    protected Target target(Uri uri) {
        String authority = uri.getAuthority();
        List<String> seg = uri.getPathSegments();
        int n = seg.size();
        String first = n == 0 ? "" : seg.get(0);
        if ("sms".equals(authority)) {
            Target t = new Target("sms", "sms", Uri.parse("content://sms"));
            if (n == 0) {
                return t;
            }
            if (n == 1 && isId(first)) {
                return byId(t, uri);
            }
            int type = "inbox".equals(first) ? 1 : "sent".equals(first) ? 2 : 0;
            if (type == 0 || n > 2) {
                return null;
            }
            t.base = Uri.parse("content://sms/" + first);
            t.where("type = ?", String.valueOf(type)).force("type", type);
            return n == 2 ? t.where("type = ? AND _id = ?", String.valueOf(type), seg.get(1)) : t;
        }
        if ("mms".equals(authority)) {
            Target t = new Target("pdu", "pdu", Uri.parse("content://mms"));
            if (n == 0) {
                return t;
            }
            if (n == 1 && isId(first)) {
                return byId(t, uri);
            }
            if (n == 2 && "part".equals(first)) {
                return byId(new Target("part", "part", Uri.parse("content://mms/part")), uri);
            }
            if (n == 2 && isId(first) && "part".equals(seg.get(1))) {
                return new Target("part", "part", Uri.parse("content://mms/part")).where("mid = ?", first)
                        .force("mid", Long.valueOf(first));
            }
            if (n == 2 && isId(first) && "addr".equals(seg.get(1))) {
                return new Target("addr", "addr", Uri.parse("content://mms/addr")).where("msg_id = ?", first)
                        .force("msg_id", Long.valueOf(first));
            }
            int box = "inbox".equals(first) ? 1 : "sent".equals(first) ? 2 : 0;
            if (box == 0 || n > 2) {
                return null;
            }
            t.base = Uri.parse("content://mms/" + first);
            t.where("msg_box = ?", String.valueOf(box)).force("msg_box", box);
            return n == 2 ? t.where("msg_box = ? AND _id = ?", String.valueOf(box), seg.get(1)) : t;
        }
        // Of the mms-sms URIs, only the vendor folders and threadID answer here. Others the
        // platform serves, such as conversations, throw IllegalArgumentException in this stub.
        if ("mms-sms".equals(authority) && n == 1 && ("inbox".equals(first) || "sentbox".equals(first))) {
            return new Target("folder_" + first, "folder_" + first, Uri.parse("content://mms-sms/" + first));
        }
        return null;
    }

    private static boolean isId(String segment) {
        return segment.matches("\\d+");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if ("mms-sms".equals(uri.getAuthority()) && "/threadID".equals(uri.getPath())) {
            return threadId(uri.getQueryParameters("recipient"));
        }
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    /** The conversation of these recipients, created on first use (Telephony.Threads.getOrCreateThreadId). */
    private Cursor threadId(List<String> recipients) {
        // The thread key is the sorted recipient strings as given, so differently formatted forms
        // of one number get separate threads. The platform maps recipients to canonical addresses
        // and compares numbers loosely. The thread rows here also carry no date, snippet or
        // message count.
        List<String> sorted = new ArrayList<String>(recipients);
        Collections.sort(sorted);
        String key = android.text.TextUtils.join(" ", sorted);
        ContentValues cv = new ContentValues();
        cv.put("recipient_ids", key);
        mDb.insertWithOnConflict("threads", null, cv, android.database.sqlite.SQLiteDatabase.CONFLICT_IGNORE);
        return mDb.rawQuery("SELECT _id FROM threads WHERE recipient_ids = ?", new String[] {key});
    }

    @Override
    protected void beforeInsert(Target t, ContentValues values) {
        // An SMS insert without thread_id keeps it null here, where the platform's SMS provider
        // assigns the thread of the message's address.
        if ("sms".equals(t.writeTable)) {
            if (values.get("date") == null) {
                values.put("date", System.currentTimeMillis());
            }
            if (values.get("type") == null) {
                values.put("type", 1);
            }
        } else if ("pdu".equals(t.writeTable)) {
            if (values.get("date") == null) {
                values.put("date", System.currentTimeMillis() / 1000L);
            }
        }
    }

    @Override
    protected void afterInsert(Target t, long id) {
        if ("part".equals(t.writeTable)) {
            File dir = getContext().getDir("mms_parts", 0);
            ContentValues cv = new ContentValues();
            cv.put("_data", new File(dir, "PART_" + id).getPath());
            mDb.update("part", cv, "_id = ?", new String[] {String.valueOf(id)});
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> seg = uri.getPathSegments();
        if (!"mms".equals(uri.getAuthority()) || seg.size() != 2 || !"part".equals(seg.get(0))) {
            throw new FileNotFoundException("No file for " + uri);
        }
        return openDataFile(uri, mode);
    }
}
