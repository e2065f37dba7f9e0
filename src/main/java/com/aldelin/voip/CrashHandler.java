/*
 * Records an uncaught exception in a timestamped file under the app's files directory. It then
 * passes the same thread and throwable to the default handler that was installed when this object
 * was constructed, so the platform's usual crash handling still follows.
 */
package com.aldelin.voip;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes an uncaught exception to files/voip-crash/&lt;time&gt;.log and hands it on to the
 * handler that was in place before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashHandler";

    private final File directory;
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Context context) {
        this.directory = new File(context.getFilesDir(), "voip-crash");
        // Captured at construction, so the handler chained to is whichever default existed before
        // this one was registered; null means nothing is chained.
        this.previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        directory.mkdirs();
        // Names have one-second resolution, so two crashes in the same second share a name, and
        // FileWriter without append replaces the earlier log.
        String name = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".log";
        try (PrintWriter out = new PrintWriter(new FileWriter(new File(directory, name)))) {
            out.println("thread: " + thread.getName());
            throwable.printStackTrace(out);
        } catch (Exception e) {
            Log.e(TAG, "crash log not written", e);
        }
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
