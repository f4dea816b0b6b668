/*
 * Holds one notebook entry as plain strings (title, text, created and modified times, type, type
 * count, size, sync time, type id and a search mark), together with the element and attribute
 * names of a NoteBook XML layout whose entries are record elements. No value is parsed or checked,
 * so each getter returns exactly the string the constructor or a setter stored.
 */
package com.lenovo.BackupRestore.modules;

public class NoteBookXmlInfo {
	private String mTitle;
	private String mNote;
	private String mCreatedDate;
	private String mModifiedDate;
	
	/**
	 * The type, count, size and sync fields are kept as text like the rest, so counts and ids stay
	 * in whatever string form the caller supplies.
	 */
	private String mNoteType;
	private String mNoteTypeCount;
	private String mNoteSize;
	private String mLastSyncTime;
	private String mNoteTypeID;
	private String mIsSearchMarked;

	/**
	 * Name of the document root; RECORD names each entry under it, and the remaining constants
	 * name the values of one entry.
	 */
	public static final String ROOT = "NoteBook";

	public static final String RECORD = "record";
	public static final String NOTE_TYPE = "notetype";
	public static final String NOTE_TYPE_COUNT = "notetype_num";
	public static final String TITLE = "title";
	public static final String NOTE = "note";
	public static final String NOTE_SIZE = "note_size";
	public static final String CREATED_DATE = "created";
	public static final String MODIFIED_DATE = "modified";
	public static final String LAST_SYNC_TIME = "synctime";
	public static final String NOTE_TYPE_ID = "notetype_id";
	public static final String IS_SEARCH_MARKED = "isSearchMarked";

	/**
	 * Leaves every field null until the setters fill them.
	 */
	public NoteBookXmlInfo(){
	}
	/**
	 * The parameter order (type, type count, title, note, size, created, modified, sync time, type
	 * id, search mark) differs from the field declaration order, so callers must follow this list
	 * rather than the fields.
	 */
	public NoteBookXmlInfo(String argNoteType, String argNoteTypeCount,String argTitle, String argNote,
					String argNoteSize, String argCreated, String argModified,
					String argLastSyncTime, String argNoteTypeID,
					String argIsSearchMarked) {
		super();
		this.mNoteType = argNoteType;
		this.mNoteTypeCount = argNoteTypeCount;
		this.mTitle = argTitle;
		this.mNote = argNote;
		this.mNoteSize = argNoteSize;
		this.mCreatedDate = argCreated;
		this.mModifiedDate = argModified;
		this.mLastSyncTime = argLastSyncTime;
		this.mNoteTypeID = argNoteTypeID;
		this.mIsSearchMarked = argIsSearchMarked;
	}

	public final String getTitle() {
		return mTitle;
	}

	public final void setTitle(String argMTitle) {
		this.mTitle = argMTitle;
	}

	public final String getNote() {
		return mNote;
	}

	public final void setNote(String argMNote) {
		this.mNote = argMNote;
	}

	public final String getCreated() {
		return mCreatedDate;
	}

	public final void setCreated(String argMCreated) {
		this.mCreatedDate = argMCreated;
	}

	public final String getModified() {
		return mModifiedDate;
	}

	public final void setModified(String argMModified) {
		this.mModifiedDate = argMModified;
	}

    public final void setNoteGroup(String MNoteGroup) {
    }

    public final void setNoteType(String arg) {
		this.mNoteType = arg;
	}
    
    public final String getNoteType() {
		return mNoteType;
	}
    
    public final void setNoteTypeCount(String arg) {
		this.mNoteTypeCount = arg;
	}
    
    public final String getNoteTypeCount() {
		return mNoteTypeCount;
	}

   public final void setNoteSize(String arg) {
		mNoteSize = arg;
	}
   
    public final String getNoteSize() {
		return mNoteSize;
	}
    
    
    public final void setLastSyncTime(String arg) {
		mLastSyncTime = arg;
	}
    
    public final String getLastSyncTime() {
		return mLastSyncTime;
	}
    
    
   public final void setNoteTypeID(String arg) {
		mNoteTypeID = arg;
	}
   
    public final String getNoteTypeID() {
		return mNoteTypeID;
	}
    
    
    public final void setIsSearchMarked(String arg) {
		mIsSearchMarked = arg;
	}
   
    public final String getIsSearchMarked() {
		return mIsSearchMarked;
	}
}
