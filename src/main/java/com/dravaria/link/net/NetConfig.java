package com.dravaria.link.net;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.dravaria.link.IESSDK;
import com.dravaria.link.IpAddressUtil;

import java.net.InetAddress;

/**
 * The gateway settings the access client keeps as parameters in its provider
 * (content://com.inode.provider.SslvpnProvider/inodeparam/NAME, column VALUE): param_server_addr,
 * param_server_port, param_resource_id, param_https_enable ("1" when the gateway proxies https),
 * param_vpn_cookie.
 */
public class NetConfig {
	private static final Uri PARAM_URI = Uri.parse("content://com.inode.provider.SslvpnProvider/inodeparam");

	/**
	 * @return the parameter's value, or null when the client has none
	 */
	public static String getParam(Context context, String name) {
		Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(PARAM_URI, name), null, null, null,
				null);
		if (cursor == null) {
			return null;
		}
		try {
			return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("VALUE")) : null;
		} finally {
			cursor.close();
		}
	}

	private static String param(String name) {
		return getParam(IESSDK.getContext(), name);
	}

	public static String getServerHost() {
		return param("param_server_addr");
	}

	/**
	 * @throws NumberFormatException when the gateway's port is missing or not a number
	 */
	public static Endpoint getEndpoint() {
		int port = Integer.parseInt(param("param_server_port"));
		return new Endpoint(getServerHost(), port, param("param_resource_id"));
	}

	public static boolean isHttpsEnabled() {
		return "1".equals(param("param_https_enable"));
	}

	/**
	 * The gateway session cookie; empty when the client has none.
	 */
	public static String getCookie() {
		String cookie = param("param_vpn_cookie");
		return cookie == null ? "" : cookie;
	}

	/**
	 * The gateway's online check, https://HOST:PORT/svpn/online; null when no gateway is set.
	 */
	public static String getUrl() {
		String host = getServerHost();
		String port = param("param_server_port");
		if (TextUtils.isEmpty(host) || TextUtils.isEmpty(port)) {
			return null;
		}
		return "https://" + host + ":" + port + "/svpn/online";
	}

	/**
	 * http://intranet/a becomes GATEWAY/proxy/http/intranet/a, GATEWAY being
	 * https://HOST:PORT when the gateway proxies https, http://HOST:PORT otherwise.
	 */
	public static String toProxyUrl(String url) {
		int idx = url.indexOf("://");
		String scheme = url.substring(0, idx).toLowerCase();
		String rest = url.substring(idx + 3);
		String gateway = (isHttpsEnabled() ? "https" : "http") + "://" + getServerHost() + ":"
				+ param("param_server_port");
		return gateway + "/proxy/" + scheme + "/" + rest;
	}

	/**
	 * The address of host as the gateway reaches it: an IP address as it is, a name resolved;
	 * null when it cannot be resolved.
	 */
	public static String resolveAddress(String host, int port) {
		if (IpAddressUtil.isIpAddress(host)) {
			return host;
		}
		try {
			return InetAddress.getByName(host).getHostAddress();
		} catch (Exception e) {
			return null;
		}
	}
}
