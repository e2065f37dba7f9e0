/*
 * addHeader sorts each header into the ordered list, or into the body slot when its type is Body,
 * and it also fills the From, Type and Event shortcuts. toBytes writes the message in the format
 * described above, and read rebuilds a message from a stream in the same format. read chooses
 * between BinResponse and BinRequest by the sign of the leading byte.
 */
package com.aldelin.appcloud.voip.sdk.engine.binstack.bintransaction.binmessage;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A signalling message. On the wire it is one leading byte (a request's method, or a response's
 * status with the high bit set), then each header as its type byte, a four-byte length and the
 * value, the body last as a header of type Body, and a zero byte at the end.
 */
public class BinMessage {

    /**
     * Set by addHeader. When a type appears twice, these hold the last header of that type, while
     * getHeader returns the first.
     */
    public BinHeader From;
    public BinHeader Type;
    public BinHeader Event;

    /**
     * Negative, meaning the high bit is set, for a response and non-negative for a request;
     * isMessageType and read depend on this.
     */
    protected final byte leading;
    private final List<BinHeader> headers = new ArrayList<>();
    private BinHeader body;

    protected BinMessage(byte leading) {
        this.leading = leading;
    }

    public void addHeader(BinHeader header) {
        // A second Body header replaces the first, so a message carries at most one body.
        if (header.getType() == BinHeaderType.Body) {
            body = header;
            return;
        }
        headers.add(header);
        if (header.getType() == BinHeaderType.From) {
            From = header;
        } else if (header.getType() == BinHeaderType.Type) {
            Type = header;
        } else if (header.getType() == BinHeaderType.Event) {
            Event = header;
        }
    }

    /**
     * Returns the first header of the type in insertion order, or null; the body is never found
     * here.
     */
    public BinHeader getHeader(byte type) {
        for (BinHeader header : headers) {
            if (header.getType() == type) {
                return header;
            }
        }
        return null;
    }

    public boolean containsHeader(byte type) {
        return getHeader(type) != null;
    }

    public BinHeader getBody() {
        return body;
    }

    public void setBody(String text) {
        body = new BinHeader(BinHeaderType.Body, text);
    }

    public boolean isMessageType(BinMessageType type) {
        return type == (leading < 0 ? BinMessageType.CinResponse : BinMessageType.CinRequest);
    }

    /**
     * Throws ClassCastException when the message is not of that kind, so check isMessageType
     * first.
     */
    public BinRequest toRequest() {
        return (BinRequest) this;
    }

    public BinResponse toResponse() {
        return (BinResponse) this;
    }

    /**
     * For example, a request with only a Key header of 1 becomes 15 bytes: the leading byte, 03,
     * the length 00 00 00 08, the eight value bytes and the closing 00.
     */
    public byte[] toBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeByte(leading);
            for (BinHeader header : headers) {
                write(out, header);
            }
            if (body != null) {
                write(out, body);
            }
            out.writeByte(0);
        } catch (IOException e) {
            // Writing to a ByteArrayOutputStream does not fail in practice, so a failure is turned
            // into an unchecked exception.
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    private static void write(DataOutputStream out, BinHeader header) throws IOException {
        out.writeByte(header.getType());
        out.writeInt(header.getValue().length);
        out.write(header.getValue());
    }

    /**
     * Reads the next message, a BinRequest or a BinResponse; EOFException at the end of the stream.
     */
    public static BinMessage read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        // End of stream before a message gives EOFException; an end in the middle of a message is
        // thrown by readByte, readInt or readValue.
        int leading = in.read();
        if (leading < 0) {
            throw new EOFException();
        }
        // Cast to a signed byte so that leading bytes 0x80 to 0xFF count as responses, matching
        // how isMessageType reads them.
        BinMessage message = (byte) leading < 0 ? new BinResponse((byte) leading) : new BinRequest((byte) leading);
        byte type;
        // Reading stops at the first zero type byte, so the headers must be followed by the
        // closing zero.
        while ((type = in.readByte()) != 0) {
            // The length is read as four big-endian bytes, the same way toBytes writes it with
            // writeInt.
            byte[] value = readValue(in, in.readInt());
            message.addHeader(new BinHeader(type, value));
        }
        return message;
    }

    private static byte[] readValue(DataInputStream in, int length) throws IOException {
        if (length < 0) {
            throw new IOException("Invalid header length: " + length);
        }
        // The initial capacity is capped at 8192, so a large claimed length does not allocate
        // memory before the bytes arrive.
        ByteArrayOutputStream value = new ByteArrayOutputStream(Math.min(length, 8192));
        byte[] buffer = new byte[8192];
        while (length > 0) {
            // A read may return fewer bytes than asked for, so the loop continues until the whole
            // length has been read.
            int count = in.read(buffer, 0, Math.min(length, buffer.length));
            if (count < 0) {
                throw new EOFException();
            }
            value.write(buffer, 0, count);
            length -= count;
        }
        return value.toByteArray();
    }
}
