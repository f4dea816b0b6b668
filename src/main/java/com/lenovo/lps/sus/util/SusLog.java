/*
 * Thin static wrappers that pass a tag and a message to Android's info, warning and error logs.
 */
package com.lenovo.lps.sus.util;

import android.util.Log;

public class SusLog {
	public static void info(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void warn(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void error(String tag, String msg) {
		Log.e(tag, msg);
	}
}
