package com.dravaria.link.crypto;

import com.dravaria.link.IESException;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES (ECB, PKCS5 padding) over the first 8 bytes of a key; cipher text travels as Base64 text.
 * The methods without a key use the SDK's data key, shared with the access client for the data
 * it keeps (protected data, passwords, cookies). A wrong key, a short key or text that is not
 * cipher text throws IESException 9502.
 */
public class ByteCipher {
	private static final byte[] DATA_KEY = "ies#data".getBytes(StandardCharsets.US_ASCII);

	/**
	 * @return the Base64 text of data encrypted with key
	 */
	public static String apply(byte[] data, byte[] key) throws IESException {
		return Base64.getEncoder().encodeToString(run(Cipher.ENCRYPT_MODE, data, key));
	}

	public static byte[] encrypt(String text, byte[] key) throws IESException {
		return apply(text.getBytes(StandardCharsets.UTF_8), key).getBytes(StandardCharsets.US_ASCII);
	}

	public static String decrypt(byte[] data, byte[] key) throws IESException {
		byte[] cipherBytes;
		try {
			cipherBytes = Base64.getDecoder().decode(new String(data, StandardCharsets.US_ASCII).trim());
		} catch (IllegalArgumentException e) {
			throw new IESException(9502, e);
		}
		return new String(run(Cipher.DECRYPT_MODE, cipherBytes, key), StandardCharsets.UTF_8);
	}

	public static String encrypt(String text) throws IESException {
		return apply(text.getBytes(StandardCharsets.UTF_8), DATA_KEY);
	}

	public static String decrypt(String text) throws IESException {
		return decrypt(text.getBytes(StandardCharsets.US_ASCII), DATA_KEY);
	}

	/**
	 * Base64 text back to the text it encodes.
	 */
	public static String decode(String text) {
		return new String(Base64.getDecoder().decode(text.trim()), StandardCharsets.UTF_8);
	}

	private static byte[] run(int mode, byte[] data, byte[] key) throws IESException {
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)));
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new IESException(9502, e);
		}
	}
}
