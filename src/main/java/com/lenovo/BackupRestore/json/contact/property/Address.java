package com.lenovo.BackupRestore.json.contact.property;

import android.content.ContentValues;

import com.lenovo.BackupRestore.utils.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One postal address. JSON keys "address" (the formatted address) and "type" are stored in data1 and data2 of a postal-address_v2 data row.
 */
public class Address extends ContactProperty
{
    private String address;
    private String type;

    public Address()
    {
    }

    /**
     * "address" is required; a missing "type" is left null.
     */
    @Override
    public boolean unpack(String jsonString)
    {
        boolean bSuccess = true;
        try {
            JSONObject jsonObj = new JSONObject(jsonString);
            address = jsonObj.getString("address");
            type = FileUtils.getValueFromJson(jsonObj, "type");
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
        FileUtils.putNotNullJsonValue(jsonObj, "type", type);
        return jsonObj;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("mimetype", "vnd.android.cursor.item/postal-address_v2");
        FileUtils.putNotNullContentValues(contentValues, "data1", address);
        FileUtils.putNotNullContentValues(contentValues, "data2", type);
        return contentValues;
    }
}
