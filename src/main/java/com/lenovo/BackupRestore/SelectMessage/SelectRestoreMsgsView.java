/*
 * Holds the display data of one message row in public fields, which SelectRestoreMsgsItem.bind
 * reads directly. The constants give the column order of the query that rows are read from.
 */
package com.lenovo.BackupRestore.SelectMessage;

/**
 * Data of one message row in the restore selection list.
 */
public class SelectRestoreMsgsView  {
	private static final String TAG = "SelectRestoreMsgsView";
	
	public int mId;
	public int mStatus;
    public String mRecipientString;
    public int mBoxType;
    public int mSim_id;
    public long mDate;
    /**
     * SelectRestoreMsgsItem picks the row icon from values 1 to 4.
     */
    public int mType;
    public String mSubject;
	public boolean mHasError;
    /**
     * Chooses the unread or the read row background.
     */
    public boolean mHasUnreadMessages;
    public boolean mHasAttachment;
   // 查询列表项对应字段在cursor中的序号
    
    private static final int ID                 = 0;
    private static final int THREAD_ID          = 1;
    private static final int ADDRESS            = 2;
    private static final int SUBJECT            = 3;
    private static final int DATE               = 4;
    private static final int READ               = 5;
    private static final int TYPE               = 6;
    private static final int STATUS             = 7;
    private static final int ATTACHMENT         = 8;
    private static final int M_TYPE             = 9;
    private static final int SIM_ID				= 10;
    private static final int BOXTYPE			= 11;    
    private static final int SUB_CS			 = 12;
}
