/*
 * Stand-in for the phone's SIM phonebook provider (authority icc): the SIM's abbreviated dialling
 * numbers at content://icc/adn, rows of _id, name, number and emails. As on a phone, an insert names the
 * entry with the key "tag".
 */
package device;

import android.content.ContentValues;
import android.net.Uri;

public class IccProvider extends DeviceProvider {
    @Override
    protected String[] schema() {
        return new String[] {
                "CREATE TABLE adn (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, number TEXT, emails TEXT)",
        };
    }

    @Override
    protected Target target(Uri uri) {
        if (!"/adn".equals(uri.getPath())) {
            return null;
        }
        return new Target("adn", "adn", Uri.parse("content://icc/adn"));
    }

    @Override
    protected void beforeInsert(Target t, ContentValues values) {
        if (values.containsKey("tag")) {
            values.put("name", values.getAsString("tag"));
            values.remove("tag");
        }
    }
}
