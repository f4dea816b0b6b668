/*
 * Holds one email address and its type, mapping them to the JSON keys address and type and to an
 * email data row. unpack reads the same two keys that pack writes, so packed output unpacks again.
 */
package com.lenovo.BackupRestore.json.contact.property;

import android.content.ContentValues;

import com.lenovo.BackupRestore.utils.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Email extends ContactProperty
{
    /** 电子邮箱地址 */
    private String address;
    private String type;
    public Email()
    {
    }

    public String getAddress()
    {
        return address;
    }

    public void setAddress(String address)
    {
        this.address = address;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String t)
    {
        this.type = t;
    }

    public Email(String a, String t)
    {
        address = a;
        type = t;
    }

    /**
     * Both keys are required: getString throws JSONException on a missing key, giving false. If
     * type is the missing one, the address has already been set.
     */
    @Override
    public boolean unpack(String jsonString)
    {
        boolean bSuccess = true;
        try {
            JSONObject jsonObj = new JSONObject(jsonString);
            setAddress(jsonObj.getString("address"));
            setType(jsonObj.getString("type"));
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
        try
        {
            jsonObj.put("address", getAddress());
            jsonObj.put("type", getType());
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return jsonObj;
    }
    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues();
        // Email data row: data1 holds the address and data2 the type, as in ContactsContract's
        // Email columns; the type is stored as the string it was unpacked with.
        contentValues.put("mimetype", "vnd.android.cursor.item/email_v2");
        FileUtils.putNotNullContentValues(contentValues, "data2", getType());
        FileUtils.putNotNullContentValues(contentValues, "data1", getAddress());
        return contentValues;
    }
}
