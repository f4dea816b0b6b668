package com.lenovo.BackupRestore.json.contact.property;

import android.content.ContentValues;

import com.lenovo.BackupRestore.utils.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instant-messaging address. JSON keys "address" and "protocol" are stored in data1 and data5 of an im data row.
 */
public class IM extends ContactProperty
{
    private String address;
    private String protocol;

    public IM()
    {
    }

    /**
     * "address" is required; a missing "protocol" is left null.
     */
    @Override
    public boolean unpack(String jsonString)
    {
        boolean bSuccess = true;
        try {
            JSONObject jsonObj = new JSONObject(jsonString);
            address = jsonObj.getString("address");
            protocol = FileUtils.getValueFromJson(jsonObj, "protocol");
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
        FileUtils.putNotNullJsonValue(jsonObj, "address", address);
        FileUtils.putNotNullJsonValue(jsonObj, "protocol", protocol);
        return jsonObj;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("mimetype", "vnd.android.cursor.item/im");
        FileUtils.putNotNullContentValues(contentValues, "data1", address);
        FileUtils.putNotNullContentValues(contentValues, "data5", protocol);
        return contentValues;
    }
}
