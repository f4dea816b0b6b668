/*
 * Builds message-list rows for a backup selection screen. The two static query starters pick an
 * SMS, MMS or combined content URI and post a delayed AsyncQueryHandler query sorted newest first,
 * and from() turns the cursor's current row into a FolderView. fillFromCursor reads the id, read
 * flag, body or subject and date, then resolves the address: directly for SMS, or through
 * getPduAddress and the MMS addr table for MMS. It then looks up contacts and decodes MMS subjects
 * with their stored charset. Fields are written inside blocks synchronized on the instance, and
 * every getter is synchronized on the same monitor.
 */
package com.lenovo.BackupRestore.SelectMessage;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.BackupRestore.R;
import com.lenovo.BackupRestore.mms.pdu.EncodedStringValue;
import com.lenovo.BackupRestore.mms.pdu.PduPersister;
import com.lenovo.BackupRestore.utils.Constants;

public class FolderView {
    private static final String TAG = "FolderView";

    /**
     * Static, so it is shared by all instances; each constructor call overwrites it with the
     * context of the most recently created view.
     */
    private static Context mContext;
    // These projections and index parameters are for the unified folder/conversation view.
    private static final int ID = 0;
    private static final int THREAD_ID = 1;
    private static final int ADDRESS = 2;
    private static final int SUBJECT = 3;
    private static final int DATE = 4;
    private static final int READ = 5;
    private static final int TYPE = 6;
    private static final int STATUS = 7;
    private static final int ATTACHMENT = 8;
    private static final int M_TYPE = 9;
    private static final int SIM_ID = 10;
    private static final int BOXTYPE = 11;
    
    private static final int SUB_CS = 12;
    
    public static final Uri DRAFTFOLDER_URI = Uri.parse("content://mms-sms/draftbox");
    public static final Uri INBOXFOLDER_URI = Uri.parse("content://sms/inbox");
    public static final Uri OUTBOXFOLDER_URI = Uri.parse("content://mms-sms/outbox");
    public static final Uri SENDBOXFOLDER_URI = Uri.parse("content://sms/sent");
    public static final Uri FAVORITEFOLDER_URI = Uri.parse("content://mms-sms/locked_all");

    private static final Uri sThreadUriForRecipients =
            Telephony.Threads.CONTENT_URI.buildUpon().appendQueryParameter("simple", "true").build();

    /**
     * Column holding the charset of an MMS subject; fillFromCursor uses it to re-decode mSubject
     * when the column exists.
     */
    private static final String SUBJECT_CHARSET = "sub_cs";

    private static final String COLUMN_NAME_ADDRESS = "address";
    private static final String COLUMN_NAME_BODY = "body";
    private static final String COLUMN_NAME_DATE = "date";
    private static final String COLUMN_NAME_READ = "read";
    private static final String COLUMN_NAME_MMS_SUBJECT = "sub";
    private static final String COLUMN_NAME_SMS_SUBJECT="subject";

    private long    mDate;                  // Message date in milliseconds.
    private boolean mHasAttachment;         // Is there an attachment?
    private boolean mHasUnreadMessages;     // Is the message unread?
    private boolean mHasError;              // Is the message in error?
    private int mStatus;                 // transportation status
    private int mBoxType;// 1 for inbox, 2 for sent box
    private int mId;
    private int mType;
    private int mSim_id;
    private String mSubject;
    private ContactList mRecipients;
    /**
     * Private, so instances come only from from(). The empty ContactList set here is always
     * replaced by fillFromCursor, with null when isSingle is false.
     */
    private FolderView(Context context) {
        mContext = context;
        mRecipients = new ContactList();
    }

    /**
     * Cancels any pending query with the same token, then posts a new one. When isSingle is true,
     * subtype 0 queries the SMS inbox and any other value queries the MMS inbox. When isSingle is
     * false, the combined mms-sms inbox is queried.
     */
    public static void startQueryForInboxView(
            final AsyncQueryHandler queryHandler, int queryToken, String selection,boolean isSingle,int subtype) {
        
        // Cancelling first means repeated calls with the same token leave only the latest request
        // to deliver results.
        queryHandler.cancelOperation(queryToken);
        String[] selectionArgs = null;
        Uri inbox = null;
        if(true == isSingle){
        	if(subtype == 0){
                inbox = Telephony.Sms.Inbox.CONTENT_URI;
        	}else{
        		inbox = Telephony.Mms.Inbox.CONTENT_URI;
        		 // The MMS branch discards the caller's selection and uses the m_type exclusion
        		 // with the arguments from Constants. The SMS and combined branches pass the
        		 // caller's selection through with null arguments.
        		 selection = "m_type <> ? AND m_type <> ?";
        		 selectionArgs = Constants.MMS_EXCLUDE_TYPE_ARGU;
        	}}
        else
            inbox = Uri.parse("content://mms-sms/inbox");
        // selection and inbox are reassigned above, so they are copied into final locals that the
        // Runnable can capture.
        final String querySelection = selection;
        final String[] querySelectionArgs = selectionArgs;
        final Uri inboxUri = inbox;
        // The query starts 10 ms later on the handler's thread, with a null cookie and a null
        // projection (all columns), newest first.
        queryHandler.postDelayed(new Runnable()
        {  
            @Override  
            public void run()  
            {  
                queryHandler.startQuery(queryToken, null, inboxUri, null,  
                		 querySelection, querySelectionArgs , "date DESC"); 
            }  
        }, 10);
          
    }

    /**
     * Same as startQueryForInboxView but for sent messages. subtype 0 selects SMS, other values
     * select MMS, and isSingle false selects the combined sentbox.
     */
    public static void startQueryForSentboxView(
            final AsyncQueryHandler queryHandler, int queryToken, String selection,boolean isSingle,int subtype) {
        
        queryHandler.cancelOperation(queryToken);
        String[] selectionArgs = null;
        Uri sentbox = null;
        if(true == isSingle){
        	if(subtype == 0){
                sentbox = Telephony.Sms.Sent.CONTENT_URI;
        	}else{
        		// Same override as the inbox MMS branch: the caller's selection is replaced by the
        		// m_type exclusion.
        		sentbox = Telephony.Mms.Sent.CONTENT_URI;
        		 selection = "m_type <> ? AND m_type <> ?";
        		 selectionArgs = Constants.MMS_EXCLUDE_TYPE_ARGU;
        	}}
        else
            sentbox = Uri.parse("content://mms-sms/sentbox");
        final String querySelection = selection;
        final String[] querySelectionArgs = selectionArgs;
        final Uri sentboxUri = sentbox;
        queryHandler.postDelayed(new Runnable()
        {  
            @Override  
            public void run()  
            {  
                queryHandler.startQuery(queryToken, null, sentboxUri, null,  
                		 querySelection, querySelectionArgs , "date DESC"); 
            }  
        }, 10);
          
    }

    /**
     * Fills from the cursor's current row, so the caller must position the cursor first. msgType 0
     * means SMS and any other value means MMS; isInbox only decides mBoxType (1 or 2).
     */
    public static FolderView from(Context context, Cursor cursor,boolean isSingle,
            int msgType,boolean isInbox) {
    	FolderView folderview = new FolderView(context);
        fillFromCursor(context, folderview, cursor, false ,isSingle,msgType,isInbox);
        return folderview;
    }

    /**
     * Subject, date, type and attachment are set only when isSingle is true. Otherwise they stay at
     * defaults (null, 0, 0, false) and recipients stay null. A missing read, body or date column
     * leaves that field unchanged.
     */
    private static void fillFromCursor(Context context, FolderView fview,
    		Cursor c, boolean allowQuery,boolean isSingle, int msgType,boolean isInbox) {
    	int columnIndex;
        // Holding the instance lock keeps the synchronized getters from seeing a half-filled view.
        synchronized (fview) {
            fview.mSim_id = 0;
            // Read by position ID (0), so every queried URI must return the message id as its
            // first column.
            fview.mId = c.getInt(ID); 
            columnIndex = c.getColumnIndex(COLUMN_NAME_READ);
            // A read value of 0 marks the message unread: read=0 gives true and read=1 gives
            // false.
            if(-1 != columnIndex)
                fview.mHasUnreadMessages = (c.getInt(columnIndex)==0);
            if(isInbox == true){
                fview.mBoxType=1;
            }else{
                fview.mBoxType=2;
            }
            
            fview.mStatus = 0;
            fview.mHasError =  false;
            if(isSingle){
	            if(msgType == 0){//sms
	                columnIndex=c.getColumnIndex(COLUMN_NAME_BODY);
	                if(-1 != columnIndex)
	                    fview.mSubject = c.getString(columnIndex);
	                // mType 1 marks SMS. It also keeps the MMS subject decoding below from running
	                // for SMS rows.
	                fview.mType = 1;
	                fview.mHasAttachment = false;
	                columnIndex = c.getColumnIndex(COLUMN_NAME_DATE);
	                if(-1 != columnIndex)
	                    fview.mDate = c.getLong(columnIndex);  
	            }else{//mms
	                columnIndex = c.getColumnIndex(COLUMN_NAME_MMS_SUBJECT);
	                if(-1 != columnIndex)
	                    fview.mSubject = c.getString(columnIndex);
	                fview.mType = 2;
	                // Every MMS is marked as having an attachment without its parts being checked.
	                fview.mHasAttachment = true;
	                columnIndex = c.getColumnIndex(COLUMN_NAME_DATE);
	                // The MMS date is read as a string and multiplied by 1000 to match the
	                // millisecond SMS date, so "120" becomes 120000.
	                if(-1 != columnIndex)
	                    fview.mDate = Long.parseLong(c.getString(columnIndex)) * 1000L;
	            } 
            }
        }
        
        String address = null;
        if(isSingle){
        	if(msgType==0){
        		columnIndex = c.getColumnIndex(COLUMN_NAME_ADDRESS);
    			if(-1 != columnIndex)
    			    address = c.getString(columnIndex); 
        	}else{
        		// MMS rows are not read for an address column here; the recipient comes from the
        		// addr table, looked up by message id.
        		address = getPduAddress(context, fview.mId);
        	}
        }
        
        ContactList recipients = null;
        if(isSingle){
	        if(msgType==0)
	        {
	             // Both branches make the same lookup. address is still null if the column was
	             // missing or getPduAddress found no match.
	             recipients = ContactList.getByNumbers(address, false/* don't block */, true /* didn't need this response */);
	                
	        }else{
	             recipients = ContactList.getByNumbers(address, false/* don't block */, true/* didn't need this response*/);
	        }
        }
        // MMS subjects are decoded with their charset
        if(fview.mType == 2)
        {   
                // Reached only for MMS, since mType 2 is set only on the isSingle MMS path. A
                // non-empty subject is rebuilt from PduPersister.getBytes with the sub_cs charset,
                // and the raw text is kept if that column is absent. An empty or null subject
                // becomes the no-subject resource string.
                if (!TextUtils.isEmpty(fview.mSubject))
                {     
                    EncodedStringValue v = null;
                    columnIndex = c.getColumnIndex(SUBJECT_CHARSET);
                    if(-1 != columnIndex)
                        v = new EncodedStringValue(c.getInt(columnIndex), PduPersister.getBytes(fview.mSubject));
                    if (v != null)
                    {
                        fview.mSubject = v.getString();
                    }
                }else{
                        fview.mSubject = context.getString(R.string.no_subject_view);
                }
        }
        // The contact lookup above runs outside the lock; only the final assignment is
        // synchronized.
        synchronized (fview) {
	            fview.mRecipients = recipients;
	        	}
        Log.d(TAG, "mRecipients"+ fview.mRecipients);
    }

    /**
     * Scans the addr rows of one MMS and returns a single address, or null when the resolver is
     * null or nothing matches. A type "137" address made only of digits is returned at once. A
     * non-numeric "137" address is kept, and is replaced by the next "151" address if one follows.
     */
    private static String getPduAddress(Context context, int msg_id)
    {
        ContentResolver curResolver =  context.getContentResolver();
        String backString =  null;
        if (null == curResolver)
        {
            Log.d("back9", "getPduAddress null == curResolver");
        } else {
            Cursor cursor = null;
            // Set when a "137" row had a non-empty, non-numeric address; only then are "151" rows
            // taken.
            boolean tag137 = false;
            String[] args = new String[1];
            args[0] = Integer.toString(msg_id);
            try {
                // Asks the message's addr sub-table for its address and type columns, with the id
                // repeated in the selection string.
                cursor = curResolver.query( Uri.parse("content://mms" + "/" + msg_id + "/addr"), 
                        new String[] {"address", "type"}, "msg_id = " + msg_id, null, null);

                if (null != cursor) {
                    // On an empty cursor moveToFirst fails, isAfterLast is true, the loop never
                    // runs, and null is returned.
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()){ 
                        String addressType = cursor.getString(1); 
                        if ((addressType != null) && (!addressType.isEmpty()))
                        {
                            if ("137".equalsIgnoreCase(addressType)) {
                                backString = cursor.getString(0);
                                if ((backString != null) && (!backString.isEmpty())) {
                                    // "5551234" ends the scan immediately. "Alice" is kept as the
                                    // fallback result and sets tag137. A later "137" row can still
                                    // overwrite backString.
                                    if( true == backString.matches("[0-9]+")){
                                        break;
                                    } else {
                                        tag137 = true;
                                    }
                                }
                            } else if ("151".equalsIgnoreCase(addressType)) {
                                if(true == tag137)
                                {
                                    // A "151" row seen before any non-numeric "137" is ignored.
                                    // Once tag137 is set, the first "151" address is returned even
                                    // if it is null or empty.
                                    backString = cursor.getString(0);
                                    break;
                                }
                            }
                        }

                        cursor.moveToNext();
                    }
                } 
            } catch (Exception e) {
                // On any exception the address found so far is returned. The cursor is closed
                // here; finally then sees it closed and skips the second close.
                if((null != cursor) && (!cursor.isClosed()))
                {
                    cursor.close();
                }   
                return backString;
            } finally {
                if((null != cursor) && (!cursor.isClosed()))
                {
                    cursor.close();
                }   
            } 
        }

        return backString;
    }
    

    /**
     * Every getter locks the same monitor as the fill blocks, so a reader waits until the current
     * block has finished writing.
     */
    public synchronized int getmId() {
        return mId;
    }

    public synchronized String getmSubject() {
        return mSubject;
    }

    public synchronized long getmDate() {
        return mDate;
    }

    public synchronized boolean getmHasAttachment() {
        return mHasAttachment;
    }

    public synchronized boolean hasUnreadMessages() {
        return mHasUnreadMessages;
    }

    public synchronized int getmType() {
        return mType;
    }

 
    public synchronized ContactList getmRecipients() {
        return mRecipients;
    }
    public synchronized int getmStatus() {
        return mStatus;
    }
    public synchronized boolean hasError() {
        return mHasError;
    }

    public synchronized int getmSim_id(){
        return mSim_id;
    }
 
}
