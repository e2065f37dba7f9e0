package com.aldelin.appcloud.voip.sdk.engine.connection;

/**
 * What the engine asks of the media side of a call.
 */
public interface AudioVideoClientOperator {

    /**
     * The connection that carries the media of the user with this id.
     */
    VoipConnectionClient getVoipConnection(String key);

    void hangup();

    void switchCamera();

    void muteAudio(boolean mute);

    void muteVideo(boolean mute);

    void switchSpeaker(boolean isSpeaker);
}
