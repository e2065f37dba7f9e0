package com.aldelin.sgcp.util;

import android.util.Log;

/**
 * Debug log of the app: requests, responses and caught exceptions go to logcat under one tag.
 */
public class ErrorLogger {

	private static final String TAG = "sgcp";

	public static void log(Object message) {
		if (message instanceof Throwable) {
			logException((Throwable) message);
		} else {
			Log.d(TAG, String.valueOf(message));
		}
	}

	public static void logException(Throwable e) {
		Log.e(TAG, e.toString(), e);
	}

	public static void logMessage(String message) {
		log(message);
	}
}
