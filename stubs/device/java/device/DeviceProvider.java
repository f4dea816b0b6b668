/*
 * Stand-in for the storage layer the phone's own content providers share: an in-memory SQLite
 * database per provider, and the plain query/insert/update/delete/openFile over it that each
 * provider below maps its URIs onto.
 */
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public abstract class DeviceProvider extends ContentProvider {
    protected SQLiteDatabase mDb;

    /** Where a URI lands: the table (or view) read, the table written, a row filter, and the URI rows are named under. */
    protected static class Target {
        String readTable;
        String writeTable;
        String where;
        String[] whereArgs;
        ContentValues forced;
        Uri base;

        Target(String readTable, String writeTable, Uri base) {
            this.readTable = readTable;
            this.writeTable = writeTable;
            this.base = base;
        }

        Target where(String where, String... args) {
            this.where = where;
            this.whereArgs = args;
            return this;
        }

        Target force(String column, Object value) {
            if (forced == null) {
                forced = new ContentValues();
            }
            if (value instanceof Integer) {
                forced.put(column, (Integer) value);
            } else if (value instanceof Long) {
                forced.put(column, (Long) value);
            } else {
                forced.put(column, (String) value);
            }
            return this;
        }
    }

    /** The SQL that creates this provider's tables, views and triggers. */
    protected abstract String[] schema();

    /** Maps a URI to its table, or null for a URI this provider does not answer. */
    protected abstract Target target(Uri uri);

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        for (String sql : schema()) {
            mDb.execSQL(sql);
        }
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Null for every URI here; the platform's providers give a MIME type for the URIs they
        // answer.
        return null;
    }

    protected static Target byId(Target t, Uri uri) {
        return t.where("_id = ?", uri.getLastPathSegment());
    }

    private Target require(Uri uri) {
        Target t = target(uri);
        if (t == null) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return t;
    }

    private static String join(String a, String b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        return "(" + a + ") AND (" + b + ")";
    }

    private static String[] join(String[] a, String[] b) {
        if (a == null || a.length == 0) {
            return b;
        }
        if (b == null || b.length == 0) {
            return a;
        }
        String[] all = new String[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Target t = require(uri);
        Cursor c = mDb.query(t.readTable, projection, join(t.where, selection), join(t.whereArgs, selectionArgs),
                null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Target t = require(uri);
        ContentValues cv = values == null ? new ContentValues() : new ContentValues(values);
        if (t.forced != null) {
            cv.putAll(t.forced);
        }
        beforeInsert(t, cv);
        long id;
        try {
            id = mDb.insertOrThrow(t.writeTable, "_id", cv);
        } catch (SQLiteConstraintException e) {
            // a row with that _id is already there: refused, as on a phone
            return null;
        }
        afterInsert(t, id);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(t.base, id);
    }

    /** Fills in the values a provider computes itself (dates, defaults) before a row is written. */
    protected void beforeInsert(Target t, ContentValues values) {
    }

    protected void afterInsert(Target t, long id) {
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = require(uri);
        int n = mDb.update(t.writeTable, values, rows(t, selection), join(t.whereArgs, selectionArgs));
        if (n > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = require(uri);
        int n = mDb.delete(t.writeTable, rows(t, selection), join(t.whereArgs, selectionArgs));
        if (n > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return n;
    }

    /** The rows of the written table that the URI and the selection name, also when the URI reads a view. */
    private static String rows(Target t, String selection) {
        String where = join(t.where, selection);
        if (t.readTable.equals(t.writeTable)) {
            return where;
        }
        return "_id IN (SELECT _id FROM " + t.readTable + (where == null ? "" : " WHERE " + where) + ")";
    }

    /** Opens the file named in the row's _data column. */
    protected ParcelFileDescriptor openDataFile(Uri uri, String mode) throws FileNotFoundException {
        Cursor c = query(uri, new String[] {"_data"}, null, null, null);
        String path = null;
        try {
            if (c.moveToFirst()) {
                path = c.getString(0);
            }
        } finally {
            c.close();
        }
        if (path == null) {
            throw new FileNotFoundException("No file for " + uri);
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }
}
