/*
 * Converts backup entries of the CALL_LOG kind into CallLogEntity objects for the Iterpreter base
 * class. It also wipes the device call log through the content resolver when a new entity type
 * begins. The entry count is fixed at construction, and insertCallLog offers a static way to write
 * one entity into CallLog.Calls.
 */
package com.lenovo.BackupRestore.json.callLog;

import android.content.ContentValues;
import android.content.Context;
import android.provider.CallLog;

import com.lenovo.BackupRestore.json.BackupEntity;
import com.lenovo.BackupRestore.json.IEntity;
import com.lenovo.BackupRestore.json.Iterpreter;

import org.json.JSONObject;

public class CallLogIterpreter extends Iterpreter {

	
	/**
	 * Count supplied by the caller and returned unchanged by getCount.
	 */
	private int mCount = 0;
	
	public CallLogIterpreter(Context ctx, int count) {
		super(ctx);
		mCount = count;
	}

	@Override
	public int getCount() {
		return mCount;
	}

	/**
	 * Fixed module identifier for the call-log module.
	 */
	@Override
	public int getModuleType() {
		return 512;
	}

	@Override
	public void onNewEntityTypeBeginIternal(BackupEntity.EntityType entityType) {
		// Restoring replaces the existing call log completely
		deleteAllCallLog();
	}

	@Override
	public void onNewEntityTypeEndIternal(BackupEntity.EntityType entityType) {
	}

	@Override
	protected IEntity implentIterpeter(BackupEntity backupEntity) {
		// Returns null when there is no entry or no JSON; otherwise rebuilds the entity by turning
		// the JSON object into text and back through unpack, returning it whatever unpack reports.
		CallLogEntity callLog = null;
	
		
		if (backupEntity == null ||
				backupEntity.getEntityJsonObj() == null) {
			return callLog;
		}

		JSONObject jsonObj = backupEntity.getEntityJsonObj();
		callLog = new CallLogEntity();
		
		callLog.unpack(jsonObj.toString());
		
		return callLog;
	}

	@Override
	public BackupEntity.EntityType getEntityType() {
		return BackupEntity.EntityType.CALL_LOG;
	}
	
	public static void insertCallLog(Context context, CallLogEntity callLog) {
		ContentValues values = callLog.getContentValues();
		if (values != null) {
			context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
		}
		
	}
	
	/**
	 * A null selection deletes every call-log row; any exception is caught and printed so the
	 * restore carries on, and nothing happens when mContext is null.
	 */
	private void deleteAllCallLog() {
		if (null != mContext) {
			try {
				mContext.getContentResolver().delete(
														CallLog.Calls.CONTENT_URI,
														null, 
														null);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
