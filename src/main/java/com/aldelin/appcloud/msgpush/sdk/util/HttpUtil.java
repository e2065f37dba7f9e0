/*
 * Posts an object as UTF-8 JSON and parses an HTTP 200 reply into a Result, with 30-second connect
 * and read limits. Any other status returns null, while network errors propagate as IOException.
 * The connection is disconnected in the finally block on every path.
 */
package com.aldelin.appcloud.msgpush.sdk.util;

import com.alibaba.fastjson.JSON;
import com.aldelin.messagecenter.api.Result;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpUtil {

    /**
     * In milliseconds, used for both the connect and the read limit.
     */
    private static final int TIMEOUT = 30000;

    /**
     * 以 JSON 形式 POST 给消息中心；状态不是 200 时为 null
     */
    public static Result sendMsg(String url, Object info) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            // Turns on the request body, which must be set before getOutputStream is called.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(JSON.toJSONString(info).getBytes(StandardCharsets.UTF_8));
            }
            // Checked before getInputStream, which throws for error statuses instead of returning
            // the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8), Result.class);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Stops when read returns -1 at end of stream. The reply is decoded only after all bytes
        // are collected, so a multi-byte character split across reads is never broken.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
