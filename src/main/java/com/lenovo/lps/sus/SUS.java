package com.lenovo.lps.sus;

import android.content.Context;

import com.lenovo.lps.sus.control.SusSession;

/**
 * Entry of the software update client.
 */
public class SUS {
	/**
	 * True while an update check, its prompt or its download is running.
	 */
	public static boolean isVersionUpdateStarted() {
		// The running state lives in SusSession, not in this class.
		return SusSession.isStarted();
	}

	/**
	 * Checks the update server for a newer version of this app, whatever the
	 * user's update settings say, and prompts for it.
	 */
	public static void AsyncStartVersionUpdate_IgnoreUserSettings(Context context) {
		SusSession.start(context);
	}

	/**
	 * Stops whatever the update client is running.
	 */
	public static void finish() {
		// SUSPromptActivity makes the same SusSession call when the prompt is declined.
		SusSession.finish();
	}
}
