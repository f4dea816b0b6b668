/*
 * init reads the whole JSON text through ModuleFiles, which handles both folder and zip backups,
 * and unpacks each top-level JSON object into an Sms held in memory. Each compose call then
 * inserts the next one through the SMS provider. Both the selection and the filtering happen in
 * init, so getCount is the number of inserts to expect.
 */
package com.lenovo.BackupRestore.modules;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.lenovo.BackupRestore.json.sms.Sms;
import com.lenovo.BackupRestore.utils.MyLogger;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Restores SMS kept in the older layout, Sms/sms.json: the JSON message records of a .bk backup
 * (json.sms.Sms), one after another. Drafts are skipped, as the .bk restore does. With
 * setRestoreMsgParams, only the records at the given positions are restored.
 */
public class OldSmsRestoreComposer extends Composer {
    private static final String CLASS_TAG = "BackupRestore/OldSmsRestoreComposer";
    private ArrayList<Sms> mSmsList;
    private int mIdx;

    public OldSmsRestoreComposer(Context context) {
        super(context);
    }

    public int getModuleType() {
        return 2;
    }

    public int getCount() {
        int count = mSmsList == null ? 0 : mSmsList.size();
        MyLogger.logD(CLASS_TAG, "getCount():" + count);
        return count;
    }

    public boolean init() {
        mIdx = 0;
        mSmsList = new ArrayList<Sms>();
        // A missing or unreadable file makes init return false with an empty list, so getCount is
        // 0.
        String text = ModuleFiles.readText(mParentFolderPath, "Sms/sms.json");
        if (text == null) {
            return false;
        }
        try {
            JSONTokener tokener = new JSONTokener(text);
            int position = 0;
            // nextClean returns 0 at the end of the text; back() returns the character it consumed
            // so that nextValue reads the whole value.
            while (tokener.nextClean() != 0) {
                tokener.back();
                Object value = tokener.nextValue();
                // A value that is not an object is skipped without advancing position.
                if (!(value instanceof JSONObject)) {
                    continue;
                }
                Sms sms = new Sms();
                sms.unpack(value.toString());
                // position counts every object, kept or not, so the params refer to places in the
                // file; with params ["1"], only the second object is considered.
                if (mSmsParams == null || mSmsParams.contains(String.valueOf(position))) {
                    // A picked record of type "3" still uses up its position but is not added.
                    if (!"3".equals(sms.getType())) {
                        mSmsList.add(sms);
                    }
                }
                position++;
            }
        } catch (JSONException e) {
            // A parse error keeps the records read before it, and init still returns true.
            e.printStackTrace();
        }
        return true;
    }

    public boolean isAfterLast() {
        return mSmsList == null || mIdx >= mSmsList.size();
    }

    protected boolean implementComposeOneEntity() {
        // There is no bounds check here, so the caller must check isAfterLast first; mIdx advances
        // even when the insert fails.
        ContentValues values = mSmsList.get(mIdx++).getContentValues();
        // the backed-up row id is not the new row's
        values.remove(Sms.SmsProviderConsts.ID);
        try {
            // Success means the provider returned a row URI; any exception counts as failure.
            return mContext.getContentResolver().insert(Uri.parse(Sms.SmsProviderConsts.URI_ALL), values) != null;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
