package com.aldelin.appcloud.voip.sdk.engine.binstack.bintransaction.binmessage;

public class BinResponse extends BinMessage {

    public static final byte OK = (byte) 0x80;
    public static final byte REFUSED = (byte) 0x81;

    public BinResponse(byte status) {
        super(status);
    }

    public byte getStatus() {
        return leading;
    }

    public boolean isOk() {
        return leading == OK;
    }

    /**
     * The key of the request this answers, or -1 when it carries none.
     */
    public long getKey() {
        BinHeader key = getHeader(BinHeaderType.Key);
        return key == null ? -1 : key.getInt64();
    }
}
