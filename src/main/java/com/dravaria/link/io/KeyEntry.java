package com.dravaria.link.io;

/**
 * One sandbox key: its index, its key text and its algorithm ("AES" and the key length in bits).
 */
final class KeyEntry {
	String index = "";
	String value = "";
	String algorithm = "";
}
