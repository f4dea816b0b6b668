/*
 * Stand-in for the phone's call log provider (authority call_log, a dual-SIM vendor build):
 * content://call_log/calls with the standard columns and the vendor ones the app's call-log records carry.
 */
package device;

import android.net.Uri;

import java.util.List;

public class CallLogProvider extends DeviceProvider {
    @Override
    protected String[] schema() {
        return new String[] {
                "CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER,"
                        + " duration INTEGER, type INTEGER, new INTEGER, name TEXT, numbertype INTEGER,"
                        + " numberlabel TEXT, is_read INTEGER, simid INTEGER, vtcall INTEGER, ip_prefix TEXT,"
                        + " raw_contact_id INTEGER, data_id INTEGER, sub_id INTEGER)",
        };
    }

    @Override
    protected Target target(Uri uri) {
        List<String> seg = uri.getPathSegments();
        if (seg.isEmpty() || !"calls".equals(seg.get(0)) || seg.size() > 2) {
            return null;
        }
        Target t = new Target("calls", "calls", Uri.parse("content://call_log/calls"));
        return seg.size() == 2 ? byId(t, uri) : t;
    }
}
