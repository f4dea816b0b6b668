/*
 * Plain holder that BackupXmlParser.parse fills: one int count per module plus the date text, each
 * read and written through its own getter and setter with no checks. Fields start at 0 and null;
 * the parser sets every one of them, storing 0 for a missing count and null for a missing date.
 */
package com.lenovo.BackupRestore.zip;

/**
 * What a zip backup's descriptor holds: each module's count and the backup date (yyyyMMddHHmmss).
 */
public class BackupXmlInfo {
    private int mContactNum;
    private int mSmsNum;
    private int mMmsNum;
    private int mCalendarNum;
    private int mAppNum;
    private int mPictureNum;
    private int mMusicNum;
    private int mNoteBookNum;
    /**
     * Kept as the raw attribute text; nothing here parses or validates it.
     */
    private String mBackupDate;

    public int getContactNum() { return mContactNum; }
    public void setContactNum(int num) { mContactNum = num; }
    public int getSmsNum() { return mSmsNum; }
    public void setSmsNum(int num) { mSmsNum = num; }
    public int getMmsNum() { return mMmsNum; }
    public void setMmsNum(int num) { mMmsNum = num; }
    public int getCalendarNum() { return mCalendarNum; }
    public void setCalendarNum(int num) { mCalendarNum = num; }
    public int getAppNum() { return mAppNum; }
    public void setAppNum(int num) { mAppNum = num; }
    public int getPictureNum() { return mPictureNum; }
    public void setPictureNum(int num) { mPictureNum = num; }
    public int getMusicNum() { return mMusicNum; }
    public void setMusicNum(int num) { mMusicNum = num; }
    public int getNoteBookNum() { return mNoteBookNum; }
    public void setNoteBookNum(int num) { mNoteBookNum = num; }
    public String getBackupDateString() { return mBackupDate; }
    public void setBackupDateString(String date) { mBackupDate = date; }
}
