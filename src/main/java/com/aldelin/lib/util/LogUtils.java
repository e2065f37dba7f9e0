/*
 * Logs error messages to logcat while debug is on and can also append them to a text file under
 * the external storage path. logError picks the tag, logs the message, then passes it to
 * writeFileLog, which appends a timestamped line only when writeToFile is true.
 */
package com.aldelin.lib.util;

import android.util.Log;

import com.aldelin.lib.util.storage.StoragePaths;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

public class LogUtils {

    private static boolean debug = true;
    private static boolean writeToFile;
    private static boolean forceDefaultTag = false;

    public final static String logPath = StoragePaths.externalStoragePath;

    public static void logError(String tag, String msg) {
        if (debug) {
            // A null tag, or a set forceDefaultTag, replaces the tag with one fixed common tag.
            if(tag == null || forceDefaultTag) {
                tag = "TQ_COMMON_TAG";
            }
            Log.e(tag, msg);
            writeFileLog(msg);
        }
    }

    private static void writeFileLog(String msg) {
        if(writeToFile) {
            // logPath and the file name are joined with no separator, so the full path depends on
            // logPath ending in a separator.
            LogUtils.appendToFile(logPath + "testlog.data", DateUtils.getCurrentDateTime() + " tag: 16842961 ---> " + msg);
        }
    }

    public static void appendToFile(String filename, String text) {
        if (text == null || filename == null) return;
        // Each call adds one line. The file is opened in append mode and closed in the finally
        // block, so every call reopens it.
        text += "\n";
        try {
            File file = new File(filename);
            if (!file.exists()) {
                file.createNewFile();
            }
            OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
            BufferedWriter bw = new BufferedWriter(osw);
            try {
                bw.write(text);
            } finally {
                bw.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
