/*
 * Holds one cursor over a provider table for a backup module. init queries every column of every
 * row and moves to the first, subclasses read the current row and move on in
 * implementComposeOneEntity, and onEnd closes the cursor. A failed or null query leaves mCursor
 * null, which makes the count zero and isAfterLast true.
 */
package com.lenovo.BackupRestore.modules;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lenovo.BackupRestore.utils.MyLogger;

/**
 * A backup module that composes one entity per row of a provider table, in query order.
 */
abstract class CursorBackupComposer extends Composer {
    private final String mTag;
    private final Uri mUri;
    protected Cursor mCursor;

    CursorBackupComposer(Context context, Uri uri, String tag) {
        super(context);
        mUri = uri;
        mTag = tag;
    }

    public int getCount() {
        int count = 0;
        if (mCursor != null && !mCursor.isClosed()) {
            count = mCursor.getCount();
        }
        MyLogger.logD(mTag, "getCount():" + count);
        return count;
    }

    public boolean init() {
        try {
            mCursor = mContext.getContentResolver().query(mUri, null, null, null, null);
        } catch (Exception e) {
            mCursor = null;
        }
        if (mCursor != null) {
            // Positions the cursor on the first row so subclasses can read it at once. On an empty
            // table the cursor already counts as after the last row, so nothing is composed.
            mCursor.moveToFirst();
        }
        return mCursor != null;
    }

    public boolean isAfterLast() {
        return mCursor == null || mCursor.isAfterLast();
    }

    public void onEnd() {
        super.onEnd();
        if (mCursor != null) {
            mCursor.close();
            // Nulled after closing so getCount reports zero and isAfterLast is true after onEnd.
            mCursor = null;
        }
    }
}
