/*
 * Turns short paths into absolute http URLs using ServerConfig's host and port, and formats
 * parameter lists as query strings. Paths that already start with "http" pass through unchanged,
 * and a missing leading slash is added. buildInternetUrl applies the same path rules but takes its
 * host from fixed text in the method.
 */
package com.aldelin.sgcp.util.http;

import org.apache.http.message.BasicNameValuePair;

import com.aldelin.sgcp.util.ToastUtil;

import java.util.List;
import java.util.Properties;

public final class UrlUtil {

    private static Properties properties = new Properties();

    /* Static members. */

    public static final String getString(int resId) {
        // Resource text comes through ToastUtil.getText; callers use it to compare URLs against
        // action strings.
        return ToastUtil.getText(resId);
    }

    /* methods. */

    /**
     * Build a real http link from small string.
     */
    public static String buildUrl(String url) {

        if (null == url) {
            return null;
        } else if (url.startsWith("http")) {
            return url;
        }

        if (!url.startsWith("/"))
            url = "/" + url;

        if ((null != ServerConfig.port && !ServerConfig.port.equals("80"))
                || (null != ServerConfig.port && ServerConfig.port.equals("8080"))||(null != ServerConfig.port&&ServerConfig.port.equals("8090")))
            return String.format("http://%s:%s%s", ServerConfig.host, ServerConfig.port, url);

        return String.format("http://%s%s", ServerConfig.host, url);

    }

    /**
     * Build url with query.
     */
    public static String buildQuery(List<BasicNameValuePair> params) {
        // An empty list gives ""; [a=1, b=2] gives "?a=1&b=2". Names and values are appended as
        // they are, without encoding.
        StringBuilder builder = null;
        for (BasicNameValuePair item : params) {
            if (null == builder) {
                builder = new StringBuilder();
                builder.append("?");
            } else {
                builder.append("&");
            }
            builder.append(item.getName());
            builder.append("=");
            builder.append(item.getValue());
        }
        if (null == builder)
            return "";
        return builder.toString();
    }

    /**
     * Build a real http link from small string.
     */
    public static String buildInternetUrl(String url) {

        // Same null, "http" and slash handling as buildUrl, but the host and port come from fixed
        // strings here, not from ServerConfig.
        if (null == url) {
            return null;
        } else if (url.startsWith("http")) {
            return url;
        }

        if (!url.startsWith("/"))
            url = "/" + url;

        if ("internet".equals("internet"))
            return String.format("http://%s%s", "203.0.113.10:17800", url);

        else if ("internet".equals("vpn"))
            return String.format("http://%s%s", "172.20.107.230:8080", url);

        return "";

    }

}
