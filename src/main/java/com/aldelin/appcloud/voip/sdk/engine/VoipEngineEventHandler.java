package com.aldelin.appcloud.voip.sdk.engine;

/**
 * What the engine tells the call page; the engine calls it on the main thread, except
 * onNetworkSentLost, which comes from the statistics thread.
 */
public interface VoipEngineEventHandler {

    void onConnectionStateChanged(VoipEngine.ConnectionState newState);

    void onJoinComplete(boolean result);

    void onLeaveComplete(boolean result);

    /**
     * talkType 0 is a user without video, 1 one with video.
     */
    void onUserJoined(String uid, VoipEngine.UserType type, long talkType);

    void onUserLeft(String userId);

    void onWhiteBoardURL(String url);

    void updateUserTalkType(String userId, long talkType);

    /**
     * The percentage of sent packets lost since the last report.
     */
    void onNetworkSentLost(int lossRate);

    /**
     * A captured texture frame before it is sent; the texture id to send instead.
     */
    int onTextureFrameCaptured(int width, int height, int textureId);
}
