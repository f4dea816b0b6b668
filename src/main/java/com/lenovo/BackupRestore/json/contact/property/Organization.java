/*
 * Holds a company name and a job title, exchanged with JSON under the keys org and title and
 * turned into an organization data row with the company in data1 and the title in data4. Both
 * fields start as empty strings, so a key absent from the input leaves that field empty rather
 * than null.
 */
package com.lenovo.BackupRestore.json.contact.property;

import android.content.ContentValues;

import com.lenovo.BackupRestore.utils.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Organization extends ContactProperty {
    private String organization = "";
    private String title = "";

    public Organization() {
    }

    public Organization(String org, String title) {
        this.organization = org;
        this.title = title;
    }

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Succeeds when at least one of org and title is read; malformed JSON or neither key gives
     * false. Example: {"title":"Lead"} sets the title, keeps organization empty and returns true.
     */
    @Override
    public boolean unpack(String jsonString) {
        boolean bSuccess = false;
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(jsonString);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        if (jsonObj != null) {
            boolean b1 = getProperty(jsonObj, "org");
            boolean b2 = getProperty(jsonObj, "title");
            if (b1 || b2) {
                bSuccess = true;
            } else {
                bSuccess = false;
            }
        }
        return bSuccess;
    }

    /**
     * title goes to the title field and any other name to organization; a missing key throws
     * JSONException, which returns false without changing the field.
     */
    private boolean getProperty(JSONObject jsonObj, String property) {
        boolean bSuccess = true;
        try {
            if ("title".equals(property)) {
                setTitle((String) jsonObj.get(property));
            } else {
                setOrganization((String) jsonObj.get(property));
            }
        } catch (JSONException e) {
            bSuccess = false;
            e.printStackTrace();
        }
        return bSuccess;
    }

    @Override
    public JSONObject pack() {
        JSONObject jsonObj = new JSONObject();
        // The keys match unpack, so pack output unpacks again; this is also the shape of the
        // legacy org object that Contact falls back to.
        FileUtils.putNotNullJsonValue(jsonObj, "org", getOrganization());
        FileUtils.putNotNullJsonValue(jsonObj, "title", getTitle());
        return jsonObj;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("mimetype", "vnd.android.cursor.item/organization");
        FileUtils.putNotNullContentValues(contentValues, "data1", getOrganization());
        FileUtils.putNotNullContentValues(contentValues, "data4", getTitle());
        return contentValues;
    }

}
