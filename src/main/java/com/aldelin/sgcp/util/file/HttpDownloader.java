/*
 * Opens HTTP GET streams with a fresh Apache HttpClient per call. The target is either a given URL
 * or an address first resolved by posting the URL to the attachment service. The returned stream
 * shuts down that client's connection manager when closed, so callers must close it. On any
 * failure the client is shut down at once and null comes back. The last entity length seen is kept
 * for getContentLength.
 */
package com.aldelin.sgcp.util.file;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import com.aldelin.sgcp.GlobalApplication;
import com.aldelin.sgcp.util.ErrorLogger;
import com.aldelin.sgcp.util.http.HttpClientManager;
import com.aldelin.sgcp.util.http.HttpSender;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

public class HttpDownloader {

	/**
	 * Shared by all calls; -1 until a response entity arrives, and it can stay negative when the
	 * server sends no length.
	 */
	private static double contentLength = -1;

	public static InputStream openStream(String url, String suffix) {
		HttpClient httpClient = new DefaultHttpClient();
		InputStream in = null;
		List<BasicNameValuePair> paramData = new ArrayList<BasicNameValuePair>();
		paramData.add(new BasicNameValuePair("url", url));
		HttpSender sender = new HttpSender(GlobalApplication.getInstance(), HttpClientManager.getInstance()
				.getHttpClient(), "/attach/getAttachUrl.json", paramData, null, false, true, null, null);
		String result = sender.doPost();
		HttpGet httpGet;
		try {
			// Backslashes in the resolved address become forward slashes before it is used as a
			// URL.
			result = result.replace("\\", "/");
			if (suffix != null && !suffix.equals("")) {
				// The suffix goes before the last dot, e.g. a/b/file.jpg with _s becomes
				// a/b/file_s.jpg. A null result, or one with no dot, ends in the generic catch and
				// a null return.
				String else_url = result.substring(0, result.lastIndexOf("."));
				String last_url = result.substring(result.lastIndexOf("."));
				httpGet = new HttpGet(else_url + suffix + last_url);
			} else {
				httpGet = new HttpGet(result);
			}
			ErrorLogger.log("" + httpGet.getURI());
			HttpResponse resp = httpClient.execute(httpGet);
			HttpEntity entity = resp.getEntity();
			if (entity != null) {
				contentLength = entity.getContentLength();
				in = entity.getContent();
			}
		} catch (MalformedURLException m) {
			ErrorLogger.logException(m);
		} catch (IOException e) {
			ErrorLogger.logException(e);
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}
		if (in == null) {
			httpClient.getConnectionManager().shutdown();
			return null;
		}
		return releaseOnClose(in, httpClient);
	}

	/**
	 * Closing the wrapper closes the body first, then shuts down the client's connections even if
	 * that first close failed.
	 */
	private static InputStream releaseOnClose(final InputStream in, final HttpClient httpClient) {
		return new FilterInputStream(in) {
			@Override
			public void close() throws IOException {
				try {
					super.close();
				} finally {
					httpClient.getConnectionManager().shutdown();
				}
			}
		};
	}

	public static InputStream openStream(String url) {
		HttpClient httpClient = new DefaultHttpClient();
		InputStream in = null;
		try {
			// Backslashes become slashes before the URL is parsed.
			url = url.replace("\\", "/");
			HttpResponse resp = httpClient.execute(new HttpGet(url));
			HttpEntity entity = resp.getEntity();
			if (entity != null) {
				contentLength = entity.getContentLength();
				in = entity.getContent();
			}
		} catch (MalformedURLException e) {
			ErrorLogger.logException(e);
		} catch (IOException e) {
			ErrorLogger.logException(e);
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}
		if (in == null) {
			httpClient.getConnectionManager().shutdown();
			return null;
		}
		return releaseOnClose(in, httpClient);
	}

	public static double getContentLength() {
		return contentLength;
	}
}
