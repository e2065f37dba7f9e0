/*
 * Tells whether the caller runs on the main looper thread, and creates single-worker executors for
 * background work.
 */
package com.aldelin.lib.util;

import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadUtils {
    public static boolean isMainThread() {
        // On a thread without a looper, myLooper returns null, which counts as not the main
        // thread.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * 调用后，一定要调用
     * ExecutorService exec = ThreadUtils.newSingleThreadExecutor();
     * exec.execute(runnable);
     * exec.shutdown(); // Always clean up after yourself.
     *
     * @return exec
     */
    public static ExecutorService newSingleThreadExecutor() {
        ThreadFactory backgroundPriorityThreadFactory = Executors.defaultThreadFactory();
        // One core and one maximum thread, with room for 1024 queued tasks; past that, execute
        // throws RejectedExecutionException under the default abort policy.
        return new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(1024), backgroundPriorityThreadFactory);
    }

    public static void runOnNewThread(Runnable runnable) {
        ExecutorService exec = newSingleThreadExecutor();
        exec.execute(runnable);
        // shutdown lets the queued task finish and then ends the worker, so each call runs on its
        // own new thread, which does not linger.
        exec.shutdown(); // Always clean up after yourself.
    }
}
