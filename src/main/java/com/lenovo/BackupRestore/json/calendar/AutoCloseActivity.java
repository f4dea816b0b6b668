/*
 * Activity that finishes itself as soon as it is created, without showing any interface.
 */
package com.lenovo.BackupRestore.json.calendar;

import android.app.Activity;
import android.os.Bundle;

public class AutoCloseActivity extends Activity {
	@Override
    protected void onCreate(Bundle savedInstanceState) {
	   super.onCreate(savedInstanceState);
	   finish();
	}
}
