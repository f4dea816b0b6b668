/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts, a dual-SIM vendor build):
 * raw contacts, their data rows and the contacts view with the vendor column
 * indicate_phone_or_sim_contact (-1 for a phone contact). Each raw contact is its own contact; its
 * display name and sort key come from its StructuredName row. content://com.android.contacts/phone_lookup/<number>
 * lists the contacts that have that phone number.
 */
package device;

import android.net.Uri;
import android.provider.ContactsContract;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactsProvider extends DeviceProvider {
    /**
     * Display and sort names come only from the StructuredName row, so a contact without one has a
     * null name. The platform falls back to other data, such as a phone number or email.
     */
    private static final String NAME_ROW = "(SELECT COALESCE(n.data1, TRIM(IFNULL(n.data2, '') || ' ' || IFNULL(n.data3, '')))"
            + " FROM data n WHERE n.raw_contact_id = r._id AND n.mimetype = '"
            + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "' LIMIT 1)";

    /** The kinds of data rows that have a URI of their own: data/phones and data/emails. */
    private static final Map<String, String> KINDS = new HashMap<String, String>();

    static {
        KINDS.put("phones", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        KINDS.put("emails", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
    }

    @Override
    protected String[] schema() {
        StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " raw_contact_id INTEGER NOT NULL, mimetype TEXT, is_primary INTEGER NOT NULL DEFAULT 0,"
                + " is_super_primary INTEGER NOT NULL DEFAULT 0");
        for (int i = 1; i <= 15; i++) {
            data.append(", data").append(i);
        }
        data.append(")");
        return new String[] {
                "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                        + " account_name TEXT, account_type TEXT, deleted INTEGER NOT NULL DEFAULT 0,"
                        + " indicate_phone_or_sim_contact INTEGER NOT NULL DEFAULT -1)",
                data.toString(),
                "CREATE TRIGGER raw_contacts_insert AFTER INSERT ON raw_contacts BEGIN"
                        + " UPDATE raw_contacts SET contact_id = new._id WHERE _id = new._id; END",
                "CREATE TRIGGER raw_contacts_delete AFTER DELETE ON raw_contacts BEGIN"
                        + " DELETE FROM data WHERE raw_contact_id = old._id; END",
                "CREATE VIEW contacts AS SELECT r.contact_id AS _id, " + NAME_ROW + " AS display_name, "
                        + NAME_ROW + " AS sort_key,"
                        + " EXISTS (SELECT 1 FROM data p WHERE p.raw_contact_id = r._id AND p.mimetype = '"
                        + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number,"
                        + " r.indicate_phone_or_sim_contact AS indicate_phone_or_sim_contact"
                        + " FROM raw_contacts r WHERE r.deleted = 0",
                "CREATE VIEW view_data AS SELECT d.*, r.contact_id AS contact_id FROM data d"
                        + " JOIN raw_contacts r ON r._id = d.raw_contact_id",
        };
    }

    @Override
    protected Target target(Uri uri) {
        List<String> seg = uri.getPathSegments();
        String first = seg.isEmpty() ? "" : seg.get(0);
        Uri base = Uri.parse("content://" + ContactsContract.AUTHORITY + "/" + first);
        Target t;
        // The number must equal data1 exactly, unlike the platform's phone lookup, which compares
        // numbers loosely so that differently formatted numbers still match.
        if ("phone_lookup".equals(first)) {
            // content://com.android.contacts/phone_lookup/<number>: the contacts that have that phone number
            return seg.size() == 2 ? new Target("contacts", null, base).where(
                    "_id IN (SELECT contact_id FROM view_data WHERE mimetype = ? AND data1 = ?)",
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, seg.get(1)) : null;
        }
        if ("contacts".equals(first)) {
            t = new Target("contacts", "raw_contacts", base);
            if (seg.size() == 2) {
                return t.where("_id = ?", seg.get(1));
            }
            return seg.size() == 1 ? t : null;
        } else if ("raw_contacts".equals(first)) {
            // Deleting a raw contact removes it and its data at once, whereas the platform only
            // marks it deleted unless a sync adapter calls.
            t = new Target("raw_contacts", "raw_contacts", base);
        } else if ("data".equals(first)) {
            t = new Target("view_data", "data", base);
            String kind = seg.size() >= 2 ? KINDS.get(seg.get(1)) : null;
            if (kind != null) {
                if (seg.size() == 3) {
                    return t.where("mimetype = ? AND _id = ?", kind, seg.get(2));
                }
                return seg.size() == 2 ? t.where("mimetype = ?", kind) : null;
            }
        } else {
            return null;
        }
        if (seg.size() == 2) {
            return byId(t, uri);
        }
        return seg.size() == 1 ? t : null;
    }
}
