package com.aldelin.appcloud.voip.sdk.engine.connection;

import android.content.Context;

import com.aldelin.appcloud.voip.sdk.engine.binstack.util.LooperExecutor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One connection to each other member of the channel, opened the first time that member's id is
 * asked for.
 */
public class AudioVideoClientP2P extends AudioVideoClient {

    private final Map<String, VoipConnectionClient> connections = new ConcurrentHashMap<>();

    public AudioVideoClientP2P(Context context, LooperExecutor looperExecutor, VoipConnectionEvents events) {
        super(context, looperExecutor, events);
    }

    @Override
    public synchronized VoipConnectionClient getVoipConnection(String key) {
        VoipConnectionClient connection = connections.get(key);
        if (connection == null) {
            connection = new VoipConnectionClient(key, voipConnectionEvents, executor, factory, mediaStream);
            connections.put(key, connection);
        }
        return connection;
    }

    @Override
    public void removeVoipConnection(String userId) {
        super.removeVoipConnection(userId);
        VoipConnectionClient connection = connections.remove(userId);
        if (connection != null) {
            connection.close();
        }
    }

    @Override
    protected void closeVoipConnection() {
        for (VoipConnectionClient connection : connections.values()) {
            connection.close();
        }
        connections.clear();
    }

    /**
     * The server asks for each peer's offer itself, so a finished join never starts one here.
     */
    @Override
    public boolean isInCall() {
        return false;
    }
}
