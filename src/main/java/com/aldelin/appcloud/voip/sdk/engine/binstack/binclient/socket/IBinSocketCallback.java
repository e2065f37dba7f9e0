package com.aldelin.appcloud.voip.sdk.engine.binstack.binclient.socket;

public interface IBinSocketCallback {
    void onconnected();

    void connectFailed();

    void disconnected();

    /**
     * 0 after a message was read.
     */
    void onRecvBack(int code);

    /**
     * 0 after a message was written, -1 when writing failed.
     */
    void onSendBack(int code);
}
