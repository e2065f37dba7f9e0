package com.dravaria.link.io;

import java.util.Map;

/**
 * The access client's sandbox keys, as queried: organisation unit, current key index and the
 * keys by index. Queried again after ten minutes.
 */
class SandboxInfo {
	private static final long MAX_AGE = 10 * 60 * 1000;

	private final String ouName;
	private final String keyIndex;
	private final Map<String, KeyEntry> keyMap;
	private final long queriedAt = System.currentTimeMillis();

	SandboxInfo(String ouName, String keyIndex, Map<String, KeyEntry> keyMap) {
		this.ouName = ouName;
		this.keyIndex = keyIndex;
		this.keyMap = keyMap;
	}

	String getOuName() {
		return ouName;
	}

	String getKeyIndex() {
		return keyIndex;
	}

	Map<String, KeyEntry> getKeyMap() {
		return keyMap;
	}

	boolean needsRefresh() {
		return System.currentTimeMillis() - queriedAt > MAX_AGE;
	}
}
