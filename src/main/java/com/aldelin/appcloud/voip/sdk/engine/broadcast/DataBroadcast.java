/*
 * Wraps LocalBroadcastManager so that engine events stay inside the app process. Senders call
 * sendBroadcast with an event name, which becomes the intent action. getReceiver turns the intent
 * back into name, code and bundle for a listener. Such a receiver must be registered with an
 * IntentFilter that names the wanted actions.
 */
package com.aldelin.appcloud.voip.sdk.engine.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The call engine's events inside the app: a local broadcast whose action is the event's name,
 * carrying a result code and, for some events, a bundle of data.
 */
public class DataBroadcast {

    private static final String EXTRA_RESULT_CODE = "resultCode";
    private static final String EXTRA_RESULT_DATA = "resultData";

    public interface DataBroadcasterListener {
        void onReceive(String eventName, int resultCode, Bundle resultData);
    }

    private final LocalBroadcastManager manager;

    public DataBroadcast(Context context) {
        manager = LocalBroadcastManager.getInstance(context.getApplicationContext());
    }

    /**
     * The two-argument form sends no data extra.
     */
    public void sendBroadcast(String eventName, int resultCode) {
        sendBroadcast(eventName, resultCode, null);
    }

    public void sendBroadcast(String eventName, int resultCode, Bundle resultData) {
        Intent intent = new Intent(eventName);
        intent.putExtra(EXTRA_RESULT_CODE, resultCode);
        // The data extra is only added when one is given; the receiving side substitutes an empty
        // bundle, so listeners never get null data.
        if (resultData != null) {
            intent.putExtra(EXTRA_RESULT_DATA, resultData);
        }
        manager.sendBroadcast(intent);
    }

    public BroadcastReceiver getReceiver(final DataBroadcasterListener listener) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle data = intent.getBundleExtra(EXTRA_RESULT_DATA);
                // A missing result code reads as 0.
                listener.onReceive(intent.getAction(), intent.getIntExtra(EXTRA_RESULT_CODE, 0),
                        data == null ? new Bundle() : data);
            }
        };
    }

    /**
     * Only the actions listed in the filter reach the receiver.
     */
    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        manager.registerReceiver(receiver, filter);
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        manager.unregisterReceiver(receiver);
    }
}
