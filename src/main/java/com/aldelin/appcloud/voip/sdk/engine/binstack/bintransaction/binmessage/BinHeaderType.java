/*
 * 0 is not a header type, because BinMessage.read takes a zero type byte as the end of the
 * headers.
 */
package com.aldelin.appcloud.voip.sdk.engine.binstack.bintransaction.binmessage;

/**
 * The type bytes of the headers a message can carry.
 */
public final class BinHeaderType {
    public static final byte From = 1;
    public static final byte To = 2;
    public static final byte Key = 3;
    public static final byte Type = 4;
    public static final byte Event = 5;
    public static final byte Channel = 6;
    public static final byte Token = 7;
    public static final byte Status = 8;
    public static final byte Version = 9;
    public static final byte UserType = 10;
    /**
     * Type values need not be consecutive; each is a single byte on the wire.
     */
    public static final byte TalkType = 22;
    public static final byte UserId = -5;
    /**
     * Bytes are signed, so -1 is written as 0xFF and -5 as 0xFB. BinMessage keeps a Body header
     * apart from the others and writes it last.
     */
    public static final byte Body = -1;

    private BinHeaderType() {
    }
}
