/*
 * Thin static wrappers over android.util.Log at four levels; each passes msg through
 * String.valueOf, so a null message is logged as the text "null".
 */
package com.lenovo.BackupRestore.utils;

import android.util.Log;

public class MyLogger {
    public static void logV(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void logD(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void logI(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void logE(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
