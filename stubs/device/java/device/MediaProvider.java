/*
 * Stand-in for the phone's media provider (authority media): the MediaStore image and audio rows of
 * the external storage, each naming its file in _data.
 */
package device;

import android.net.Uri;

import java.util.List;

public class MediaProvider extends DeviceProvider {
    private static final String COLUMNS = " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
            + " title TEXT, mime_type TEXT, _size INTEGER, date_added INTEGER, date_modified INTEGER)";

    @Override
    protected String[] schema() {
        return new String[] {"CREATE TABLE images" + COLUMNS, "CREATE TABLE audio" + COLUMNS};
    }

    @Override
    protected Target target(Uri uri) {
        // content://media/<volume>/images/media[/<id>] and content://media/<volume>/audio/media[/<id>]
        List<String> seg = uri.getPathSegments();
        if (seg.size() < 3 || seg.size() > 4 || !seg.get(0).startsWith("external") || !"media".equals(seg.get(2))
                || !("images".equals(seg.get(1)) || "audio".equals(seg.get(1)))) {
            return null;
        }
        Target t = new Target(seg.get(1), seg.get(1),
                Uri.parse("content://media/" + seg.get(0) + "/" + seg.get(1) + "/media"));
        return seg.size() == 4 ? byId(t, uri) : t;
    }
}
