/*
 * Restores SMS records from backup JSON while skipping any message whose date already exists on
 * the phone. At the start of the SMS entity type, it prepares the shared SmsBatch pool and opens a
 * cursor over the dates of the phone's messages, newest first. Each entity is then unpacked into
 * an Sms and returned, or replaced with null if it is a duplicate. At the end of the type, pending
 * inserts are flushed and the cursor is closed. The duplicate filter only works between these
 * begin and end calls, because outside them the cursor is null and nothing is filtered out.
 */
package com.lenovo.BackupRestore.json.sms;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lenovo.BackupRestore.json.BackupEntity;
import com.lenovo.BackupRestore.json.IEntity;
import com.lenovo.BackupRestore.json.Iterpreter;
import com.lenovo.BackupRestore.utils.FileUtils;

import org.json.JSONObject;

/**
 * The sms iterpreter, used to iterpret sms json String
 * to specail phone model's sms db sqlite
 */
public class SmsIterpreter extends Iterpreter {

    /**
     * Supplied by the caller and returned unchanged by getCount.
     */
    private int mCount = 0;
    /**
     * Holds only the date column of existing messages; it is null when the query failed or after
     * the end callback.
     */
    private Cursor mCursor;
    
    public SmsIterpreter(Context context, int count) {
        super(context);
        mCount = count;
    }

    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public int getModuleType() {
        // message module
        return 64;
    }

    @Override
    protected IEntity implentIterpeter(BackupEntity entity) {
        JSONObject entityJsonObj = entity.getEntityJsonObj();
        Sms sms = new Sms();
        sms.unpack(entityJsonObj.toString());
        // A null return marks the entity as skipped; an entity whose JSON failed to parse has a
        // null date and is therefore never treated as a duplicate.
        if(true == isAlreadyInPhone(sms))
        {
            sms = null;
        }
        return sms;
    }

    @Override
    public BackupEntity.EntityType getEntityType() {
        return BackupEntity.EntityType.SMS;
    }
    
    
    
    @Override
    public void onNewEntityTypeBeginIternal(BackupEntity.EntityType entityType) {
        SmsBatch.instance().init();
        try {
            String[] smsColumnNeeded = new String[] {
                Sms.SmsProviderConsts.DATE,
            };
            mCursor = mContext.getContentResolver().query(Uri.parse(Sms.SmsProviderConsts.URI_ALL),
                    smsColumnNeeded, null, null, "date desc");
        } catch (Exception e) {
            // A failed query disables the duplicate check for the whole restore instead of
            // stopping it.
            mCursor = null;
        }
    }
    
    private boolean deleteAllPhoneSms()
    {
        if (mContext == null) {
            return false;
        }
        mContext.getContentResolver().delete(Uri.parse(Sms.SmsProviderConsts.URI_ALL), null, null);
        return true;
    }
    
    /**
     * Scans the cursor from its first row on every call and matches on date alone after trimming,
     * so a backup date of " 1500 " matches a stored "1500". With 1000 messages restored against
     * 2000 on the phone, that is up to two million row reads.
     */
    private boolean isAlreadyInPhone(Sms sms)
    {
         boolean bReturn = false;
         if(mCursor == null)
         {
             return false;
         }
         String smsDate = sms.getDate();
         if(smsDate == null)
         {
             return false;
         }
         if(smsDate.isEmpty())
         {
             return false;
         }
         smsDate = smsDate.trim();
         mCursor.moveToFirst();
         while(!mCursor.isAfterLast())
         {
             String date = FileUtils.getStringFromCursor(mCursor, Sms.SmsProviderConsts.DATE);
             if(date != null && date.trim().equalsIgnoreCase(smsDate))
             {
                 bReturn = true;
                 break;
             }
             mCursor.moveToNext();
         }
        return bReturn;
    }
    
    @Override
    public void onNewEntityTypeEndIternal(BackupEntity.EntityType entityType) {
        // Flushing first writes the last partial group of pending inserts, for example the final
        // 15 when that many remain after full batches of 40.
        SmsBatch.instance().applyBatch(mContext);
        if (mCursor != null && mCursor.isClosed() == false) {
            mCursor.close();
            mCursor = null;
        }

    }
}
