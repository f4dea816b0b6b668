/*
 * A plain holder with one getter and setter per attribute, with no parsing, checks or defaults, so
 * each getter returns null until its setter runs. The public constants give the root element name,
 * the record element name and the attribute keys that the reader and writer of that XML share.
 */
package com.lenovo.BackupRestore.modules;

/**
 * One record of the MMS index Mms/mms_backup.xml that SmsXmlComposer writes. Every field is the
 * raw attribute string; _id holds the name of the message's PDU file in the Mms folder.
 */
public class SmsXmlInfo {
	/**
	 * ROOT and RECORD are element names. Every other constant is an attribute name that pairs with
	 * the field of the same meaning below.
	 */
	public static final String ROOT = "sms";
	public static final String RECORD = "record";
	public static final String CATEGORY = "category";
	public static final String ID = "_id";
	public static final String ISREAD = "isread";
	public static final String LOCALDATE = "local_date";
	public static final String ST = "st";
	public static final String MSGBOX = "msg_box";
	public static final String DATE = "date";
	public static final String SIZE = "m_size";
	public static final String SEEN = "seen";
	public static final String SIMID = "sim_id";

	/**
	 * Values are stored as written, so numbers and dates remain strings and callers must convert
	 * them.
	 */
	private String mCategory;
	private String mID;
	private String mIsRead;
	private String mLocalDate;
	private String mST;
	private String mMsgBox;
	private String mDate;
	private String mSize;
	private String mSeen;
	private String mSimID;

	public String getCategory() {
		return mCategory;
	}

	public void setCategory(String category) {
		mCategory = category;
	}

	public String getID() {
		return mID;
	}

	public void setID(String id) {
		mID = id;
	}

	public String getIsRead() {
		return mIsRead;
	}

	public void setIsRead(String isRead) {
		mIsRead = isRead;
	}

	public String getLocalDate() {
		return mLocalDate;
	}

	public void setLocalDate(String localDate) {
		mLocalDate = localDate;
	}

	public String getST() {
		return mST;
	}

	public void setST(String st) {
		mST = st;
	}

	public String getMsgBox() {
		return mMsgBox;
	}

	public void setMsgBox(String msgBox) {
		mMsgBox = msgBox;
	}

	public String getDate() {
		return mDate;
	}

	public void setDate(String date) {
		mDate = date;
	}

	public String getSize() {
		return mSize;
	}

	public void setSize(String size) {
		mSize = size;
	}

	public String getSeen() {
		return mSeen;
	}

	public void setSeen(String seen) {
		mSeen = seen;
	}

	public String getSimID() {
		return mSimID;
	}

	public void setSimID(String simID) {
		mSimID = simID;
	}
}
