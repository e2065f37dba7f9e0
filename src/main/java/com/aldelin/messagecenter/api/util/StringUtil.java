/*
 * String helpers: a null-or-empty test, and an http URL built by plain concatenation.
 */
package com.aldelin.messagecenter.api.util;

public class StringUtil {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * 拼接请求地址：http://host:port + path
     */
    public static String jointUrl(String host, String port, String path) {
        return "http://" + host + ":" + port + path;
    }
}
