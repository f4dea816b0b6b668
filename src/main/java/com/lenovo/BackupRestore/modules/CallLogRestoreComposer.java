/*
 * Loads call records from an XML file in the backup with CallLogXmlParser. Once the module starts,
 * it wipes the call log and inserts each record as a provider row. init fills mRecordList and
 * resets mIdx, and getCount, isAfterLast and onStart read that list, so init must come first. The
 * wipe in onStart happens only when at least one record was parsed. Each entity copies one
 * record's fields into call-log columns and counts as done when the insert returns a row URI.
 */
package com.lenovo.BackupRestore.modules;

import android.content.ContentValues;
import android.content.Context;
import android.provider.CallLog;

import com.lenovo.BackupRestore.utils.FileUtils;
import com.lenovo.BackupRestore.utils.MyLogger;

import java.util.ArrayList;

/**
 * Restores the calls of Calllog/calllog.xml into the call log, replacing the calls there, as the
 * .bk call-log restore does.
 */
public class CallLogRestoreComposer extends Composer {
    private static final String CLASS_TAG = "BackupRestore/CallLogRestoreComposer";
    private ArrayList<CallLogXmlInfo> mRecordList;
    private int mIdx;

    public CallLogRestoreComposer(Context context) {
        super(context);
    }

    public int getModuleType() {
        return 512;
    }

    public int getCount() {
        int count = mRecordList == null ? 0 : mRecordList.size();
        MyLogger.logD(CLASS_TAG, "getCount():" + count);
        return count;
    }

    public boolean init() {
        mIdx = 0;
        String xml = ModuleFiles.readText(mParentFolderPath, "Calllog/calllog.xml");
        if (xml == null) {
            // An unreadable file still leaves an empty list, so the counters report zero and
            // onStart deletes nothing.
            mRecordList = new ArrayList<CallLogXmlInfo>();
            return false;
        }
        mRecordList = CallLogXmlParser.parse(mContext, xml);
        return true;
    }

    public boolean isAfterLast() {
        return mRecordList == null || mIdx >= mRecordList.size();
    }

    protected boolean implementComposeOneEntity() {
        // mIdx moves before the insert, so a record that fails to insert is skipped, not retried.
        CallLogXmlInfo info = mRecordList.get(mIdx++);
        ContentValues values = new ContentValues();
        // Only these nine columns are filled from the record; each goes through
        // putNotNullContentValues rather than a direct put.
        FileUtils.putNotNullContentValues(values, CallLog.Calls.CACHED_NAME, info.getCached_name());
        FileUtils.putNotNullContentValues(values, CallLog.Calls.CACHED_NUMBER_LABEL, info.getCached_number_label());
        FileUtils.putNotNullContentValues(values, CallLog.Calls.CACHED_NUMBER_TYPE, info.getCached_number_type());
        FileUtils.putNotNullContentValues(values, CallLog.Calls.DATE, info.getDate());
        FileUtils.putNotNullContentValues(values, CallLog.Calls.DURATION, info.getDuration());
        FileUtils.putNotNullContentValues(values, CallLog.Calls.IS_READ, info.getIs_read());
        FileUtils.putNotNullContentValues(values, CallLog.Calls.NEW, info.getCallLogNew());
        FileUtils.putNotNullContentValues(values, CallLog.Calls.NUMBER, info.getNumber());
        FileUtils.putNotNullContentValues(values, CallLog.Calls.TYPE, info.getType());
        try {
            // A null URI or any exception from the provider counts as a failed record, and the run
            // continues with the next one.
            return mContext.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values) != null;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void onStart() {
        super.onStart();
        // The existing call log is cleared only when the backup holds records. A failed delete is
        // printed and the inserts still run on top of whatever is left.
        if (getCount() > 0) {
            try {
                mContext.getContentResolver().delete(CallLog.Calls.CONTENT_URI, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
