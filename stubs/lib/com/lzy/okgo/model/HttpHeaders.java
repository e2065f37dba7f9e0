// Stands in for OkGo's request headers (OkGo is not served by any registry); a plain stand-in:
// an ordered name-to-value map plus the HTTP date helpers, and the Accept-Language and
// User-Agent that every request sends once they are set.
package com.lzy.okgo.model;

import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class HttpHeaders {
    private static final String FORMAT_HTTP_DATA = "EEE, dd MMM yyyy HH:mm:ss zzz";
    private static final TimeZone GMT_TIME_ZONE = TimeZone.getTimeZone("GMT");

    public static final String HEAD_KEY_ACCEPT_LANGUAGE = "Accept-Language";
    public static final String HEAD_KEY_USER_AGENT = "User-Agent";

    private static String acceptLanguage;
    private static String userAgent;

    private final LinkedHashMap<String, String> headersMap = new LinkedHashMap<>();

    public HttpHeaders() {
    }

    public HttpHeaders(String key, String value) {
        put(key, value);
    }

    public void put(String key, String value) {
        if (key != null && value != null) {
            headersMap.put(key, value);
        }
    }

    public void put(HttpHeaders headers) {
        if (headers != null) {
            headersMap.putAll(headers.headersMap);
        }
    }

    public String get(String key) {
        return headersMap.get(key);
    }

    public String remove(String key) {
        return headersMap.remove(key);
    }

    public void clear() {
        headersMap.clear();
    }

    public Set<String> getNames() {
        return headersMap.keySet();
    }

    public final String toJSONString() {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, String> entry : headersMap.entrySet()) {
                json.put(entry.getKey(), entry.getValue());
            }
        } catch (Exception e) {
            return "{}";
        }
        return json.toString();
    }

    @Override
    public String toString() {
        return "HttpHeaders{headersMap=" + headersMap + "}";
    }

    public static long getDate(String gmtTime) {
        try {
            return parseGMTToMillis(gmtTime);
        } catch (ParseException e) {
            return 0;
        }
    }

    public static String getDate(long milliseconds) {
        return formatMillisToGMT(milliseconds);
    }

    /**
     * The Expires header as milliseconds; 0 when it is missing or not a date.
     */
    public static long getExpiration(String expiresString) {
        return expiresString == null ? 0 : getDate(expiresString);
    }

    public static long getLastModified(String lastModifiedString) {
        return lastModifiedString == null ? 0 : getDate(lastModifiedString);
    }

    /**
     * Cache-Control when present, otherwise Pragma.
     */
    public static String getCacheControl(String cacheControlString, String pragmaString) {
        return cacheControlString != null ? cacheControlString : pragmaString;
    }

    public static void setAcceptLanguage(String language) {
        acceptLanguage = language;
    }

    /**
     * Null until setAcceptLanguage is called in this stub; OkGo builds a value from the default
     * Locale when none is set.
     */
    public static String getAcceptLanguage() {
        return acceptLanguage;
    }

    public static void setUserAgent(String agent) {
        userAgent = agent;
    }

    /**
     * Null until setUserAgent is called in this stub; OkGo builds a default from the platform's
     * user agent when none is set.
     */
    public static String getUserAgent() {
        return userAgent;
    }

    public static long parseGMTToMillis(String gmtTime) throws ParseException {
        if (gmtTime == null || gmtTime.length() == 0) {
            return 0;
        }
        SimpleDateFormat formatter = new SimpleDateFormat(FORMAT_HTTP_DATA, Locale.US);
        formatter.setTimeZone(GMT_TIME_ZONE);
        return formatter.parse(gmtTime).getTime();
    }

    public static String formatMillisToGMT(long milliseconds) {
        SimpleDateFormat formatter = new SimpleDateFormat(FORMAT_HTTP_DATA, Locale.US);
        formatter.setTimeZone(GMT_TIME_ZONE);
        return formatter.format(new Date(milliseconds));
    }
}
