/*
 * Holds one nickname, read from and written to the JSON key nickname and turned into a nickname
 * data row whose data1 column carries the name.
 */
package com.lenovo.BackupRestore.json.contact.property;

import android.content.ContentValues;

import com.lenovo.BackupRestore.utils.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class NickName extends ContactProperty {
    private String nickName;
    public NickName() {
    }

    
    public String getNickName() {
        return nickName;
    }


    
    public void setNickName(String nickName) {
        this.nickName = nickName;
    }


    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("mimetype", "vnd.android.cursor.item/nickname");
        FileUtils.putNotNullContentValues(contentValues, "data1", getNickName());
        return contentValues;
    }

    /**
     * Contact.unpack passes the contents of its nickname object here, so the name sits under a
     * second nickname key inside it. A missing key yields false, and Contact then leaves its
     * nickname unchanged.
     */
    @Override
    public boolean unpack(String jsonString) {
        boolean bSuccess = true;
        try {
            JSONObject jsonObj = new JSONObject(jsonString);
            setNickName(jsonObj.getString("nickname"));
        } catch (JSONException e) {
            bSuccess = false;
            e.printStackTrace();
        }
        return bSuccess;
    }

    @Override
    public JSONObject pack() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("nickname", getNickName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj;
    }

}
