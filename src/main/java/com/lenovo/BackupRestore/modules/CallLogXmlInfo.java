/*
 * Holds one call log record as plain strings, one field per XML attribute that CallLogXmlParser
 * recognises on a "record" element. The parser builds an empty instance and fills it through the
 * setters as it walks the attributes. Values are kept exactly as read, with no parsing of dates,
 * durations or flags, and any attribute that never appeared stays null. The full constructor sets
 * all eighteen fields at once.
 */
package com.lenovo.BackupRestore.modules;

public class CallLogXmlInfo {
	/**
	 * Root element name; the parser shown here never checks it and matches only RECORD, on both
	 * start and end tags.
	 */
	public static final String ROOT = "NoteBook";
	public static final String RECORD = "record";
	/**
	 * Every field starts null through the no-argument constructor and is set only when the
	 * matching attribute is present.
	 */
	private String mCached_name;
	private String mCached_number_label;
	private String mCached_number_type;
	private String mContent_item_type;
	private String mContent_type;
	/**
	 * Kept as the raw attribute text; callers must convert it themselves and handle null when the
	 * record lacked the attribute.
	 */
	private String mDate;
	private String mDefault_sort_order;
	private String mDuration;
	private String mIs_read;
	private String mCallLogNew;
	private String mNumber;
	private String mType;
	private String mSimid;
	private String mVtcall;
	private String mSubId;
	private String mRaw_contact_id;
	private String mData_id;
	private String mIp_prefix;

	public CallLogXmlInfo() {

	}

	/**
	 * Arguments are positional and all Strings, so the compiler cannot catch a swap; subId comes
	 * before simid here, the reverse of the field order, and ipPrefix is last.
	 */
	public CallLogXmlInfo(String cached_name, String cached_number_label,
			String cached_number_type, String content_item_type,
			String content_type, String date, String default_sort_order,
			String duration, String is_read, String callLogNew, String number,
			String type, String subId, String simid, String vtcall, String rawContactId, String dataId, String ipPrefix) {
		mCached_name = cached_name;
		mCached_number_label = cached_number_label;
		mCached_number_type = cached_number_type;
		mContent_item_type = content_item_type;
		mContent_type = content_type;
		mDate = date;
		mDefault_sort_order = default_sort_order;
		mDuration = duration;
		mIs_read = is_read;
		mCallLogNew = callLogNew;
		mNumber = number;
		mType = type;
		mSubId = subId;
		mSimid = simid;
		mVtcall = vtcall;
		mRaw_contact_id = rawContactId;
		mData_id = dataId;
		mIp_prefix = ipPrefix;
	}

	public final String getCached_name() {
		return mCached_name;
	}

	public final void setCached_name(String cached_name) {
		mCached_name = cached_name;
	}

	public final String getCached_number_label() {
		return mCached_number_label;
	}

	public final void setCached_number_label(String cached_number_label) {
		mCached_number_label = cached_number_label;
	}

	public final String getCached_number_type() {
		return mCached_number_type;
	}

	public final void setCached_number_type(String cached_number_type) {
		mCached_number_type = cached_number_type;
	}

	public final String getContent_item_type() {
		return mContent_item_type;
	}

	public final void setContent_item_type(String content_item_type) {
		this.mContent_item_type = content_item_type;
	}

	public final String getContent_type() {
		return mContent_type;
	}

	public final void setContent_type(String content_type) {
		this.mContent_type = content_type;
	}

	public final String getDate() {
		return mDate;
	}

	public final void setDate(String date) {
		this.mDate = date;
	}

	public final String getDefault_sort_order() {
		return mDefault_sort_order;
	}

	public final void setDefault_sort_order(String default_sort_order) {
		this.mDefault_sort_order = default_sort_order;
	}

	public final String getDuration() {
		return mDuration;
	}

	public final void setDuration(String duration) {
		this.mDuration = duration;
	}

	public final String getIs_read() {
		return mIs_read;
	}

	public final void setIs_read(String is_read) {
		this.mIs_read = is_read;
	}

	public final String getCallLogNew() {
		return mCallLogNew;
	}

	public final void setCallLogNew(String callLogNew) {
		this.mCallLogNew = callLogNew;
	}

	public final String getNumber() {
		return mNumber;
	}

	public final void setNumber(String number) {
		this.mNumber = number;
	}

	public final String getType() {
		return mType;
	}

	public final void setType(String type) {
		this.mType = type;
	}

	public final String getSubId() {
		return mSubId;
	}

	public final void setSubId(String subId) {
		mSubId = subId;
	}

	public final String getIp_prefix() {
		return mIp_prefix;
	}

	public final void setIp_prefix(String ipPrefix) {
		mIp_prefix = ipPrefix;
	}

	public final String getData_id() {
		return mData_id;
	}

	public final void setData_id(String dataId) {
		mData_id = dataId;
	}

	public final String getRaw_contact_id() {
		return mRaw_contact_id;
	}

	public final void setRaw_contact_id(String rawContactId) {
		mRaw_contact_id = rawContactId;
	}

	public final String getVtcall() {
		return mVtcall;
	}

	public final void setVtcall(String vtcall) {
		mVtcall = vtcall;
	}
	/**
	 * The accessor pair is spelled SimId while the field is mSimid; the parser sets it from the
	 * lowercase "simid" attribute.
	 */
	public final String getSimId() {
		return mSimid;
	}

	public final void setSimId(String simId) {
		this.mSimid = simId;
	}
}
