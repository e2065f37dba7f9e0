package com.dravaria.link.util;

import com.dravaria.link.net.TrustAllSslSocketFactory;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * HTTPS connections that accept any server certificate and host name.
 */
public class HttpsConnectionFactory {

	/**
	 * @param host   sent as the Host header when not null
	 * @param cookie sent as the Cookie header when not null
	 * @return null when url is not https
	 */
	public static HttpsURLConnection openConnection(URL url, String host, String cookie) throws IOException {
		URLConnection connection = url.openConnection();
		if (!(connection instanceof HttpsURLConnection)) {
			return null;
		}
		HttpsURLConnection conn = (HttpsURLConnection) connection;
		conn.setSSLSocketFactory(new TrustAllSslSocketFactory());
		conn.setHostnameVerifier(new HostnameVerifier() {
			@Override
			public boolean verify(String hostname, SSLSession session) {
				return true;
			}
		});
		if (host != null) {
			conn.setRequestProperty("Host", host);
		}
		if (cookie != null) {
			conn.setRequestProperty("Cookie", cookie);
		}
		return conn;
	}
}
