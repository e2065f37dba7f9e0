/*
 * One shared client that sends a form-encoded POST over HttpURLConnection and reads the whole
 * answer as UTF-8 text. doPost opens a fresh connection for each call, writes the body, checks the
 * status and then drains the body. Every failure path logs and returns null, and the finally block
 * disconnects whatever connection was opened.
 */
package com.aldelin.appcloud.voip.sdk.engine.binstack.http;

import com.aldelin.appcloud.voip.sdk.engine.binstack.util.FinLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Blocking HTTP for the call engine: run it off the main thread.
 */
public class VoipHttpClient {

    private static final String TAG = "VoipHttpClient";
    private static final VoipHttpClient instance = new VoipHttpClient();

    public static VoipHttpClient getInstance() {
        return instance;
    }

    /**
     * POSTs the form-encoded params and returns the answer's text, trimmed; null when the request
     * fails or is not answered with 200.
     */
    public String doPost(String url, String params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            // Ten-second limits on connecting and on each read turn a stalled server into a null
            // result instead of a thread that blocks without end.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // try-with-resources closes the output stream even when the write throws.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(params.getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than 200 is a failure here, including other 2xx codes.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                FinLog.e(TAG, url + " answered " + connection.getResponseCode());
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // read returns -1 at end of stream, which ends the loop; a blocking read into a
                // non-empty buffer does not return 0.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            return new String(body.toByteArray(), StandardCharsets.UTF_8).trim();
        } catch (Exception e) {
            FinLog.e(TAG, "POST " + url + " failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
