/*
 * Holds one phone number and its type, exchanged with JSON under number and type and turned into a
 * phone data row with the number in data1 and the type in data2.
 */
package com.lenovo.BackupRestore.json.contact.property;

import android.content.ContentValues;

import com.lenovo.BackupRestore.utils.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Phone extends ContactProperty
{
    /** 电话 */
    private String number;
    /** 电话类型 */
    private String type;
    public Phone()
    {
    }

    public String getNumber()
    {
        return number;
    }

    public void setNumber(String number)
    {
        this.number = number;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public Phone(String n, String t)
    {
        number = n;
        type = t;
    }

    /**
     * Both keys must be present: get throws JSONException on a missing key, giving false, and the
     * number may already be set when type is the missing one. The values are cast to String, so
     * the input must hold them as JSON strings.
     */
    @Override
    public boolean unpack(String jsonString)
    {
        boolean bSuccess = true;
        try {
            JSONObject jsonObj = new JSONObject(jsonString);
            setNumber((String)jsonObj.get("number"));
            setType((String) jsonObj.get("type"));
        } catch (JSONException e) {
            e.printStackTrace();
            bSuccess = false;
        }
        return bSuccess;
    }

    /**
     * Uses the same keys that unpack reads, so a packed phone unpacks back to the same number and
     * type.
     */
    @Override
    public JSONObject pack()
    {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("number", getNumber());
            jsonObj.put("type", getType());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj;
    }
    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("mimetype", "vnd.android.cursor.item/phone_v2");
        FileUtils.putNotNullContentValues(contentValues, "data1", getNumber());
        FileUtils.putNotNullContentValues(contentValues, "data2", getType());
        return contentValues;
    }
}
