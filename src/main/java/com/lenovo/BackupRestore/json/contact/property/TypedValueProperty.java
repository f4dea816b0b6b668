package com.lenovo.BackupRestore.json.contact.property;

import android.content.ContentValues;

import com.lenovo.BackupRestore.utils.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A contact property of one value and its kind: the JSON value key is required and stored in data1,
 * a missing kind key is left null; both go into one data row of the given mimetype.
 */
public class TypedValueProperty extends ContactProperty
{
    private final String mMimeType;
    private final String mValueKey;
    private final String mTypeKey;
    private final String mTypeColumn;
    private String value;
    private String type;

    protected TypedValueProperty(String mimeType, String valueKey, String typeKey, String typeColumn)
    {
        mMimeType = mimeType;
        mValueKey = valueKey;
        mTypeKey = typeKey;
        // The kind column differs by mimetype (data2 for addresses and web sites, data5 for IM),
        // which is why it is passed in.
        mTypeColumn = typeColumn;
    }

    @Override
    public boolean unpack(String jsonString)
    {
        boolean bSuccess = true;
        try {
            JSONObject jsonObj = new JSONObject(jsonString);
            // A missing value key makes getString throw, so unpack returns false and both fields
            // keep their previous contents.
            value = jsonObj.getString(mValueKey);
            type = FileUtils.getValueFromJson(jsonObj, mTypeKey);
        } catch (JSONException e) {
            bSuccess = false;
            e.printStackTrace();
        }
        return bSuccess;
    }

    @Override
    public JSONObject pack()
    {
        JSONObject jsonObj = new JSONObject();
        FileUtils.putNotNullJsonValue(jsonObj, mValueKey, value);
        FileUtils.putNotNullJsonValue(jsonObj, mTypeKey, type);
        return jsonObj;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues();
        // The mimetype is always set, even when both values are null.
        contentValues.put("mimetype", mMimeType);
        FileUtils.putNotNullContentValues(contentValues, "data1", value);
        FileUtils.putNotNullContentValues(contentValues, mTypeColumn, type);
        return contentValues;
    }
}
