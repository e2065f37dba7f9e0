/*
 * Wraps an OkGo HttpHeaders object so callers can build request headers through this class and
 * turn them into OkHttp Headers with getOkHttpHeaders. Instance methods pass straight through to
 * the wrapped object. The static helpers pass through to HttpHeaders' own static methods for HTTP
 * date parsing and formatting, expiry, last-modified and cache-control. The class-level
 * Accept-Language and User-Agent settings belong to HttpHeaders itself, not to any single
 * HttpHeader instance.
 */
package com.aldelin.lib.http;

import com.lzy.okgo.model.HttpHeaders;

import java.text.ParseException;
import java.util.Set;

import okhttp3.Headers;

/**
 * <pre>
 *     desc   : HTTP请求头
 * </pre>
 */
public class HttpHeader {
    /**
     * Created by either constructor and never reassigned, so getHeaders hands out the live object,
     * and edits made through it show up in this wrapper.
     */
    private HttpHeaders mHttpHeaders;

    public HttpHeader() {
        this.mHttpHeaders = new HttpHeaders();
    }

    public HttpHeader(String key, String value) {
        this.mHttpHeaders = new HttpHeaders(key, value);
    }

    /**
     * 返回内部的http请求头
     *
     * @return http请求头
     */
    public HttpHeaders getHeaders() {
        return this.mHttpHeaders;
    }

    /**
     * 返回okhttp的http请求头
     *
     * @return http请求头
     */
    public Headers getOkHttpHeaders() {
        // Builds a new OkHttp header set on every call. Builder.set replaces any earlier value for
        // a name, so each name carries over exactly the one value that get returns for it.
        Headers.Builder builder = new Headers.Builder();
        Set<String> names = getNames();
        // Guards against a null name set, in which case an empty Headers object is returned.
        if (names != null) {
            for (String name : names) {
                builder.set(name, get(name));
            }
        }

        return builder.build();
    }

    public void put(String key, String value) {
        this.mHttpHeaders.put(key, value);
    }

    /**
     * Merges a whole OkGo header set into the wrapped one in a single call.
     */
    public void put(HttpHeaders headers) {
        this.mHttpHeaders.put(headers);
    }

    public String get(String key) {
        return this.mHttpHeaders.get(key);
    }

    public String remove(String key) {
        return this.mHttpHeaders.remove(key);
    }

    public void clear() {
        this.mHttpHeaders.clear();
    }

    public Set<String> getNames() {
        return this.mHttpHeaders.getNames();
    }

    @Override
    public String toString() {
        return this.mHttpHeaders.toString();
    }

    public final String toJSONString() {
        return this.mHttpHeaders.toJSONString();
    }

    /**
     * 获取日期类型的请求头数据
     *
     * @param date http header时间
     */
    public static long getDate(String date) {
        // The two getDate overloads convert in opposite directions: this one goes from an HTTP
        // date string to a long, and the next from a long to a string.
        return HttpHeaders.getDate(date);
    }

    /**
     * 将时间戳格式化为请求头日期
     *
     * @param date 时间戳
     */
    public static String getDate(long date) {
        return HttpHeaders.getDate(date);
    }

    /**
     * 获取过期时间
     *
     * @param expiresString http header时间
     */
    public static long getExpiration(String expiresString) {
        // Derives an expiry time from an Expires header value; the computation is done entirely by
        // HttpHeaders.
        return HttpHeaders.getExpiration(expiresString);
    }

    /**
     * 获取最后修改时间
     *
     * @param lastModifiedString http header时间
     */
    public static long getLastModified(String lastModifiedString) {
        return HttpHeaders.getLastModified(lastModifiedString);
    }

    /**
     * 获取缓存控制请求头
     *
     * @param cacheControlString Cache-Control header
     * @param pragmaString       Pragma header
     */
    public static String getCacheControl(String cacheControlString, String pragmaString) {
        return HttpHeaders.getCacheControl(cacheControlString, pragmaString);
    }

    /**
     * 设置语言
     *
     * @param acceptLanguage 语言
     */
    public static void setAcceptLanguage(String acceptLanguage) {
        // Changes the class-level value held by HttpHeaders, not the headers stored in this
        // instance.
        HttpHeaders.setAcceptLanguage(acceptLanguage);
    }

    /**
     * 获取语言
     *
     * @return 返回语言
     */
    public static String getAcceptLanguage() {
        return HttpHeaders.getAcceptLanguage();
    }

    /**
     * 设置User-Agent
     *
     * @param userAgent User-Agent
     */
    public static void setUserAgent(String userAgent) {
        // Like setAcceptLanguage, this acts on HttpHeaders' class-level value, so it applies
        // beyond this one wrapper.
        HttpHeaders.setUserAgent(userAgent);
    }

    /**
     * 获取User-Agent
     *
     * @return 返回User-Agent
     */
    public static String getUserAgent() {
        return HttpHeaders.getUserAgent();
    }

    /**
     * 将GMT时间解析为毫秒时间戳
     *
     * @param gmtTime 时间
     * @return 返回时间戳
     */
    public static long parseGMTToMillis(String gmtTime) throws ParseException {
        // Unlike the other date helpers, this one declares ParseException, so callers must handle
        // a malformed GMT string.
        return HttpHeaders.parseGMTToMillis(gmtTime);
    }

    /**
     * 将毫秒时间戳格式化为GMT时间
     *
     * @param date 时间戳
     * @return 返回GMT时间
     */
    public static String formatMillisToGMT(long date) {
        return HttpHeaders.formatMillisToGMT(date);
    }
}
