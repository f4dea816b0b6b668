/*
 * Stand-in for the notepad app's provider (authority com.lenovo.notepad.provider.NotePad) that the
 * phone ships: its notes and note types.
 */
package device;

import android.net.Uri;

import java.util.List;

public class NotePadProvider extends DeviceProvider {
    static final String AUTHORITY = "com.lenovo.notepad.provider.NotePad";

    @Override
    protected String[] schema() {
        return new String[] {
                "CREATE TABLE notes (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, note TEXT,"
                        + " note_size INTEGER, created INTEGER, modified INTEGER, synctime INTEGER,"
                        + " notetype_id INTEGER, isSearchMarked INTEGER)",
                "CREATE TABLE type_note (_id INTEGER PRIMARY KEY AUTOINCREMENT, notetype TEXT, notetype_num INTEGER)",
        };
    }

    @Override
    protected Target target(Uri uri) {
        List<String> seg = uri.getPathSegments();
        if (seg.isEmpty() || seg.size() > 2 || !("notes".equals(seg.get(0)) || "type_note".equals(seg.get(0)))) {
            return null;
        }
        Target t = new Target(seg.get(0), seg.get(0), Uri.parse("content://" + AUTHORITY + "/" + seg.get(0)));
        return seg.size() == 2 ? byId(t, uri) : t;
    }
}
