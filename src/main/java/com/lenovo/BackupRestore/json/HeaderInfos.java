/*
 * Holds the summary entries of a backup header and converts them to and from JSON. unpack parses a
 * string and keeps only the fixed set of summary keys it finds, replacing the current entries.
 * pack writes every valid entry back as a key and value. getSummaryValue and modifySummaryValue
 * find an entry by type, ignoring case, and stop at the first match.
 */
package com.lenovo.BackupRestore.json;

import com.lenovo.BackupRestore.utils.MyLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HeaderInfos implements IPackable, IUnpackable{
	private static final String CLASS_TAG = "BackupRestore/HeaderInfos";
	private List<BackupSummary> mSumarys;
	
	/**
	 * The given list is kept, not copied, so a later unpack clears and refills the caller's list.
	 */
	public HeaderInfos(List<BackupSummary> sumarys){
		mSumarys = sumarys;
	}
	
	public HeaderInfos(){
		mSumarys = new ArrayList<BackupSummary>();
	}

	@Override
	public boolean unpack(String jsonString) {
		boolean bSuccess = true;
		try {
			// Invalid JSON throws before extractFromJson runs, so on failure the current entries
			// stay unchanged and false is returned.
			extractFromJson(new JSONObject(jsonString));
		} catch (JSONException e) {
			bSuccess = false;
			e.printStackTrace();
		}
		return bSuccess;
	}	

	/**
	 * 功  能：把输入JSonObject中指定Type的值保存到 BackupSummary 对象中。
	 * @param JsonObj 被转换的 JSonObject
	 */
	private void extractFromJson(JSONObject JsonObj){
		mSumarys.clear();
		// APP_REALLY_SIZE is not in this list, so unpack never reads it back.
		String summarysType[] = {
				SummaryType.CONTACT_SIZE, 
				SummaryType.SMS_SIZE, 
				SummaryType.CALLLOG_SIZE, 
				SummaryType.APP_SIZE, 
				SummaryType.BackupTime, 
				SummaryType.CALENDAR_SIZE};

		BackupSummary backupSummary;
		
		for(String item : summarysType){
			backupSummary = getSummary(JsonObj, item);
			// Keys absent from the JSON are skipped instead of stored as null.
			if(backupSummary != null){
				mSumarys.add(backupSummary);
			}
		}
	}

	private BackupSummary getSummary(JSONObject jsonObj, String type){
		BackupSummary backupSmmary = null;
		String summary;
		try {
			// getString also turns a number into its text, so {"sms_size": 12} yields the value
			// "12".
			summary = jsonObj.getString(type);
			backupSmmary = new BackupSummary(type, summary);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return backupSmmary;
	}

	@Override
	public JSONObject pack() {
		JSONObject jsonObj = new JSONObject();
		summarysTrans2JsonObj(jsonObj, mSumarys);
		return jsonObj;
	}

	/**
	 * An entry with a null type or value is skipped and makes the result false, while the other
	 * entries are still written.
	 */
	private boolean summarysTrans2JsonObj(JSONObject obj, List<BackupSummary> summarys){
		boolean bSuccess = true;
		for(BackupSummary summary : summarys){
			if( summary != null && 
				summary.getType() != null &&
				summary.getValue() != null)
			{
				try{
					// A later entry with the same type overwrites an earlier one in the object.
					obj.put(summary.getType(), summary.getValue());
				}catch(JSONException e){
					bSuccess = false;
					MyLogger.logE(CLASS_TAG, "BackupHeaderGenerater->summaryTrans2JsonObj error!");
				}
			}
			else{
				bSuccess = false;
				MyLogger.logE(CLASS_TAG, "BackupHeaderGenerater->summaryTrans2JsonObj error!");
			}
		}
		return bSuccess;
	}
	
	public String getSummaryValue(String type){
		String value = null;
		if(mSumarys != null && mSumarys.size() > 0){
			for(BackupSummary summary : mSumarys){
				if(summary.getType().equalsIgnoreCase(type)){
					value = summary.getValue();
					break;
				}
			}
			
		}
		return value;
	}
	
	/**
	 * Returns false when no entry has this type. No new entry is added in that case.
	 */
	public boolean modifySummaryValue(String type, String newValue){
		boolean bSuccess = false;
		if(mSumarys != null && mSumarys.size() > 0){
			for(BackupSummary summary : mSumarys){
				if(summary.getType().equalsIgnoreCase(type)){
					summary.setValue(newValue);
					bSuccess = true;
					break;
				}
			}
			
		}
		return bSuccess;
	}
	
	public class SummaryType{
		public static final String CONTACT_SIZE = "contact_size";
		public static final String SMS_SIZE = "sms_size";
		public static final String CALLLOG_SIZE = "calllog_size";
		public static final String APP_SIZE = "app_size";
		public static final String APP_REALLY_SIZE = "app_really_size";
		public static final String BackupTime = "backup_time";
		public static final String CALENDAR_SIZE = "calendar_size";
	}
}
