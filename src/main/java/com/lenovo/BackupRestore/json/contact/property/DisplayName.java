/*
 * Holds a contact's display name, round-trips it through the displayName JSON key and builds a
 * structured-name data row from it. getSortKey derives a pinyin-based sort string through
 * HanziToPinyin and caches it.
 */
package com.lenovo.BackupRestore.json.contact.property;

import android.content.ContentValues;

import com.lenovo.BackupRestore.utils.FileUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplayName extends ContactProperty {

    public String displayName;
    /**
     * Cache for getSortKey; null means not yet computed or nothing could be derived.
     */
    private String sortKey;
    
    public String getDisplayName()
    {
        return displayName;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    /**
     * Every token's source text is kept, and converted tokens also add their full pinyin and its
     * first letter. The initials are added after a space only when there are two or more. Example:
     * pinyin tokens S1 to ZHANG and S2 to SAN give "S1S2 ZSZHANGSAN", while a single token S1 to
     * LI gives "S1LI". A null name or no tokens leaves sortKey null, so the next call tries again.
     */
    public String getSortKey(){
        String pinyin = null;
        if (sortKey == null){
            if (displayName != null){
                List<HanziToPinyin.Token> tokens = HanziToPinyin.getInstance().get(displayName);
                if (tokens != null && tokens.size()>0){
                    StringBuilder builder = new StringBuilder();
                    StringBuilder nameBuilder = new StringBuilder();
                    StringBuilder firstPinYinBuilder = new StringBuilder();
                    for (HanziToPinyin.Token token : tokens) {
                        // a token converted to pinyin
                        if (HanziToPinyin.Token.PINYIN == token.type){
                            nameBuilder.append(token.target);   
                            builder.append(token.source); 
                            firstPinYinBuilder.append(token.target.charAt(0));      
                        }else{
                            builder.append(token.source);
                        }
                    }
                    if (firstPinYinBuilder.toString().length() > 1){
                        builder.append(' ');
                        builder.append(firstPinYinBuilder.toString());
                    }
                    builder.append(nameBuilder);
                    pinyin = builder.toString();   
                }
            }
            sortKey = pinyin;         
        }
        return sortKey;
    }
    @Override
    public boolean unpack(String jsonString) {
        boolean bSuccess = true;
        try {
        // Reads the displayName key, which Contact.unpack supplies by passing the whole contact
        // JSON.
        JSONObject jsonObj = new JSONObject(jsonString);
        setDisplayName(FileUtils.getValueFromJson(jsonObj, "displayName"));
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
            jsonObj.put("displayName", getDisplayName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues();
        // Row for ContactsContract StructuredName, where data1 is its DISPLAY_NAME column.
        FileUtils.putNotNullContentValues(contentValues, "mimetype", "vnd.android.cursor.item/name");
        FileUtils.putNotNullContentValues(contentValues, "data1", getDisplayName());
        return contentValues;
    }
}
