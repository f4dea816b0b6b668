/*
 * Restores backed-up calendar entries to the phone as the backup parser reports them. For each
 * parsed CalendarEntity whose content values are not null, it reads the whole file at the entity's
 * path into memory and passes the bytes, as a CalendarItem, to CalendarManager.addItem with the
 * app's ContentResolver. The entity begin and end callbacks do nothing.
 */
package com.lenovo.BackupRestore.json.calendar;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import com.lenovo.BackupRestore.json.BackupEntity;
import com.lenovo.BackupRestore.json.IEntity;
import com.lenovo.BackupRestore.json.IEntityParseredHandler;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.util.ByteArrayBuffer;

public class RestoreCalendar2PhoneHandler implements IEntityParseredHandler{

	private Context mContext;
	public RestoreCalendar2PhoneHandler(Context context) {
		mContext = context;
	}
	
	@Override
	public void onEntityBegin(BackupEntity.EntityType entityType) {		
	}

	@Override
	public void onEntityEnd(BackupEntity.EntityType entityType) {		
	}

	/**
	 * Entities of other types are ignored; the content values only decide whether the file is
	 * restored.
	 */
	@Override
	public void onEntityParsed(IEntity entity) {
		if(entity instanceof CalendarEntity){
			CalendarEntity ce = (CalendarEntity)entity;
			ContentValues contentValues = ce.getContentValues();			
			 if(contentValues != null){				 
				 restoreCalendar2Phone(ce.getFilePath());
			 }
		}		
	}

	/**
	 * The file is read in 1024-byte chunks into a growing buffer until read returns -1. A new
	 * CalendarManager is made for each file.
	 */
	private void restoreCalendar2Phone(String path) {
    	ByteArrayBuffer buffer = new ByteArrayBuffer(1024);
    	ContentResolver cr = mContext.getContentResolver();
    	CalendarManager cm = new CalendarManager();
    	InputStream in = null;
    	byte[] readByte = new byte[1024];
    	try {
			in = new FileInputStream(path);

			buffer.clear();
			if (null != in) {
				CalendarItem ci = new CalendarItem();
				int readCount;
				while ((readCount = in.read(readByte)) > 0) {
					buffer.append(readByte, 0, readCount);
				}
				ci.setContent(buffer.toByteArray());
				cm.addItem(ci, cr);
				
			} 
		} catch (FileNotFoundException e) {						
		}catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The stream is closed whatever happens, and an error on close is ignored.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
    }

}
