/*
 * Receives each parsed entity during restore and inserts call-log entities directly into
 * CallLog.Calls; other entity types are ignored, and the begin and end callbacks do nothing.
 */
package com.lenovo.BackupRestore.json.callLog;

import android.content.ContentValues;
import android.content.Context;
import android.provider.CallLog;

import com.lenovo.BackupRestore.json.BackupEntity;
import com.lenovo.BackupRestore.json.IEntity;
import com.lenovo.BackupRestore.json.IEntityParseredHandler;

public class RestoreCallLog2PhoneHandler implements IEntityParseredHandler {
	private Context mContext;
	
	public RestoreCallLog2PhoneHandler(Context context) {
		mContext = context;
	}
	
	@Override
	public void onEntityParsed(IEntity entity) {
		// instanceof also rejects null, so an entry the interpreter skipped produces no insert.
		if (entity instanceof CallLogEntity) {
			CallLogEntity calllog = (CallLogEntity) entity;
			ContentValues values = calllog.getContentValues();
			if (values != null) {
				mContext.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
			}
			
		}
	}

	@Override
	public void onEntityBegin(BackupEntity.EntityType entityType) {
	}

	@Override
	public void onEntityEnd(BackupEntity.EntityType entityType) {
	}
	
}
