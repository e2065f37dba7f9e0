package com.aldelin.appcloud.voip.sdk.engine.binstack.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs tasks one after another on its own thread, started once by requestStart; tasks given before
 * that are dropped. executeInMainThread posts to the main looper instead.
 */
public class LooperExecutor implements Executor {

    private static final String TAG = "LooperExecutor";

    private ExecutorService thread;

    public synchronized void requestStart() {
        if (thread == null) {
            thread = Executors.newSingleThreadExecutor(task -> {
                Thread looper = new Thread(task, TAG);
                looper.setDaemon(true);
                return looper;
            });
        }
    }

    @Override
    public synchronized void execute(Runnable task) {
        if (thread == null) {
            FinLog.w(TAG, "Running looper executor without calling requestStart()");
            return;
        }
        thread.execute(task);
    }

    public void executeInMainThread(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
