package com.aldelin.appcloud.voip.sdk.engine.connection;

import android.content.Context;

import com.aldelin.appcloud.voip.sdk.engine.binstack.util.LooperExecutor;

/**
 * A single connection to the media relay, which carries every member's media: whichever id is
 * asked for, it is the one connection, opened for the first id asked.
 */
public class AudioVideoClientRelay extends AudioVideoClient {

    private VoipConnectionClient relayConnection;

    public AudioVideoClientRelay(Context context, LooperExecutor looperExecutor, VoipConnectionEvents events) {
        super(context, looperExecutor, events);
    }

    @Override
    public synchronized VoipConnectionClient getVoipConnection(String key) {
        if (relayConnection == null) {
            relayConnection = new VoipConnectionClient(key, voipConnectionEvents, executor, factory, mediaStream);
        }
        return relayConnection;
    }

    @Override
    protected synchronized void closeVoipConnection() {
        if (relayConnection != null) {
            relayConnection.close();
            relayConnection = null;
        }
    }

    /**
     * Once the local stream exists the relay can be offered it.
     */
    @Override
    public boolean isInCall() {
        return mediaStream != null;
    }
}
