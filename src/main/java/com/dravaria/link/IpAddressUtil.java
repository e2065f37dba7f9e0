/*
 * Static holder for the SDK's application context and the helpers built on it. Licence strings
 * live in a private preferences file, online state comes from querying the access client's content
 * provider, and proxy settings are applied as process-wide system properties. setAppContext must
 * run before any method that uses the context, or those calls fail on a null context.
 */
package com.dravaria.link;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import com.dravaria.link.net.NetConfig;

import java.util.regex.Pattern;

/**
 * The SDK's state kept outside IESSDK: the application context, the registered licence (in the
 * preferences file "ies_sdk"), the proxy mode, the online state read from the access client's
 * provider, and byte and address helpers.
 */
public class IpAddressUtil {
	private static final String PREFS = "ies_sdk";
	private static final Pattern IPV4 = Pattern.compile(
			"((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

	private static Context appContext;
	private static int proxyMode = 0;

	public static void setAppContext(Context context) {
		appContext = context;
	}

	private static SharedPreferences preferences() {
		return appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * @return 已注册的授权串，未注册时为空字符串
	 */
	public static String getLicence() {
		return preferences().getString("licence", "");
	}

	public static void setLicence(String licence) {
		// commit writes synchronously, so the value is stored when the call returns.
		preferences().edit().putString("licence", licence).commit();
	}

	public static void setLicenceDomain(String domain) {
		preferences().edit().putString("licence_domain", domain).commit();
	}

	/**
	 * 接入客户端登记的在线模式（onlineuser表的usertype），客户端不可用或无在线用户时为0。
	 */
	public static int getOnlineType() {
		Uri uri = Uri.parse("content://com.inode.provider.SslvpnProvider/onlineuser");
		// A null cursor is treated the same as having no online user.
		Cursor cursor = appContext.getContentResolver().query(uri, null, null, null, null);
		if (cursor == null) {
			return IESSDK.ONLINE_TYPE_NONE;
		}
		try {
			if (!cursor.moveToFirst()) {
				return IESSDK.ONLINE_TYPE_NONE;
			}
			// Only the first row counts, whatever number of rows the provider returns.
			return cursor.getInt(cursor.getColumnIndex("usertype"));
		} finally {
			cursor.close();
		}
	}

	/**
	 * EMO在线：客户端保存了EMO会话cookie。
	 */
	public static boolean isEmoOnline() {
		Uri uri = Uri.parse("content://com.inode.provider.SslvpnProvider/emocookie");
		Cursor cursor = appContext.getContentResolver().query(uri, null, null, null, null);
		if (cursor == null) {
			return false;
		}
		try {
			// Online only when a first row exists and its cookie is non-empty; a null or empty
			// cookie counts as offline.
			return cursor.moveToFirst() && !TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("cookie")));
		} finally {
			cursor.close();
		}
	}

	/**
	 * 客户端本地代理端口（参数param_proxy_port），未配置或无效时为0。
	 */
	public static int getProxyPort() {
		String port = NetConfig.getParam(appContext, "param_proxy_port");
		try {
			// A missing parameter arrives as null, and Integer.parseInt(null) also throws
			// NumberFormatException, so missing and non-numeric values both give 0.
			return Integer.parseInt(port);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static void setProxyMode(int mode) {
		proxyMode = mode;
	}

	/**
	 * 设置或取消（cancel）进程的HTTP/HTTPS代理，WebView经由该代理访问网络。
	 *
	 * @return webview为null时返回false
	 */
	public static boolean setWebviewProxy(WebView webview, String host, int port, boolean cancel) {
		if (webview == null) {
			return false;
		}
		// These properties are process-wide, so they apply to every connection that honours them,
		// not only this WebView; the WebView is only checked for null.
		if (cancel) {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
		} else {
			System.setProperty("http.proxyHost", host);
			System.setProperty("http.proxyPort", String.valueOf(port));
			System.setProperty("https.proxyHost", host);
			System.setProperty("https.proxyPort", String.valueOf(port));
		}
		return true;
	}

	public static boolean isIpAddress(String host) {
		return host != null && (IPV4.matcher(host).matches() || host.indexOf(':') >= 0);
	}

	/**
	 * 大端序4字节
	 */
	public static byte[] intToBytes(int value) {
		// Most significant byte first: 258 (0x00000102) gives 0, 0, 1, 2.
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
	}

	public static int bytesToInt(byte[] bytes) {
		// Masking each byte with 0xff undoes sign extension, so intToBytes output round-trips;
		// only the first four bytes are read, and fewer than four throws.
		return ((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16) | ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff);
	}
}
