/*
 * Wraps the JSON object of one backup record together with a discard flag. The entity type is
 * derived on each call from the object's backup_type string.
 */
package com.lenovo.BackupRestore.json;

import org.json.JSONException;
import org.json.JSONObject;

public class BackupEntity implements IEntity{
	boolean mIsDiscard = false;
	JSONObject mJsonObject;
	public BackupEntity(JSONObject jsonObject) {
		mJsonObject = jsonObject;
	}
	
	public void setDiscard(boolean isDiscard){
		mIsDiscard = isDiscard;
	}
	
	public boolean IsDiscard(){
		return mIsDiscard;
	}
	
	public JSONObject getEntityJsonObj(){
		return mJsonObject;
	}

	public  enum EntityType{
		/**
		 * trans2EntityType never returns DISCARD_ENTITY or NOT_ENTITY_BUT_SHOW_PROGRESS.
		 */
		UNKOWN, Contact, SMS ,CALL_LOG, APP, CALENDAR ,
		DISCARD_ENTITY, NOT_ENTITY_BUT_SHOW_PROGRESS
	}

	@Override
	public EntityType getEntityType() {
		return Utils.getObjEntityType(mJsonObject);
	}
	
	public static class Utils{
		public static EntityType getObjEntityType(JSONObject jsonObj){
			EntityType entityType = EntityType.UNKOWN;
			if(jsonObj != null){
				try{
					// A missing backup_type key makes getString throw. The exception is caught, so
					// the result stays UNKOWN.
					entityType = trans2EntityType(jsonObj.getString("backup_type"));
				}catch(JSONException e){
					e.printStackTrace();
				}
			}
			
			return entityType;
		}
		
		/**
		 * Matching ignores case, so "Type_Contact" gives Contact. Null and unrecognised strings
		 * give UNKOWN.
		 */
		public static EntityType trans2EntityType(String str){
			EntityType entityType = EntityType.UNKOWN;
			if(str == null){
			}else if(str.equalsIgnoreCase("type_message")){
				entityType = EntityType.SMS;
			}else if(str.equalsIgnoreCase("type_calllog")){
				entityType = EntityType.CALL_LOG;
			}else if(str.equalsIgnoreCase("type_contact")){
				entityType = EntityType.Contact;
			}else if(str.equalsIgnoreCase("type_app")){
				entityType = EntityType.APP;
			}else if(str.equalsIgnoreCase("type_calendar")){
				entityType = EntityType.CALENDAR;
			}
			return entityType;
		}
	}
}
