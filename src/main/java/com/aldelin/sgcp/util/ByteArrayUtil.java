package com.aldelin.sgcp.util;

import java.util.Arrays;

public class ByteArrayUtil {

	/**
	 * Cuts the array to length, or pads it with zero bytes up to length.
	 */
	public static byte[] resize(byte[] bytes, int length) {
		return Arrays.copyOf(bytes, length);
	}
}
