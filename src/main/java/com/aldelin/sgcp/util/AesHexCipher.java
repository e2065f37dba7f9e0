/*
 * Encrypts and decrypts strings with AES in ECB mode under zero-byte padding, carrying the
 * ciphertext as uppercase hex text. encrypt turns the key and data into bytes, passes the key
 * through ByteArrayUtil.resize with length 32, runs the cipher and hex-encodes the result. decrypt
 * reverses each step with the same key handling, so a value round-trips only when both sides use
 * the same key string and default charset.
 */
package com.aldelin.sgcp.util;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AesHexCipher {

	public static String encrypt(String key, String data) throws InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		byte[] bytes = encryptBytes(ByteArrayUtil.resize(key.getBytes(), 32), data.getBytes());
		return bytesToHex(bytes);
	}

	public static String decrypt(String key, String encrypted) throws InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		byte[] bytes = decryptBytes(ByteArrayUtil.resize(key.getBytes(), 32), hexToBytes(encrypted));
		return new String(bytes);
	}

	private static byte[] encryptBytes(byte[] key, byte[] data) throws InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance("AES/ECB/ZeroBytePadding");
		cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
		return cipher.doFinal(data);
	}

	private static byte[] decryptBytes(byte[] key, byte[] encrypted) throws InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance("AES/ECB/ZeroBytePadding");
		cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
		return cipher.doFinal(encrypted);
	}

	/**
	 * Reads two characters per byte, and an odd trailing character is dropped: "ABC" gives the
	 * single byte 0xAB. A non-hex pair throws NumberFormatException.
	 */
	public static byte[] hexToBytes(String hex) {
		int length = hex.length() / 2;
		byte[] b = new byte[length];
		for (int i = 0; i < length; i++) {
			int index = i * 2;
			String hexValue = hex.substring(index, index + 2);
			// valueOf yields 0 to 255, and byteValue wraps values above 127, so "FF" becomes -1.
			b[i] = Integer.valueOf(hexValue, 16).byteValue();
		}
		return b;
	}

	public static String bytesToHex(byte[] b) {
		// A null array gives an empty string, and an empty array also yields one because the loop
		// never runs.
		if (b == null) {
			return "";
		}

		StringBuffer bufferHex = new StringBuffer(b.length * 2);
		for (int i = 0; i < b.length; i++) {
			appendHexByte(bufferHex, b[i]);
		}
		return bufferHex.toString();
	}

	private static void appendHexByte(StringBuffer bufferHex, byte b) {
		String digital = "0123456789ABCDEF";
		// The shift sign-extends negative bytes, so the mask keeps only the high nibble: -1 (0xFF)
		// gives index 15 twice and appends "FF".
		bufferHex.append(digital.charAt((b >> 4) & 0x0F));
		bufferHex.append(digital.charAt(b & 0x0F));
	}

}
