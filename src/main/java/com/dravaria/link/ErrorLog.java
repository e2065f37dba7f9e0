/*
 * Static SDK logger that sends every entry through one synchronized write step. That step checks
 * the entry separately against the logcat threshold and, once a file is open, the file threshold.
 * An entry is emitted where its level number is at or below the threshold.
 */
package com.dravaria.link;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * SDK log: every entry goes to logcat (tag "iES") up to the level set by setLevel, and, once
 * startLogging has run, to logPath/ies.log up to the level given there. logInfo entries are
 * LOG_LEVEL_DETAIL; all others are LOG_LEVEL_INFO.
 */
public class ErrorLog {
	private static final String TAG = "iES";

	public static String logPath;

	private static int level = IESSDK.LOG_LEVEL_INFO;
	/**
	 * Zero until startLogging runs; with logFile still null, nothing reaches the file before then.
	 */
	private static int fileLevel = 0;
	private static File logFile;

	public static void setLevel(int logLevel) {
		level = logLevel;
	}

	/**
	 * 打开日志文件 logPath/ies.log
	 */
	public static synchronized void startLogging(int logLevel) throws IOException {
		// logPath must be set first; an existing file is reused and later entries are appended to
		// it, not truncated.
		File file = new File(logPath, "ies.log");
		if (!file.exists() && !file.createNewFile()) {
			throw new IOException("cannot create " + file);
		}
		logFile = file;
		fileLevel = logLevel;
		write(IESSDK.LOG_LEVEL_INFO, "I", "logging started, SDK " + IESSDK.getSDKVersion());
	}

	public static void log(String message) {
		write(IESSDK.LOG_LEVEL_INFO, "I", message);
	}

	public static void log(Throwable t) {
		logException(t);
	}

	public static void logMessage(String message) {
		write(IESSDK.LOG_LEVEL_INFO, "I", message);
	}

	public static void logInfo(String message) {
		write(IESSDK.LOG_LEVEL_DETAIL, "D", message);
	}

	public static void warn(String message) {
		write(IESSDK.LOG_LEVEL_INFO, "W", message);
	}

	public static void logError(String message) {
		write(IESSDK.LOG_LEVEL_INFO, "E", message);
	}

	public static void logException(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		write(IESSDK.LOG_LEVEL_INFO, "E", sw.toString());
	}

	private static synchronized void write(int entryLevel, String mark, String message) {
		if (entryLevel <= level) {
			Log.println("E".equals(mark) ? Log.ERROR : "W".equals(mark) ? Log.WARN : Log.INFO, TAG, message);
		}
		// The file is reopened in append mode for each entry, so no handle is held between calls;
		// a write failure goes only to logcat and does not reach the caller.
		if (logFile != null && entryLevel <= fileLevel) {
			String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
			try {
				FileWriter writer = new FileWriter(logFile, true);
				try {
					writer.write(time + " " + mark + " " + message + "\n");
				} finally {
					writer.close();
				}
			} catch (IOException e) {
				Log.e(TAG, "log write failed: " + e);
			}
		}
	}
}
