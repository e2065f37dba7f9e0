package com.aldelin.sgcp.util.http;

import org.apache.http.HttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ParamEncoder {

	/**
	 * The response body as UTF-8 text, or null when the response has none. A failed read throws.
	 */
	public static String encode(HttpResponse response) throws IOException {
		if (response.getEntity() == null) {
			return null;
		}
		return EntityUtils.toString(response.getEntity(), "UTF-8");
	}

	/**
	 * The map's entries as request parameters; a null value is sent as an empty string.
	 */
	public static List<BasicNameValuePair> encode(Map<String, String> params) {
		List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue() == null ? "" : entry.getValue()));
		}
		return pairs;
	}
}
