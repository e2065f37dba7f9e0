/*
 * Samples this app's received and sent byte counters from TrafficStats on a daemon Timer and turns
 * each one-second difference into a speed. startCalculateNetSpeed records the baseline and
 * schedules the task. Each tick takes the difference from the previous sample, stores the new
 * sample and posts the result. stopCalculateNetSpeed cancels the timer.
 */
package com.aldelin.appcloud.voip.sdk.engine.binstack.util;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Message;
import android.os.Process;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Measures this app's network traffic once a second and sends the handler a message with what 1
 * and a NetSpeed in KB/s as obj.
 */
public class TrafficInfo {

    private static final long PERIOD = 1000;

    public static class NetSpeed {
        public double rcvSpeed;
        public double sendSpeed;
    }

    private final Handler handler;
    private final int uid;
    private Timer timer;
    private long lastRx;
    private long lastTx;

    public TrafficInfo(Context context, Handler handler) {
        this.handler = handler;
        // The counters are kept per uid; without application info, the uid of the running process
        // is used.
        this.uid = context.getApplicationInfo() != null ? context.getApplicationInfo().uid : Process.myUid();
    }

    public void startCalculateNetSpeed() {
        // Taking the baseline before scheduling makes the first tick report only traffic since the
        // start.
        lastRx = bytes(TrafficStats.getUidRxBytes(uid));
        lastTx = bytes(TrafficStats.getUidTxBytes(uid));
        timer = new Timer("TrafficInfo", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                long rx = bytes(TrafficStats.getUidRxBytes(uid));
                long tx = bytes(TrafficStats.getUidTxBytes(uid));
                NetSpeed speed = new NetSpeed();
                // Bytes per period are scaled to bytes per second, then to KB: a rise of 2048
                // bytes over 1000 ms gives 2048*1000/1000/1024 = 2.0.
                speed.rcvSpeed = (rx - lastRx) * 1000.0 / PERIOD / 1024;
                speed.sendSpeed = (tx - lastTx) * 1000.0 / PERIOD / 1024;
                lastRx = rx;
                lastTx = tx;
                Message.obtain(handler, 1, speed).sendToTarget();
            }
        }, PERIOD, PERIOD);
    }

    public void stopCalculateNetSpeed() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * A device that keeps no count reports UNSUPPORTED, which counts as nothing moved.
     */
    private static long bytes(long count) {
        return count == TrafficStats.UNSUPPORTED ? 0 : count;
    }
}
