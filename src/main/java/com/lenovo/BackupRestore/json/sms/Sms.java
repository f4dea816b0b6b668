/*
 * An SMS record held entirely as strings, which moves between three forms: a row of the SMS
 * content provider (read through a Cursor), a JSON object in a backup file (pack and unpack), and
 * ContentValues for writing back to a provider. The same column names in SmsProviderConsts serve
 * as provider columns and JSON keys, so a record packed by pack can be read back by unpack under
 * identical names. A null field means the value is absent and is handed as null to the FileUtils
 * put helpers.
 */
package com.lenovo.BackupRestore.json.sms;

import android.content.ContentValues;
import android.database.Cursor;

import com.lenovo.BackupRestore.json.BackupEntity;
import com.lenovo.BackupRestore.json.IContentValues;
import com.lenovo.BackupRestore.json.IEntity;
import com.lenovo.BackupRestore.json.IPackable;
import com.lenovo.BackupRestore.json.IUnpackable;
import com.lenovo.BackupRestore.utils.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Sms implements IPackable, IUnpackable, IContentValues, IEntity{

	/**
	 * A null cursor gives an empty record whose fields all stay null; otherwise the fields are
	 * read from the cursor in whatever position the caller left it.
	 */
	public Sms(Cursor cur) {
		super();
		if(cur == null){
			return;
		}
		
		extractFromCursor(cur);
	}
	
	
	public Sms() {
		super();
	}
	
	 public String getRead() {
        return read;
    }

    public void setRead(String read) {
        this.read = read;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    private void extractFromCursor(Cursor cur){
		 try {
           cur.getColumnNames();
           // Fields are filled in this fixed order, so if reading date throws, person, address and
           // body keep their values while date, type, id and read stay null.
           setPerson(FileUtils.getStringFromCursor(cur, SmsProviderConsts.PERSON));
           setAddress(FileUtils.getStringFromCursor(cur, SmsProviderConsts.ADDRESS));
           setBody(FileUtils.getStringFromCursor(cur, SmsProviderConsts.BODY));
           setDate(FileUtils.getStringFromCursor(cur, SmsProviderConsts.DATE));
           setType(FileUtils.getStringFromCursor(cur, SmsProviderConsts.TYPE));
           setId(FileUtils.getStringFromCursor(cur, SmsProviderConsts.ID));
           setRead(FileUtils.getStringFromCursor(cur, SmsProviderConsts.READ));
        } catch (Exception e) {
           // a failing column read leaves the remaining fields unset
        }
	}
	
	public String getPerson() {
		return person;
	}
	public void setPerson(String person) {
		this.person = person;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getBody() {
		return body;
	}
	public void setBody(String body) {
		this.body = body;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	
	/**
	 * Date and type stay strings, so later comparisons, such as the duplicate check by date during
	 * restore, are plain text comparisons.
	 */
	private String person;
	private String address;
	private String body;
	private String date;
	private String type;
	private String id;
	/**
	 * the read state, 1: read 0: unread
	 */
	private String read;

	/**
	 * URI_ALL is the provider base URI used for queries and inserts, and ID is the provider's row
	 * key, which pack and getContentValues also carry.
	 */
	public class SmsProviderConsts {
		public static final String URI_ALL = "content://sms/";
		public static final String ADDRESS = "address";
		public static final String BODY = "body";
		public static final String DATE = "date";
		public static final String TYPE = "type";
		public static final String PERSON = "person";
		public static final String READ = "read";
		public static final String ID = "_id";
	}
	@Override
	public boolean unpack(String src) {
		// Returns false only when the constructor of JSONObject throws JSONException; in that case
		// no setter has run, so every field keeps its previous value.
		boolean bReturn = true;
		try {
			JSONObject smsObj = new JSONObject(src);
			if (smsObj != null) {
			    setId(FileUtils.getValueFromJson(smsObj, SmsProviderConsts.ID));
				setPerson(FileUtils.getValueFromJson(smsObj, SmsProviderConsts.PERSON));
				setAddress(FileUtils.getValueFromJson(smsObj, SmsProviderConsts.ADDRESS));
				setBody(FileUtils.getValueFromJson(smsObj, SmsProviderConsts.BODY));
				setDate(FileUtils.getValueFromJson(smsObj, SmsProviderConsts.DATE));
				setType(FileUtils.getValueFromJson(smsObj, SmsProviderConsts.TYPE));
				// A null read value becomes "1", so a backup entry with no read value is restored
				// as a read message.
				String hasRead = FileUtils.getValueFromJson(smsObj, SmsProviderConsts.READ);
				if(hasRead == null) {
				    hasRead = "1";
				}
				setRead(hasRead);
			}
		} catch (JSONException e) {
			bReturn = false;
		}
		
		return bReturn;
	}


	@Override
	public JSONObject pack() {
		JSONObject objReturn = new JSONObject();
		// The backup_type marker tags the object as a message entry; unpack never reads it back.
		FileUtils.putNotNullJsonValue(objReturn, "backup_type", "type_message");
		FileUtils.putNotNullJsonValue(objReturn, SmsProviderConsts.DATE, getDate());
		FileUtils.putNotNullJsonValue(objReturn, SmsProviderConsts.BODY, getBody());
		FileUtils.putNotNullJsonValue(objReturn, SmsProviderConsts.TYPE, getType());
		FileUtils.putNotNullJsonValue(objReturn, SmsProviderConsts.PERSON, getPerson());
		FileUtils.putNotNullJsonValue(objReturn, SmsProviderConsts.ADDRESS, getAddress());
		FileUtils.putNotNullJsonValue(objReturn, SmsProviderConsts.ID, getId());
		FileUtils.putNotNullJsonValue(objReturn, SmsProviderConsts.READ, getRead());
		return objReturn;
	}


	@Override
	public ContentValues getContentValues() {
		// Uses the same keys as pack, without the backup_type marker, and includes _id.
		ContentValues contentValues = new ContentValues();
		FileUtils.putNotNullContentValues(contentValues, SmsProviderConsts.DATE, getDate());
		FileUtils.putNotNullContentValues(contentValues, SmsProviderConsts.BODY, getBody());
		FileUtils.putNotNullContentValues(contentValues, SmsProviderConsts.TYPE, getType());
		FileUtils.putNotNullContentValues(contentValues, SmsProviderConsts.PERSON, getPerson());
		FileUtils.putNotNullContentValues(contentValues, SmsProviderConsts.ADDRESS, getAddress());
		FileUtils.putNotNullContentValues(contentValues, SmsProviderConsts.ID, getId());
		FileUtils.putNotNullContentValues(contentValues, SmsProviderConsts.READ, getRead());
		return contentValues;
	}


    @Override
    public BackupEntity.EntityType getEntityType() {
        return BackupEntity.EntityType.SMS;
    }

}
