/*
 * addTask runs each transaction's onResponse on a shared cached pool, so a slow listener never
 * holds up the socket's reading thread. Responses may therefore be handled at the same time and in
 * a different order than they arrived.
 */
package com.aldelin.appcloud.voip.sdk.engine.binstack.binclient.socket;

import com.aldelin.appcloud.voip.sdk.engine.binstack.bintransaction.BinTransaction;
import com.aldelin.appcloud.voip.sdk.engine.binstack.bintransaction.binmessage.BinResponse;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Hands responses to their transactions off the socket's reading thread.
 */
public class BinSocketHandlerThreadPool {

    /**
     * A cached pool starts a new thread when none is idle and reuses idle ones; daemon threads do
     * not keep the process alive.
     */
    private static final ExecutorService pool = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "BinSocketHandler");
        thread.setDaemon(true);
        return thread;
    });

    public static void addTask(final BinResponse response, final BinTransaction transaction) {
        // A null transaction means no one waits for this response, so it is dropped.
        if (transaction == null) {
            return;
        }
        pool.execute(new Runnable() {
            @Override
            public void run() {
                transaction.onResponse(response);
            }
        });
    }
}
