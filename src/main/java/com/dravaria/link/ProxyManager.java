/*
 * Points the JVM-wide HTTP and HTTPS proxy system properties at a loopback port, then records
 * proxy mode 1.
 */
package com.dravaria.link;

/**
 * 代理模式：进程的HTTP/HTTPS请求经由接入客户端的本地代理。
 */
public class ProxyManager {

	public static void enable() {
		// The same port serves both schemes.
		String port = String.valueOf(IpAddressUtil.getProxyPort());
		System.setProperty("proxySet", "true");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port);
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", port);
		IpAddressUtil.setProxyMode(1);
	}
}
