/*
 * Shows a RestoreTabFragment as the activity's whole content on first creation, and leaves the
 * framework to restore that fragment when the activity is recreated.
 */
package com.lenovo.BackupRestore;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

import com.lenovo.BackupRestore.utils.MyLogger;

public class RestoreActivity extends Activity {
	private static final String CLASS_TAG = "BackupRestore/RestoreActivity";
	private Fragment mBackupFragment;
	private Fragment mRestoreFragment;
	
	private final String STATE_TAB = "tab";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyLogger.logD(CLASS_TAG, "onCreate");
		// The fragment is added only on a fresh start, because on recreation the previously added
		// fragment is restored automatically and adding it again would stack a duplicate.
		if (savedInstanceState == null) {
	        Fragment fragment = new RestoreTabFragment();

            FragmentManager fm = getFragmentManager();
            if(fm != null) {
    			// Adding the fragment to android.R.id.content makes it fill the activity's content
    			// area.
    			fm.beginTransaction()
    			.add(android.R.id.content, fragment)
    			.commit();
            }
	    }
	}

}
