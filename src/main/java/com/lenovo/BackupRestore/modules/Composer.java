/*
 * Base for one backup module's work. The contact subclass counts its entries in init, opens its
 * output in onStart, writes one entry per composeOneEntity call while isAfterLast is false, and
 * reports and releases in onEnd. Each successful entry raises a shared success counter, and every
 * attempt, good or not, goes to the optional ProgressReporter. onEnd compares that counter with
 * getCount to pick the overall result. Selection params, the output folder and the zip handler are
 * set beforehand and read by subclasses.
 */
package com.lenovo.BackupRestore.modules;

import android.content.Context;

import com.lenovo.BackupRestore.BackupEngine;
import com.lenovo.BackupRestore.ProgressReporter;
import com.lenovo.BackupRestore.utils.BackupZip;

import java.util.List;

public abstract class Composer {
    protected BackupZip mZipHandler;
	
	protected Context mContext;
	protected ProgressReporter mReporter = null;
	protected boolean mIsCancel = false;
	private int mComposeredCount = 0;
	protected String mZipFileName;
	protected String mParentFolderPath;
	protected List<String> mParams;
	protected List<String> mSmsParams;
	protected List<String> mMmsParams;
	protected List<String> mSmsInboxParams;
	protected List<String> mSmsSentboxParams;
	protected List<String> mMmsInboxParams;
	protected List<String> mMmsSentboxParams;

	public Composer(Context context) {
		mContext = context;
	}

	/**
	 * Also resets the zip file name to the folder path, so call setZipFileName after this to use a
	 * different name.
	 */
	public void setParentFolderPath(String folderPath) {
		mParentFolderPath = folderPath;
		mZipFileName = folderPath;
	}
	
	public void setZipFileName(String zipFileName) {
	    mZipFileName = zipFileName;
	}

	public void setReporter(ProgressReporter reporter) {
		mReporter = reporter;
	}

	/**
	 * Synchronized so that a cancel flag set on another thread is seen by the thread that checks
	 * isCancel.
	 */
	public synchronized void setCancel(boolean cancel) {
		mIsCancel = cancel;
	}

	public synchronized boolean isCancel() {
		return mIsCancel;
	}

	public int getComposed() {
		return mComposeredCount;
	}
	
	/**
	 * Same counting and reporting as composeOneEntity, for subclasses that produce entries without
	 * going through that method.
	 */
	public void increaseComposed(boolean result) {
	    if (result) {
	        mComposeredCount++;
        }
        if(mReporter != null) {
            mReporter.onOneFinished(this, result);
        }
	}

	public void onStart() {
		if (mReporter != null) {
			mReporter.onStart(this);
		}
	}

	public void onEnd() {
		
		if (mReporter != null) {
			int count = getCount();
			// With count 10: 0 successes gives Fail, 7 gives PartSuccess, 10 gives Success; count 0
			// gives EmptyData. A success count above count also gives Success.
			if (((count != mComposeredCount) && (count >= mComposeredCount)) || (mComposeredCount <= 0)) {
				if (count <= 0) {
					mReporter.onEnd(this,
							BackupEngine.BackupResultType.EmptyData);
				} else if (mComposeredCount > 0) {
					mReporter.onEnd(this,
							BackupEngine.BackupResultType.PartSuccess);
				} else {
					mReporter.onEnd(this, BackupEngine.BackupResultType.Fail);
				}
			} else {
				mReporter.onEnd(this, BackupEngine.BackupResultType.Success);
			}
		}
	}

	public abstract int getModuleType();

	public abstract int getCount();

	public abstract boolean init();
	
	public void onUninit() {}

	public void setParams(List<String> params) {
		mParams = params;
	}
	
	public void setBackupMsgParams(List<String> smsInboxParams, List<String> smsSentboxParams, List<String> mmsInboxParams, List<String> mmsSentboxParams) {
		mSmsInboxParams = smsInboxParams;
		mSmsSentboxParams = smsSentboxParams;
		mMmsInboxParams = mmsInboxParams;
		mMmsSentboxParams = mmsSentboxParams;
	}
	
	public void setRestoreMsgParams(List<String> smsParams, List<String> mmsParams) {
		mSmsParams = smsParams;
		mMmsParams = mmsParams;
	}

	public abstract boolean isAfterLast();

	protected abstract boolean implementComposeOneEntity();

	/**
	 * Counts only successes but reports every attempt, so onEnd can tell full, partial and failed
	 * runs apart.
	 */
	public boolean composeOneEntity() {
		boolean result = implementComposeOneEntity();
		if (result) {
			mComposeredCount++;			
		}
		if (mReporter != null) {
			mReporter.onOneFinished(this, result);
		}
		return result;
	}
	
	public void setZipHandler(BackupZip zip) {
        mZipHandler = zip; 
    }
}
