/*
 * Turns backup entries into Contact objects during restore and drops any whose display name
 * already exists on the phone. When the Contact type begins, it queries all device display names
 * into a cursor, and each parsed contact is compared against that cursor. When a type ends,
 * FileUtils.restoreLessContact2Phone runs and the cursor is then closed. The cursor is state
 * shared by these three steps, so the duplicate check depends on the begin hook having run first.
 */
package com.lenovo.BackupRestore.json.contact;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.lenovo.BackupRestore.json.BackupEntity;
import com.lenovo.BackupRestore.json.IEntity;
import com.lenovo.BackupRestore.json.Iterpreter;
import com.lenovo.BackupRestore.json.contact.property.Contact;
import com.lenovo.BackupRestore.utils.FileUtils;

import org.json.JSONObject;

public class ContactIterpreter extends Iterpreter {

	/**
	 * Snapshot of device display names; when null, because the query failed or has not run, no
	 * contact counts as a duplicate.
	 */
	private Cursor mCursor;
	
	private int mCount = 0;
	
	public ContactIterpreter(Context ctx, int count) {
		super(ctx);
		mCount = count;
	}

	@Override
	public int getCount() {
		return mCount;
	}

	@Override
	public int getModuleType() {
		return 1;
	}

	@Override
	public void onNewEntityTypeBeginIternal(BackupEntity.EntityType entityType) {
		if (getEntityType() != entityType) return;
		
		
		try {
			String[] projection = new String[] { 
		        ContactsContract.Contacts.DISPLAY_NAME,  
			}; 
			mCursor = mContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection, null, null, null); 
		}catch (Exception e) {
			mCursor = null;
		}
	}

	@Override
	public void onNewEntityTypeEndIternal(BackupEntity.EntityType entityType) {
		// Runs before the cursor is closed, and for any entity type that ends, not only Contact.
		FileUtils.restoreLessContact2Phone(mContext);
		if (null != mCursor) {
			if (!mCursor.isClosed()) {
				mCursor.close();
				mCursor = null;
			}
		}
		
	}

	@Override
	protected IEntity implentIterpeter(BackupEntity backupEntity) {
		
		// Needs a non-null backupEntity that carries a JSON object; the JSON goes through text
		// into Contact.unpack.
		JSONObject jsonObj = backupEntity.getEntityJsonObj();
		Contact contact = new Contact();
		contact.unpack(jsonObj.toString());
				
		// Contacts whose display name is already on the phone are skipped
		if (true == isAlreadyInPhone(contact)) {
			contact = null;
		}
		
        return contact;
	}

	@Override
	public BackupEntity.EntityType getEntityType() {
		return BackupEntity.EntityType.Contact;
	}

	private boolean deleteAllContact() {
        boolean ret = true;
        
        if (null == mContext) {
        	return false;
        }

        final ContentResolver resolver = mContext.getContentResolver();
        if (resolver != null) {
            // As sync adapter the rows are removed instead of only being marked as deleted
            Uri rawContactUri = ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                    .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER,
                            String.valueOf(true))
                    .build();

            resolver.delete(rawContactUri, null, null);
        }
        return ret;
    }
	
	/**
	 * Scans the whole cursor once per contact, trimming both names and comparing without case, so
	 * " Home " matches "home"; a missing cursor, contact or display name, or an empty name,
	 * returns false.
	 */
	private boolean isAlreadyInPhone(Contact contact) {
		boolean isExsit = false;
		
		if (null == mCursor || null == contact) {
			return isExsit;
		}
		
		if (null == contact.getDisplayName()) return isExsit;
		
		String insertDisplayName = contact.getDisplayName().getDisplayName();
		
		if (null == insertDisplayName ||
				insertDisplayName.isEmpty()) {
			return isExsit;
		}
		
		insertDisplayName = insertDisplayName.trim();
		
		// Rewinds on every call because the one cursor is reused across contacts; on an empty
		// cursor isAfterLast is already true, so the loop body never runs.
		mCursor.moveToFirst();
		for (; !mCursor.isAfterLast(); mCursor.moveToNext()) {
			String dataFromDb = FileUtils.getStringFromCursor(mCursor, ContactsContract.Contacts.DISPLAY_NAME);
			
			if (null != dataFromDb) {
				if (true == dataFromDb.trim().equalsIgnoreCase(insertDisplayName)) {
					isExsit = true;
					break;
				}
			}	
		}
		return isExsit;
	}
	

}
