/*
 * Carries one calendar backup entry, which consists only of a file path. pack writes the path
 * under "filePath" with a "backup_type" of "type_calendar", and unpack reads it back.
 * getContentValues exposes the path under the same key.
 */
package com.lenovo.BackupRestore.json.calendar;

import android.content.ContentValues;

import com.lenovo.BackupRestore.json.BackupEntity;
import com.lenovo.BackupRestore.json.IContentValues;
import com.lenovo.BackupRestore.json.IEntity;
import com.lenovo.BackupRestore.json.IPackable;
import com.lenovo.BackupRestore.json.IUnpackable;
import com.lenovo.BackupRestore.utils.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CalendarEntity implements IPackable, IUnpackable, IContentValues,IEntity {

	public static final String FILEPATH = "filePath";

	private String filePath;

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public CalendarEntity(String path) {
		this.filePath = path;
	}

	/**
	 * Leaves filePath null; CalendarIterpreter fills it in afterwards through unpack.
	 */
	public CalendarEntity() {
	}

	@Override
	public JSONObject pack() {
		JSONObject jsonObj = new JSONObject();
		FileUtils.putNotNullJsonValue(jsonObj, "backup_type", "type_calendar");
		FileUtils.putNotNullJsonValue(jsonObj, FILEPATH, filePath);
		return jsonObj;
	}

	/**
	 * Returns false only for text that is not valid JSON, and in that case the previous path is
	 * kept.
	 */
	@Override
	public boolean unpack(String jsonString) {
		boolean bSuccess = true;
		try {
			JSONObject jsonObj = new JSONObject(jsonString);
			if (jsonObj != null) {
				setFilePath(FileUtils.getValueFromJson(jsonObj, FILEPATH));
			}
		} catch (JSONException e) {
			bSuccess = false;
		}
		return bSuccess;
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues contentValues = new ContentValues();
		FileUtils.putNotNullContentValues(contentValues, FILEPATH, filePath);
		return contentValues;
	}
	@Override
	public BackupEntity.EntityType getEntityType() {
		return BackupEntity.EntityType.CALENDAR;
	}
}
