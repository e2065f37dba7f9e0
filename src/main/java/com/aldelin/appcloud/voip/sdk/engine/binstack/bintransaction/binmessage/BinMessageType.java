/*
 * Tells a request apart from a response among the binary messages.
 */
package com.aldelin.appcloud.voip.sdk.engine.binstack.bintransaction.binmessage;

public enum BinMessageType {
    CinRequest,
    CinResponse
}
