package com.lenovo.BackupRestore.json.contact.property;

import android.content.ContentValues;

import com.lenovo.BackupRestore.utils.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One web site. JSON keys "url" and "type" are stored in data1 and data2 of a website data row.
 */
public class WebSite extends ContactProperty
{
    private String url;
    private String type;

    public WebSite()
    {
    }

    /**
     * "url" is required; a missing "type" is left null.
     */
    @Override
    public boolean unpack(String jsonString)
    {
        boolean bSuccess = true;
        try {
            JSONObject jsonObj = new JSONObject(jsonString);
            url = jsonObj.getString("url");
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
        FileUtils.putNotNullJsonValue(jsonObj, "url", url);
        FileUtils.putNotNullJsonValue(jsonObj, "type", type);
        return jsonObj;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("mimetype", "vnd.android.cursor.item/website");
        FileUtils.putNotNullContentValues(contentValues, "data1", url);
        FileUtils.putNotNullContentValues(contentValues, "data2", type);
        return contentValues;
    }
}
