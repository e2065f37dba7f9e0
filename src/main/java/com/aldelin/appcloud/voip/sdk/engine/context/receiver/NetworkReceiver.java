/*
 * Reacts to connectivity-change broadcasts. When no active connected network remains and the
 * engine still holds an audio/video client, it logs and broadcasts a failure through the engine's
 * DataBroadcast.
 */
package com.aldelin.appcloud.voip.sdk.engine.context.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.aldelin.appcloud.voip.sdk.engine.binstack.binclient.brokers.ChannelBroker;
import com.aldelin.appcloud.voip.sdk.engine.binstack.util.FinLog;
import com.aldelin.appcloud.voip.sdk.engine.context.VoipContext;

/**
 * Losing the network during a call is a failed connection: it goes out as event_connection_failed.
 */
public class NetworkReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions delivered to this receiver are ignored.
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        // A non-null audio/video client is taken to mean a call is in progress; outside a call,
        // losing the network is ignored.
        if ((network == null || !network.isConnected()) && VoipContext.getInstance().getAudioVideoClient() != null) {
            FinLog.e("NetworkReceiver", "network lost during a call");
            VoipContext.getInstance().getBroadcast().sendBroadcast("event_connection_failed", ChannelBroker.RESULT_FAILED);
        }
    }
}
