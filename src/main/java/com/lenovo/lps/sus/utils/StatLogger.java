package com.lenovo.lps.sus.utils;

import android.util.Log;

/**
 * Usage statistics of the update client; they are only logged.
 */
public class StatLogger {
	private static final String TAG = "SUS_STAT";

	public static void logFailure(String reason) {
		// The reason is written to the log as given and nothing else is done with it.
		Log.i(TAG, "failure: " + reason);
	}

	public static void logSettingChecked() {
		Log.i(TAG, "setting checked");
	}
}
