/*
 * Holds the text of one contact note, stored under the JSON key note and inserted as a note data
 * row with the text in data1.
 */
package com.lenovo.BackupRestore.json.contact.property;

import android.content.ContentValues;

import com.lenovo.BackupRestore.utils.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Note extends ContactProperty {
    private String note;
    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("mimetype", "vnd.android.cursor.item/note");
        FileUtils.putNotNullContentValues(contentValues, "data1", getNote());
        return contentValues;
    }

    public String getNote() {
        return note;
    }
    public void setNote(String notes) {
        this.note = notes;
    }
    /**
     * A missing note key throws JSONException and yields false, leaving the previous text in
     * place.
     */
    @Override
    public boolean unpack(String jsonString) {
        boolean bSuccess = true;
        try {
            JSONObject jsonObj = new JSONObject(jsonString);
            setNote(jsonObj.getString("note"));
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
            jsonObj.put("note", getNote());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj;
    }
    
}
