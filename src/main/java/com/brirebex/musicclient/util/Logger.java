/*
 * Writes error-level lines to android.util.Log, all switched on or off by one compile-time
 * constant.
 */
package com.brirebex.musicclient.util;

import android.util.Log;

public class Logger {
	/** Debug output on or off for the whole app. */
	private static final boolean DEBUG = true;

	public static void e(String tag, String msg) {
		if (DEBUG) {
			// Callers log response bodies, which may be null.
			Log.e(tag, String.valueOf(msg));
		}
	}
}
