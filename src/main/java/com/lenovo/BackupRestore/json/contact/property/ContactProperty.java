/*
 * Base for contact fields that convert to JSON and to ContentValues: subclasses must supply
 * getContentValues, while the defaults report unpack success and pack null.
 */
package com.lenovo.BackupRestore.json.contact.property;

import android.content.ContentValues;

import com.lenovo.BackupRestore.json.IPackable;
import com.lenovo.BackupRestore.json.IUnpackable;

import org.json.JSONObject;

public abstract class ContactProperty implements IPackable, IUnpackable {
    public abstract ContentValues getContentValues();
    /**
     * Default for subclasses that do not override it: reports success without reading anything.
     */
    @Override
    public boolean unpack(String jsonString) {
        return true;
    }

    /**
     * Default returns null; DisplayName, Email, NickName, Note, Organization and Phone each
     * override it.
     */
    @Override
    public JSONObject pack() {
        return null;
    }
}
