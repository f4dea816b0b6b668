package com.lenovo.BackupRestore.json.sms;

import android.content.Context;

import com.lenovo.BackupRestore.json.BackupEntity;
import com.lenovo.BackupRestore.json.IEntity;
import com.lenovo.BackupRestore.json.IEntityParseredHandler;

/**
 * The sms parse handler, used for parse the sms json obj
 * and restore wanted sms 2 mobile 
 */
public class RestoreSmss2PhoneHandler implements IEntityParseredHandler {
    
    Context mContext;
    
    public RestoreSmss2PhoneHandler(Context context){
        mContext = context;
    }

    /**
     * Interface method implemented
     * @param entity the sms obj
     */
    @Override
    public void onEntityParsed(IEntity entity) {
        // Only Sms entities are handled; any other entity type passed in is ignored.
        if (entity instanceof Sms) {
            Sms sms = (Sms)entity;
            // Messages whose type is "3" are skipped and never queued for insertion. The rest go
            // to the shared batch, which writes them once forty are pending.
            if(!sms.getType().equalsIgnoreCase("3")) {
               SmsBatch.instance().addInsertSms(sms, mContext);
            }
        }
    }

    @Override
    public void onEntityBegin(BackupEntity.EntityType entityType) {}

    @Override
    public void onEntityEnd(BackupEntity.EntityType entityType) {}

}
