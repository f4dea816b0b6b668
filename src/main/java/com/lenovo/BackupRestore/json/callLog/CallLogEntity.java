/*
 * Holds one call-log row as strings and moves it between four forms. It can be built from a device
 * Cursor for backup, or serialized by pack into a JSON object tagged with backup_type. During
 * restore, unpack rebuilds it from JSON text and getContentValues turns it into ContentValues for
 * insertion into the system call log. Every form uses the CallLog.Calls column names as keys, so a
 * packed object unpacks field for field through the same setters, and getContentValues writes
 * those same columns back. getEntityType ties instances to the CALL_LOG kind used by the
 * interpreter and the restore handler.
 */
package com.lenovo.BackupRestore.json.callLog;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.CallLog;

import com.lenovo.BackupRestore.json.BackupEntity;
import com.lenovo.BackupRestore.json.IContentValues;
import com.lenovo.BackupRestore.json.IEntity;
import com.lenovo.BackupRestore.json.IPackable;
import com.lenovo.BackupRestore.json.IUnpackable;
import com.lenovo.BackupRestore.utils.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CallLogEntity
		implements 
			IPackable, 
			IUnpackable, 
			IContentValues,
			IEntity{
	
	/**
	 * All seven fields keep provider values as strings, including numeric columns such as date,
	 * duration and type, so no parsing or range checking happens in this class.
	 */
	public String date;
	
	public String number;
	
	public String duration;
	
	public String isNew;
	
	public String name;
	
	public String type;
	
	public String numberType;	

	/**
	 * Leaves every field null; unpack fills them in during restore.
	 */
	public CallLogEntity(){}
	
	

	public String getNumberType() {
		return numberType;
	}



	public void setNumberType(String numberType) {
		this.numberType = numberType;
	}



	public String getType() {
		return type;
	}



	public void setType(String type) {
		this.type = type;
	}



	public String getNumber() {
		return number;
	}



	public void setNumber(String number) {
		this.number = number;
	}



	public String getDate() {
		return date;
	}



	public void setDate(String date) {
		this.date = date;
	}



	public String getDuration() {
		return duration;
	}



	public void setDuration(String duration) {
		this.duration = duration;
	}



	public String getIsNew() {
		return isNew;
	}



	public void setIsNew(String isNew) {
		this.isNew = isNew;
	}



	public String getName() {
		return name;
	}



	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Reads whatever row the cursor is currently on, so the caller must position it first; each
	 * column is looked up by its CallLog.Calls name through FileUtils.
	 */
	public CallLogEntity (Cursor cur) {
		this.setDate(FileUtils.getStringFromCursor(cur, CallLog.Calls.DATE));
		this.setNumber(FileUtils.getStringFromCursor(cur, CallLog.Calls.NUMBER));
		this.setDuration(FileUtils.getStringFromCursor(cur, CallLog.Calls.DURATION));
		this.setIsNew(FileUtils.getStringFromCursor(cur, CallLog.Calls.NEW));
		this.setName(FileUtils.getStringFromCursor(cur, CallLog.Calls.CACHED_NAME));
		this.setType(FileUtils.getStringFromCursor(cur, CallLog.Calls.TYPE));
		this.setNumberType(FileUtils.getStringFromCursor(cur, CallLog.Calls.CACHED_NUMBER_TYPE));
	}



	/**
	 * Parses jsonString and copies the seven column keys written by pack into the fields, ignoring
	 * backup_type; returns false only when a JSONException is thrown inside the block, true
	 * otherwise.
	 */
	@Override
	public boolean unpack(String jsonString) {
		boolean bSuccess = true;
		try {
			JSONObject jsonObj = new JSONObject(jsonString);
			if(null !=jsonObj){
				this.setDate(FileUtils.getValueFromJson(jsonObj, CallLog.Calls.DATE));
				this.setNumber(FileUtils.getValueFromJson(jsonObj, CallLog.Calls.NUMBER));
				this.setDuration(FileUtils.getValueFromJson(jsonObj, CallLog.Calls.DURATION));
				this.setIsNew(FileUtils.getValueFromJson(jsonObj, CallLog.Calls.NEW));
				this.setName(FileUtils.getValueFromJson(jsonObj, CallLog.Calls.CACHED_NAME));
				this.setType(FileUtils.getValueFromJson(jsonObj, CallLog.Calls.TYPE));
				this.setNumberType(FileUtils.getValueFromJson(jsonObj, CallLog.Calls.CACHED_NUMBER_TYPE));
			}
			
		} catch (JSONException e) {
			bSuccess = false;
		}
		return bSuccess;
	}



	/**
	 * Builds the backup JSON as a backup_type marker plus each field under its column name;
	 * org.json drops a key whose value is null, so null fields are simply absent, and on
	 * JSONException the whole result is null, which callers must check.
	 */
	@Override
	public JSONObject pack() {
		JSONObject jsonObj =  new JSONObject();
		try {
			jsonObj.put("backup_type", "type_calllog");
			jsonObj.put(CallLog.Calls.DATE, this.getDate());
			jsonObj.put(CallLog.Calls.NUMBER, this.getNumber());
			jsonObj.put(CallLog.Calls.DURATION, this.getDuration());
			jsonObj.put(CallLog.Calls.NEW, this.getIsNew());
			jsonObj.put(CallLog.Calls.CACHED_NAME, this.getName());
			jsonObj.put(CallLog.Calls.TYPE, this.getType());
			jsonObj.put(CallLog.Calls.CACHED_NUMBER_TYPE, this.getNumberType());
		} catch (JSONException e) {
			jsonObj = null;
			e.printStackTrace();
		}
		return jsonObj;
	}



	/**
	 * Keys match the JSON and cursor columns; every value is put as a String, and null fields
	 * become null entries rather than being omitted.
	 */
	@Override
	public ContentValues getContentValues() {
		ContentValues contentValues = new ContentValues();
		contentValues.put(CallLog.Calls.DATE, this.getDate());
		contentValues.put(CallLog.Calls.NUMBER, this.getNumber());
		contentValues.put(CallLog.Calls.DURATION, this.getDuration());
		contentValues.put(CallLog.Calls.NEW, this.getIsNew());
		contentValues.put(CallLog.Calls.CACHED_NAME, this.getName());
		contentValues.put(CallLog.Calls.TYPE, this.getType());
		contentValues.put(CallLog.Calls.CACHED_NUMBER_TYPE, this.getNumberType());
		
		return contentValues;
	}



	/**
	 * Matches CallLogIterpreter.getEntityType, which links this entity to that interpreter.
	 */
	@Override
	public BackupEntity.EntityType getEntityType() {
		return BackupEntity.EntityType.CALL_LOG;
	}
	


}
