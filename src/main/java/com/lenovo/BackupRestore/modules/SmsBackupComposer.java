/*
 * Writes SMS messages from the inbox and sent box into one vMessage text file, one VMSG block per
 * message. init queries each box, optionally limited to ids from the inherited inbox and sent-box
 * parameters, and keeps one cursor per box. onStart opens the output file under the inherited
 * parent folder only when those cursors hold rows, so init must run first. Each
 * implementComposeOneEntity call turns the current row of the first unfinished cursor into a block
 * and advances that cursor, until isAfterLast reports that all cursors are exhausted; onEnd then
 * closes the writer and the cursors.
 */
package com.lenovo.BackupRestore.modules;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.provider.SIMInfo;
import android.text.TextUtils;

import com.lenovo.BackupRestore.utils.MyLogger;
import com.lenovo.appfeatrue.AppFeatrue;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Iterator;

/**
 * SMS backup composer
 */
public class SmsBackupComposer extends Composer {
  // log tag
  private static final String CLASS_TAG = "BackupRestore/SmsBackupComposer";
  private static final String COLUMN_NAME_BODY = "body";
  private static final String COLUMN_NAME_DATE = "date";
  private static final String COLUMN_NAME_LOCKED = "locked";
  private static final String COLUMN_NAME_TYPE = "type";
  private static final String COLUMN_NAME_SC = "service_center";
  private static final String COLUMN_NAME_SIM_ID = "sim_id";
  private static final String COLUMN_NAME_THREAD_ID = "thread_id";
  
  private static final String COLUMN_NAME_ADDRESS = "address";
  private static final String COLUMN_NAME_READ = "read";
  private static final String COLUMN_NAME_SEEN = "seen";  

  private static final String VMESSAGE_END_OF_LINE = "\r\n";
  private static final String VMESSAGE_END_OF_COLON = ":";
  private static final String BEGIN_VMSG = "BEGIN:VMSG";
  private static final String END_VMSG = "END:VMSG";
  private static final String VERSION = "VERSION:";
  private static final String BEGIN_VBODY = "BEGIN:VBODY";
  private static final String END_VBODY = "END:VBODY";
  private static final String BEGIN_VCARD = "BEGIN:VCARD";
  private static final String END_VCARD = "END:VCARD";
  private static final String XBOX = "X-BOX:";
  private static final String XSIMID="X-SIMID:";
  private static final String XREAD = "X-READ:";
  private static final String XSEEN = "X-SEEN:";
  private static final String XLOCKED = "X-LOCKED:";
  private static final String XTYPE = "X-TYPE:";
  private static final String DATE = "Date:";
  private static final String FROMTEL = "TEL:";
  private static final String ENCODING="ENCODING=";
  private static final String QUOTED="QUOTED-PRINTABLE";
  private static final String CHARSET="CHARSET=";
  private static final String UTF="UTF-8";
  private static final String SUBJECT="Subject;";
  /**
   * File name of the vMessage output, which onStart creates inside an Sms subfolder.
   */
  private static final String mStorageName = "sms.vmsg";
  private static final String mStoragePath = "sms";
  private static final String VMESSAGE_DEFAULT_EXPORT_CHARSET = "UTF-8";
  private static final String VMESSAGE_END_OF_SEMICOLON=";";
  private static final String TRICKY_TO_GET_DRAFT_SMS_ADDRESS="canonical_addresses.address from sms,threads,canonical_addresses where sms.thread_id=threads._id and threads.recipient_ids=canonical_addresses._id and sms.thread_id =";

  // inbox and sent box
  private static final Uri[] mSmsUriArray = {
        Telephony.Sms.Inbox.CONTENT_URI, Telephony.Sms.Sent.CONTENT_URI };
  
  // one cursor per entry of mSmsUriArray
  private Cursor[] mSmsCursorArray = new Cursor[] {
        null, null };
  
  /**
   * Receives every block. It stays null unless onStart found rows and could open the file; while
   * it is null, implementComposeOneEntity writes nothing and returns false.
   */
  Writer mWriter = null;
  
  public SmsBackupComposer(Context context) {
    super(context);
  }

  @Override
  public int getModuleType() {
    return 2;
  }

  @Override
  public int getCount() {
    // Sums the rows of the cursors that init opened; null or closed cursors add nothing, so the
    // result is 0 before init and after onEnd.
    int count = 0;
    for (Cursor cur : mSmsCursorArray) {
      if (cur != null && !cur.isClosed() && cur.getCount() > 0) {
        count += cur.getCount();
      }
    }
    MyLogger.logD(CLASS_TAG, "getCount():" + count);
    return count;
  }

  @Override
  public boolean init() {
    boolean result = false;
    String select = null;
    StringBuilder sb = null;
    int index=0;
    // inbox
    if (mSmsInboxParams != null && mSmsInboxParams.size() != 0) {
        // Builds a selection such as _id IN (12,15,40) from the non-null ids, then removes the
        // trailing comma before closing the parenthesis.
        sb=new StringBuilder("_id IN (");
        Iterator<String> iter=mSmsInboxParams.iterator();
        String tempString;
        while(iter.hasNext()) {
        	tempString=iter.next();
        	if (tempString != null){
        		sb.append(tempString+",");
        		index++;
        	}
        }
        //delete tag ","
        sb.deleteCharAt(sb.length()-1); 
        sb.append(")");
    }
    // With no params the selection stays null, so the query returns the whole box; an empty
    // list picks nothing from the box, which is then not queried.
    if (sb != null && sb.length() > 0) {
    	select = sb.toString();
    }
    try {
      if (mSmsInboxParams == null || mSmsInboxParams.size() != 0)
      mSmsCursorArray[0] = mContext.getContentResolver().query(
          mSmsUriArray[0], null, select, null, "date ASC");
    } catch (Exception e) {
      // do nothing
    }
    if (mSmsCursorArray[0] != null) {
      // Puts the cursor on its first row; result becomes true if either box could be queried, even
      // when that box has no rows.
      mSmsCursorArray[0].moveToFirst();
      result = true;
    }

    // sendbox
    if (sb == null) {
      sb = new StringBuilder();
    } else {
      // Reuses the builder for the sent box; clearing it matters because the length check below
      // decides whether a selection is used.
      sb.setLength(0);
    }
    index = 0;
    select = null;
    if (mSmsSentboxParams != null && mSmsSentboxParams.size() != 0) {
        sb.append("_id IN (");
        Iterator<String> iter=mSmsSentboxParams.iterator();
        String tempString;
        while(iter.hasNext()) {
        	tempString=iter.next();
        	if (tempString != null){
         		sb.append(tempString+",");
        		index++;
        	}
        }
        //delete tag ","
        sb.deleteCharAt(sb.length()-1);
        sb.append(")");
    }
    // With no sent-box params the builder is still empty, so select stays null and the whole sent
    // box is queried.
    if (sb != null && sb.length() > 0) {
      select = sb.toString();
    }
    try {
      if (mSmsSentboxParams == null || mSmsSentboxParams.size() != 0)
      mSmsCursorArray[1] = mContext.getContentResolver().query(
          mSmsUriArray[1], null, select, null, "date ASC");
    } catch (Exception e) {
      // do nothing
    }
    if (mSmsCursorArray[1] != null) {
      mSmsCursorArray[1].moveToFirst();
      result = true;
    }
    MyLogger.logD(CLASS_TAG, "init():" + result + ",count:" + getCount());
    return result;
  }

  @Override
  public boolean isAfterLast() {
    // Starts as true so that boxes that were never queried (null cursors) count as finished; any
    // cursor with rows left makes the answer false.
    boolean result = true;
    for (Cursor cur : mSmsCursorArray) {
      if (cur != null) {
        if (!cur.isAfterLast()) {
          result = false;
          break;
        }
      }
    }
    MyLogger.logD(CLASS_TAG, "isAfterLast():" + result);
    return result;
  }

  @Override
  public boolean implementComposeOneEntity() {
    boolean result=false;
	// Scans the cursors in order and handles only the first that still has a row, so every inbox
	// message is written before any sent one, and each call writes at most one message.
	for(int i=0;i<mSmsCursorArray.length;i++)
	{
		Cursor 	tmpCur;
		if(mSmsCursorArray[i]!=null)
		{
			if (!mSmsCursorArray[i].isAfterLast()){
				tmpCur=mSmsCursorArray[i];
				// The stored date is in milliseconds since the epoch; formatTimeStampString turns
				// it into text.
				long mtime = tmpCur.getLong(tmpCur.getColumnIndex(COLUMN_NAME_DATE));
				MyLogger.logE(CLASS_TAG, "mtime ="+mtime);
				String timeStamp = formatTimeStampString(mContext, mtime);
				String readByte;
				int read=tmpCur.getInt(tmpCur.getColumnIndex(COLUMN_NAME_READ));
				// Any nonzero read value counts as read.
				if(read==0){
					readByte="UNREAD";
				}else{
					readByte="READ";
				}
				String seen=tmpCur.getString(tmpCur.getColumnIndex(COLUMN_NAME_SEEN));
                 
				int smsType = tmpCur.getInt(tmpCur.getColumnIndex(COLUMN_NAME_TYPE));
				String boxType;
				// Any message type other than sent is written as INBOX.
				switch (smsType) {
					case android.provider.Telephony.Sms.MESSAGE_TYPE_INBOX:
					boxType="INBOX";
					break;
					case android.provider.Telephony.Sms.MESSAGE_TYPE_SENT:
					boxType="SENDBOX";
					break;
					default:
					boxType="INBOX";
					break;
				}
				// The slot written is 0 unless the MTK platform check passes; then the row's
				// sim_id is mapped to a zero-based slot and stored one-based, so slot 0 is written
				// as 1. A negative sim_id keeps 0.
				long simid=1;
				if(AppFeatrue.IsMtkPlatform(mContext)){
					simid = tmpCur.getLong(tmpCur.getColumnIndex(COLUMN_NAME_SIM_ID));
				}
				String mSlotid="0";
				if(AppFeatrue.IsMtkPlatform(mContext)){
					if(simid>=0){
						int slot=SIMInfo.getSlotById(mContext, simid);
						mSlotid=String.valueOf(slot+1);
					}
				}
				int lock = tmpCur.getInt(tmpCur.getColumnIndex(COLUMN_NAME_LOCKED));
				String locked;
				if(lock==1){
					locked="LOCKED";
				}else{
					locked="UNLOCKED";
				}				
				String smsAddress = null;
				if(i==3){
					String threadId=tmpCur.getString(tmpCur.getColumnIndex(COLUMN_NAME_THREAD_ID));
					Cursor mDraftCursor=null;
					try {
						mDraftCursor=mContext.getContentResolver().query(Uri.parse("content://sms"), new String[]{
								TRICKY_TO_GET_DRAFT_SMS_ADDRESS+threadId+" --"}, null, null, null);
					} catch (Exception e) {
						// do nothing
					}

					if (mDraftCursor!=null){
						if(mDraftCursor.moveToFirst()){
							smsAddress = mDraftCursor.getString((mDraftCursor.getColumnIndex(COLUMN_NAME_ADDRESS)));
						}
						mDraftCursor.close();
					}
				}else{

					smsAddress = tmpCur.getString(tmpCur
							.getColumnIndex(COLUMN_NAME_ADDRESS));
				}
				// A missing address becomes an empty TEL value instead of the text null.
				if (null == smsAddress) {
					smsAddress = "";
					}
				String sc = tmpCur.getString(tmpCur.getColumnIndex(COLUMN_NAME_SC));
				String body = tmpCur.getString(tmpCur.getColumnIndex(COLUMN_NAME_BODY));
				MyLogger.logD(CLASS_TAG, "implementComposeOneEntity body ="+body);
				StringBuffer sbf=new StringBuffer(body);
				int num=0;
				// Puts a slash before each END:VBODY in the text. For aEND:VBODYb the marker is
				// found at 1, the text becomes a/END:VBODYb, and the next search starts at 1+1+9 =
				// 11, past both the slash and the shifted marker.
				num=sbf.indexOf(END_VBODY);
				// escape END:VBODY inside the body so it does not end the entry
				while(num>=0){
					sbf.insert(num, "/");
					num=sbf.indexOf(END_VBODY,num+1+END_VBODY.length());
					if(num<0){	
						break;
					}
				}
				body=sbf.toString();
				// The escaped body is then hex-encoded, so the block carries only encoded bytes
				// between the Subject line and END:VBODY.
				body=encodeQuotedPrintable(body);

				MyLogger.logE(CLASS_TAG, "combineVmsg:timeStamp=" + timeStamp+",readByte="+readByte+",locked ="+locked+",body =" +body);
				try {
					if(mWriter!=null)
					{
						mWriter.write(combineVmsg(timeStamp, readByte, boxType,
								mSlotid, locked, smsAddress, body,seen));
						result=true;
					}
				} catch (Exception e) {
					MyLogger.logE(CLASS_TAG, "mWriter.write() failed");
					return result;
				}finally{
					// Advancing in finally moves past the row even when the write threw or no
					// writer exists, so a failing row is skipped rather than retried forever.
					tmpCur.moveToNext();
				}
				return result;
	
			}
		}
	}
	return result;
  }

  private String encodeQuotedPrintable(String str)
	{
	  // Null or empty input yields an empty string.
	  String result = null;
	  if(TextUtils.isEmpty(str)){
		  result = "";
		  return result;
	  }
		StringBuilder Equoted = new StringBuilder();
		byte[] strArray = null;
		try {
			// Every byte of the UTF-8 form is written as = plus two hex digits, plain ASCII
			// included; %02X prints a negative byte in its unsigned form, so 0xE4 becomes E4.
			strArray = str.getBytes(UTF);
		} catch (UnsupportedEncodingException e) {
			MyLogger.logE(CLASS_TAG, " cannot be used. Try default charset");
			strArray = str.getBytes();
		}
		char method = 'e';
		int len = 0;
		// The limit becomes 67. Each byte adds 3 characters, so a soft break =CRLF follows every
		// 23rd byte (23 × 3 = 69 ≥ 67), which gives encoded lines of 69 characters plus the
		// trailing =.
		int MaxLineLenth = 68;
		if (method == 'e') {
			MaxLineLenth = MaxLineLenth - "=".length();
		}
		for(int i=0;i<strArray.length;i++){
			Equoted.append(String.format("=%02X",strArray[i]));
			len=len+3;
			// soft line break once 67 encoded chars are reached
			if(len>=MaxLineLenth){
				Equoted.append("=\r\n");
					len=0;
				}	
		}
		result = Equoted.toString(); 
	  return result;
	}
  
  @Override
  public final void onStart() {
    super.onStart();
    MyLogger.logE(CLASS_TAG, "onStart():mParentFolderPath:" + mParentFolderPath);
    // When there are no rows nothing is created and mWriter stays null; the count depends on the
    // cursors that init opened.
    if (getCount() > 0) {
      File path = new File(mParentFolderPath + File.separator + "Sms");
      if (!path.exists()) {
        path.mkdirs();
      }

      File file = new File(path.getAbsolutePath() + File.separator
          + mStorageName);
      if (!file.exists()) {
        try {
          file.createNewFile();
        } catch (Exception e) {
          MyLogger.logE(CLASS_TAG, "onStart():file:" + file.getAbsolutePath());
          MyLogger.logE(CLASS_TAG, "onStart():create file failed");
        }
      }

      try {
        // FileOutputStream truncates any earlier sms.vmsg, and OutputStreamWriter without a
        // charset uses the platform default for the address and the other plain fields.
        mWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)));
      } catch (Exception e) {
        MyLogger.logE(CLASS_TAG, "new BufferedWriter failed");
      }
    }
  }

  @Override
  public final void onEnd() {
    // Closing the BufferedWriter flushes the buffered blocks to the file. The cursors are closed
    // afterwards but stay in the array, so getCount then returns 0.
    super.onEnd();
    try{
		MyLogger.logE(CLASS_TAG, "SmsBackupComposer onEnd");
	     if(mWriter!=null)
	        {
				MyLogger.logE(CLASS_TAG, "mWriter.close()");
	        	mWriter.close();
	        }
    }
	catch (Exception e) {
		MyLogger.logE(CLASS_TAG, "mWriter.close() failed");
	}
    for (Cursor cur : mSmsCursorArray) {
      if (cur != null) {
        cur.close();
      }
    }
  }

private String combineVmsg(String TimeStamp, String ReadByte, String BoxType,
			String mSlotid, String Locked, String SmsAddress,String body,String mseen)
	{
		// Block layout: VMSG with VERSION 1.1, then a VCARD holding only TEL, then a VBODY with
		// box, read, seen, slot, lock, type SMS and date lines, and last a Subject line whose
		// parameters declare quoted-printable UTF-8 before the colon, followed by the encoded
		// body.
		return BEGIN_VMSG + VMESSAGE_END_OF_LINE + VERSION + "1.1"+ VMESSAGE_END_OF_LINE
				+ BEGIN_VCARD + VMESSAGE_END_OF_LINE + FROMTEL + SmsAddress + VMESSAGE_END_OF_LINE
				+ END_VCARD + VMESSAGE_END_OF_LINE + BEGIN_VBODY + VMESSAGE_END_OF_LINE + XBOX + BoxType + VMESSAGE_END_OF_LINE
				+ XREAD + ReadByte + VMESSAGE_END_OF_LINE 
				+ XSEEN + mseen + VMESSAGE_END_OF_LINE
				+ XSIMID + mSlotid + VMESSAGE_END_OF_LINE
				+ XLOCKED + Locked + VMESSAGE_END_OF_LINE
				+ XTYPE + "SMS" + VMESSAGE_END_OF_LINE
				+ DATE + TimeStamp + VMESSAGE_END_OF_LINE 
				+ SUBJECT+ ENCODING +QUOTED+ VMESSAGE_END_OF_SEMICOLON + CHARSET + UTF + VMESSAGE_END_OF_COLON
				+ body + VMESSAGE_END_OF_LINE
				+ END_VBODY + VMESSAGE_END_OF_LINE +
				END_VMSG + VMESSAGE_END_OF_LINE;
}
	
	private String formatTimeStampString(Context context, long when) {
	  // kk prints hours 1 to 24 rather than 0 to 23, so midnight appears as 24; the text uses the
	  // default time zone.
	  SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd kk:mm:ss.SSS");
	  return sdf.format(new Date(when));
  }

  /**
   * peek the SMS total
   * 
   * @param context to read database
   * @return SMS total
   */
  public static int peekTotal(Context context) {
    // Each box is queried without a selection, so the total ignores any id params. The inner loop
    // walks the whole array, but the finally block closes each cursor in the same iteration, so a
    // box counted earlier is already closed and skipped by isClosed, and each box is counted once.
    // A failed query adds nothing for that box.
    int count=0;
    // init cursor array
    Cursor[] cursorArray = new Cursor[] { null, null };
    for (int i = 0; i < mSmsUriArray.length; i++) {
      try {
        cursorArray[i]=context.getContentResolver().query(mSmsUriArray[i], null, null, null, "date ASC");
        
          for (Cursor cur : cursorArray) {
          if (cur != null && !cur.isClosed()) {
            if (cur.getCount() > 0) {
              count += cur.getCount();
            }
          }
          }
      } catch (Exception e) {
        // skip this box
      } finally {
        // query record, close it
    	  for (Cursor cur : cursorArray) {
    		  if (cur != null && !cur.isClosed()) {
    			  cur.close();
    		  }
    	  }
      }
    }
    return count;
  }
}
