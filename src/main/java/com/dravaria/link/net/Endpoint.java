package com.dravaria.link.net;

import android.text.TextUtils;

/**
 * The gateway's address, and the resource id its TCP relay expects (may be empty).
 */
public class Endpoint {
	private final String host;
	private final int port;
	private final String resourceId;

	public Endpoint(String host, int port, String resourceId) {
		this.host = host;
		this.port = port;
		this.resourceId = resourceId;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getResourceId() {
		return resourceId;
	}

	public boolean hasResourceId() {
		return !TextUtils.isEmpty(resourceId);
	}
}
