package com.dravaria.link.crypto;

import java.util.Base64;

/**
 * Text forms of bytes, as ASCII bytes: lower-case hex, and URL-safe Base64 without padding (safe in file
 * names).
 */
public class ByteCodec {
	private static final byte[] HEX = "0123456789abcdef".getBytes();

	/**
	 * @return the ASCII bytes of data's hex text
	 */
	public static byte[] encodeHex(byte[] data) {
		byte[] out = new byte[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			out[i * 2] = HEX[(data[i] >> 4) & 0x0f];
			out[i * 2 + 1] = HEX[data[i] & 0x0f];
		}
		return out;
	}

	public static byte[] encode(byte[] data) {
		return Base64.getUrlEncoder().withoutPadding().encode(data);
	}

	/**
	 * @throws IllegalArgumentException when data is not in encode's form
	 */
	public static byte[] decode(byte[] data) {
		return Base64.getUrlDecoder().decode(data);
	}
}
