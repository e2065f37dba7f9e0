/*
 * Static helpers: one tells whether the calling thread owns the main looper, the other runs work
 * on one shared, growing pool of background threads.
 */
package com.aldelin.appcloud.library.deviceutils;

import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadUtil {

    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void executThread(Runnable runnable) {
        executor.execute(runnable);
    }
}
