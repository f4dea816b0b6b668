/*
 * Wraps one indeterminate, non-cancelable ProgressDialog whose message comes from the caller or
 * from the loading_please_wait string. The constructors build the dialog only when a context is
 * given. showLoading then shows or hides it, and repeated calls with the same value change
 * nothing.
 */
package com.lenovo.BackupRestore.utils;

import android.app.ProgressDialog;
import android.content.Context;

import com.lenovo.BackupRestore.R;

public class SimpleLoadingDialog {
    
	private ProgressDialog mLoadingDialog;
	private Context mContext = null;
	private String mMessage = null;
	
	
	public SimpleLoadingDialog(Context context)
	{
		mContext = context;
		if(mContext != null)
		{
			mMessage = mContext.getString(R.string.loading_please_wait);
		}
		
		initProgressDialog();
		
	}
	
	public SimpleLoadingDialog(Context context, String message)
	{
		mContext = context;
		mMessage = message;
		initProgressDialog();
		
	}
	
	private void  initProgressDialog()
	{
		if(mContext != null)
		{
			mLoadingDialog = new ProgressDialog(mContext);
			mLoadingDialog.setMessage(mMessage);
			mLoadingDialog.setIndeterminate(true);
			mLoadingDialog.setCancelable(false);
		}
		
	}
	
	public void showLoading(boolean bShow)
	{
		// Without a context no dialog was built, so the method returns early. Showing an already
		// visible dialog or dismissing a hidden one is skipped, and any exception from show or
		// dismiss is caught and ignored.
		if(mContext == null)
		{
		    return;	
		}
		
		try
		{
			if(mContext != null && mLoadingDialog != null)
			{
				if(bShow)
				{
					if(!mLoadingDialog.isShowing())
					{
						mLoadingDialog.show();
					}
				}
				else
				{
					if(mLoadingDialog.isShowing())
					{
						mLoadingDialog.dismiss();
					}
				}
			}
		}
		catch(Exception e)
		{
		}
	}
	
	public boolean isShowing()
	{
		return mLoadingDialog.isShowing();
	}
}
