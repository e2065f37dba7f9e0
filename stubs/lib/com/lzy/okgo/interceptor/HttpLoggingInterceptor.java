// Stands in for OkGo's logging interceptor (OkGo is not served by any registry); a plain
// stand-in: logs each exchange to java.util.logging at the colour level, in as much detail as
// the print level asks (text bodies only; the response body up to 64 KB, without consuming it).
package com.lzy.okgo.interceptor;

import java.io.IOException;
import java.util.logging.Logger;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okio.Buffer;

public class HttpLoggingInterceptor implements Interceptor {

    public enum Level {
        NONE, BASIC, HEADERS, BODY
    }

    private final Logger logger;
    private volatile Level printLevel = Level.NONE;
    private java.util.logging.Level colorLevel = java.util.logging.Level.INFO;

    public HttpLoggingInterceptor(String tag) {
        logger = Logger.getLogger(tag);
    }

    public void setPrintLevel(Level level) {
        printLevel = level;
    }

    public void setColorLevel(java.util.logging.Level level) {
        colorLevel = level;
    }

    private void log(String message) {
        logger.log(colorLevel, message);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (printLevel == Level.NONE) {
            return chain.proceed(request);
        }
        boolean headers = printLevel == Level.HEADERS || printLevel == Level.BODY;
        boolean body = printLevel == Level.BODY;

        StringBuilder out = new StringBuilder("--> ").append(request.method()).append(' ').append(request.url());
        if (headers) {
            out.append('\n').append(request.headers());
        }
        if (body && request.body() != null && isText(request.body().contentType())) {
            Buffer buffer = new Buffer();
            request.body().writeTo(buffer);
            out.append('\n').append(buffer.readUtf8());
        }
        log(out.toString());

        long start = System.nanoTime();
        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            log("<-- HTTP FAILED: " + e);
            throw e;
        }
        long tookMs = (System.nanoTime() - start) / 1000000;

        out = new StringBuilder("<-- ").append(response.code()).append(' ').append(response.message())
                .append(' ').append(response.request().url()).append(" (").append(tookMs).append("ms)");
        if (headers) {
            out.append('\n').append(response.headers());
        }
        if (body && response.body() != null && isText(response.body().contentType())) {
            // Logs at most 64 KB via peekBody and leaves the body unread; OkGo reads the whole
            // body and returns a rebuilt response.
            out.append('\n').append(response.peekBody(64 * 1024).string());
        }
        log(out.toString());
        return response;
    }

    private static boolean isText(MediaType type) {
        if (type == null) {
            return false;
        }
        String subtype = type.subtype();
        // The subtype must match exactly, so one such as vnd.api+json is not logged; OkGo tests
        // with contains and also accepts html.
        return "text".equals(type.type()) || "json".equals(subtype) || "xml".equals(subtype)
                || "x-www-form-urlencoded".equals(subtype);
    }
}
