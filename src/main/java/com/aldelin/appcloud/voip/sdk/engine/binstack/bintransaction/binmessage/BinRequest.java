/*
 * A binary message whose leading byte holds its request method, one of the four codes below, which
 * getMethod reads back.
 */
package com.aldelin.appcloud.voip.sdk.engine.binstack.bintransaction.binmessage;

public class BinRequest extends BinMessage {

    public static final byte CHANNEL = 1;
    public static final byte EXCHANGE = 2;
    public static final byte CONFIG = 3;
    public static final byte NOTIFY = 4;

    public BinRequest(byte method) {
        super(method);
    }

    public byte getMethod() {
        return leading;
    }
}
