/*
 * BinMessage builds headers through the public constructors when sending and through the package
 * constructor when reading. getInt64 and getString reverse the two encodings.
 */
package com.aldelin.appcloud.voip.sdk.engine.binstack.bintransaction.binmessage;

import java.nio.charset.StandardCharsets;

/**
 * One typed header: a number is carried as eight big-endian bytes, a text as UTF-8.
 */
public class BinHeader {
    private final byte type;
    private final byte[] value;

    public BinHeader(byte type, long value) {
        this.type = type;
        this.value = new byte[8];
        // Writes from the last byte backwards; for example, 258 becomes 00 00 00 00 00 00 01 02,
        // and a negative number keeps its sign bits.
        for (int i = 7; i >= 0; i--) {
            this.value[i] = (byte) value;
            value >>= 8;
        }
    }

    public BinHeader(byte type, String value) {
        // A null text becomes an empty value, which getString later reads as an empty string.
        this(type, value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Keeps the array as given, without copying; read passes the bytes straight from the stream.
     */
    BinHeader(byte type, byte[] value) {
        this.type = type;
        this.value = value;
    }

    public byte getType() {
        return type;
    }

    byte[] getValue() {
        return value;
    }

    /**
     * Works for a value of any length: empty gives 0, a longer value keeps only its last eight
     * bytes, and the bytes 01 02 give 258.
     */
    public long getInt64() {
        long number = 0;
        for (byte b : value) {
            number = (number << 8) | (b & 0xff);
        }
        return number;
    }

    public String getString() {
        return new String(value, StandardCharsets.UTF_8);
    }
}
