/*
 * Writes each parsed Contact to the phone by passing it to FileUtils.restoreContact2phone; other
 * entities and nulls are ignored, and the begin and end callbacks do nothing.
 */
package com.lenovo.BackupRestore.json.contact;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;

import com.lenovo.BackupRestore.json.BackupEntity;
import com.lenovo.BackupRestore.json.IEntity;
import com.lenovo.BackupRestore.json.IEntityParseredHandler;
import com.lenovo.BackupRestore.json.contact.property.Contact;
import com.lenovo.BackupRestore.utils.FileUtils;

public class RestoreContact2PhoneHandler implements IEntityParseredHandler {

    Context mContext;

    public RestoreContact2PhoneHandler(Context context) {
        mContext = context;
    }
    
    @Override
    public void onEntityBegin(BackupEntity.EntityType entityType) {
    }

    /**
     * Inserts an empty row into RawContacts and returns the id parsed from the returned URI;
     * ContentUris.parseId fails if insert returns null.
     */
    public long generateNewContactId(Context context) {
        ContentValues values = new ContentValues();
        Uri contactUri = context.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, values);
        long contactId = ContentUris.parseId(contactUri);
        return contactId;
    }
    
    @Override
    public void onEntityParsed(IEntity entity) {
        if (entity instanceof Contact) {
            Contact contact = (Contact) entity;
            if (null != contact) {
                FileUtils.restoreContact2phone(contact, mContext);
            }
        }
    }

    @Override
    public void onEntityEnd(BackupEntity.EntityType entityType) {
    }

}
