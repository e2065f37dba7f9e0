/*
 * Called on the socket's reading thread with each message that was read.
 */
package com.aldelin.appcloud.voip.sdk.engine.binstack.binclient.socket;

import com.aldelin.appcloud.voip.sdk.engine.binstack.bintransaction.binmessage.BinMessage;

public interface IBinSocketReceiveHandler {
    void received(BinMessage msg);
}
