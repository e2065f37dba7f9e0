/*
 * Runs one HTTP POST or GET against the configured server and hands the response text to an
 * EventRecorder on the handler held by AppHandlerHolder. run picks doPost or doGet from usePost,
 * stores the returned text in result, then posts onResult, which reads result and the failed flag
 * to choose recordError or recordEvent. Both request methods follow the same path: an optional
 * wait on this instance's pendingCount, then building and executing the request. Status 417 or 408
 * posts a UI runnable, and exceptions become a message through errorMessage. After every call,
 * expired and idle connections of the shared client are closed.
 */
package com.aldelin.sgcp.util.http;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import com.aldelin.sgcp.GlobalApplication;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.activity.LaunchActivity;
import com.aldelin.sgcp.android.activity.LoginActivity;
import com.aldelin.sgcp.util.AppHandlerHolder;
import com.aldelin.sgcp.util.CommonVariable;
import com.aldelin.sgcp.util.ErrorLogger;
import com.aldelin.sgcp.util.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 基于DefaultHttpClient的Runnable类<br>
 * 可异步实现Http调用(POST和GET请求)
 * 
 */
@SuppressWarnings("deprecation")
public class HttpSender implements Runnable

{
    private DefaultHttpClient httpClient = null;
    private String url = null;
    private Context context;
    private String result = null;
    private List<BasicNameValuePair> params = null;
    private int[] resultIds;
    private EventRecorder callback;
    private List<File> files = null;
    /**
     * Set by doPost, doGet and errorMessage, and read by onResult after run posts it, so it always
     * describes the most recent request.
     */
    private boolean failed = false;
    private boolean allowConcurrent = false;
    private boolean usePost = true;
    // 判断是否上传多张图片
    private boolean multipart = false;
    /**
     * Read only when multipart is true; each key becomes the part name for every file in its list.
     */
    private Map<String, List<File>> fileMap = null;

    /**
     * Counts requests in flight on this instance only; it is raised before each request and
     * lowered in finally, so an exception cannot leave it raised.
     */
    private AtomicInteger pendingCount = new AtomicInteger(0);
    /**
     * Set to an empty string after a successful login request; nothing in this class assigns it
     * anything else.
     */
    public static String sessionCookie;

    /**
     * Single-list form: multipart stays false, so every file is sent under the part name "file"
     * and fileMap is never read.
     */
    public HttpSender(Context context, DefaultHttpClient httpClient, String url,
            List<BasicNameValuePair> postParams, List<File> files,

            boolean concurrent, boolean usePost, EventRecorder callback, int... resultIds) {
        this.context = context;
        this.httpClient = httpClient;
        this.url = url;
        this.params = postParams;
        this.files = files;
        this.allowConcurrent = concurrent;
        this.resultIds = resultIds;
        this.callback = callback;
        this.usePost = usePost;

    }

    /**
     * Map form: with multipart true, buildEntity sends each fileMap entry under its own key; files
     * stays null and doPost turns it into an empty list.
     */
    public HttpSender(Context context, DefaultHttpClient httpClient, String url,
            List<BasicNameValuePair> postParams, boolean multipart,
            Map<String, List<File>> fileMap, boolean concurrent, boolean usePost,
            EventRecorder callback, int... resultIds) {
        this.context = context;
        this.httpClient = httpClient;
        this.url = url;
        this.params = postParams;
        this.multipart = multipart;
        this.fileMap = fileMap;
        this.allowConcurrent = concurrent;
        this.resultIds = resultIds;
        this.callback = callback;
        this.usePost = usePost;

    }

    /**
     * A null url, postParams or callback keeps the previous value, but concurrent, usePost and
     * resultIds are always overwritten; files and fileMap are left as they were.
     */
    public void configure(String url, List<BasicNameValuePair> postParams, boolean concurrent,
            boolean usePost, EventRecorder callback, int... resultIds) {
        if (null != url)
            this.url = url;
        if (null != postParams)
            this.params = postParams;
        this.allowConcurrent = concurrent;
        this.resultIds = resultIds;
        if (null != callback)
            this.callback = callback;
        this.usePost = usePost;
    }

    public String doPost() {
        if (!allowConcurrent) {
            // Unless concurrency is allowed, waits in one-second steps while this instance has a
            // request in flight; after 300 steps, about five minutes, it stops waiting and sends
            // anyway. An interrupt returns null without sending.
            int i = 0; /* If max wait is 5 minutes. */
            while (pendingCount.get() != 0) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return null;
                }

                i++;
                if (i == 300)
                    break;
            }

        }

        // Null params or files become empty lists, so buildEntity and buildQuery can iterate them
        // without checks.
        if (this.params == null) {
            params = new ArrayList<BasicNameValuePair>(0);
        }
        if (this.files == null) {
            files = new ArrayList<File>(0);
        }
        HttpPost httpost = null;
        pendingCount.incrementAndGet();
        try

        {

            failed = false;
            httpost = new HttpPost(UrlUtil.buildUrl(url));
            // The query form of params is built only for this log line; the parameters themselves
            // travel in the multipart body.
            ErrorLogger.log(httpost.getURI().toString() + UrlUtil.buildQuery(params));
            ErrorLogger.log(params);
            httpost.setEntity(buildEntity());
            HttpResponse response = httpClient.execute(httpost);
            // 417 and 408 only post UI runnables; the body is still read below and, since the
            // status is not 200, the request is marked failed.
            if (response.getStatusLine().getStatusCode() == 417) {
                AppHandlerHolder.handler.post(onDuplicateUser);
            }
            if (response.getStatusLine().getStatusCode() == 408) {
                AppHandlerHolder.handler.post(onNetClosed);
            }

            final int statusCode = response.getStatusLine().getStatusCode();
            Log.d("HttpSender", "statusCode==" + statusCode);

            if (statusCode == HttpStatus.SC_OK) {
                failed = false;
                // Only the login action, compared with the URL text from the resource string,
                // copies the client's cookies into the WebView cookie store.
                if (url.equals(UrlUtil.getString(R.string.action_login))) {
                    sessionCookie = "";
                    ErrorLogger.log("setCookie");
                    syncCookies();
                }
                return readBody(response);

            } else {
                // A non-200 response still returns its body as result, so recordError receives the
                // server's text.
                failed = true;
                return readBody(response);
            }

        } catch (HttpHostConnectException e) {
            // 连接异常记录日志
        	String error=GlobalApplication.getInstance().getCrashInfo(e);
        	GlobalApplication.getInstance().saveErrorLog(error);
            failed = true;
            // A refused host connection also shows the network-closed toast, which the generic
            // branch below does not.
            AppHandlerHolder.handler.post(onNetClosed);
            return errorMessage(e);
        } catch (Exception e) {
            // 记录错误日志
            String error=GlobalApplication.getInstance().getCrashInfo(e);
            GlobalApplication.getInstance().saveErrorLog(error);
            failed = true;
            ErrorLogger.log(e);
            return errorMessage(e);
        } finally {
            // Runs on success and on failure, so the connection is released and pendingCount
            // lowered in every case.
            if (httpost != null)
                httpost.releaseConnection();
            pendingCount.decrementAndGet();
            closeConnections();
        }

    }

    private void showToast(int string) {
        ToastUtil.show(string, true);

    }

    /**
     * A null fileMap with multipart set throws here; because this runs inside doPost's try, the
     * error comes back through errorMessage as the result.
     */
    private MultipartEntity buildEntity() {
        MultipartEntity result = new MultipartEntity();

        /* 加入 mobileClient 标识 */
        try {
            // Every POST carries mobileClient=true as a text part; after the file parts the same
            // part is added a second time.
            result.addPart("mobileClient", new StringBody("true", Charset.forName("utf-8")));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        for (BasicNameValuePair item : params) {
            try {
                result.addPart(item.getName(),
                        new StringBody(item.getValue(), Charset.forName("utf-8")));
            } catch (UnsupportedEncodingException e) {
                // 记录错误日志
                String error=GlobalApplication.getInstance().getCrashInfo(e);
                GlobalApplication.getInstance().saveErrorLog(error);
                e.printStackTrace();
            }
        }
        if (multipart) {
            for (String key : fileMap.keySet()) {
                for (File file : fileMap.get(key)) {
                    // Files under one key share that key as their part name, so a server sees
                    // repeated fields for it.
                    result.addPart(key, new FileBody(file));
                }
            }
        } else {// 如果不是多张图片上传
            if (files != null) {
                Log.d("HttpSender", "mFiles size=" + files.size());
            }
            for (File f : files) {
                // Each file goes under the fixed name "file"; an empty list sends only the text
                // parts.
                result.addPart("file", new FileBody(f));
            }
        }
        try {
            result.addPart("mobileClient", new StringBody("true", Charset.forName("utf-8")));
        } catch (UnsupportedEncodingException e) {
            // 记录错误日志
            String error=GlobalApplication.getInstance().getCrashInfo(e);
            GlobalApplication.getInstance().saveErrorLog(error);
            e.printStackTrace();
        }

        return result;
    }

    private void syncCookies() {
        // Nothing is copied when the client holds no cookies after login.
        List<Cookie> cookies = httpClient.getCookieStore().getCookies();
        if (!cookies.isEmpty()) {
            // CookieSyncManager must exist before sync is called; it is created with the
            // application context.
            CookieSyncManager.createInstance(GlobalApplication.getInstance());
            CookieManager cookieManager = CookieManager.getInstance();
            for (Cookie cookie : cookies) {
                String cookieString = cookie.getName() + "=" + cookie.getValue() + "; domain="
                        + cookie.getDomain();
                cookieManager.setCookie(UrlUtil.buildUrl(""), cookieString);
                CookieSyncManager.getInstance().sync();
            }
        }
    }

    Runnable onDuplicateUser = new Runnable() {

        @Override
        public void run() {
            // Posted to the handler, so it may run after its Context has gone; a null context
            // skips both the toast and the redirect.
            if (context == null)
                return;
            showToast(R.string.error_duplicate_user);
            // The versionType value picks the screen: "cmcc" goes to login and "cdma" to launch,
            // with CLEAR_TOP; any other value only shows the toast.
            if (CommonVariable.versionType.equals("cmcc")) {
                Intent intent = new Intent(context, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            } else if (CommonVariable.versionType.equals("cdma")) {
                Intent intent = new Intent(context, LaunchActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            }
        }
    };

    /**
     * Same wait, counting and error handling as doPost, but params and files are not sent; only
     * the URL is requested.
     */
    public String doGet() {
        if (!allowConcurrent) {
            int i = 0; /* If max wait is 5 minutes. */
            while (pendingCount.get() != 0) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return null;
                }

                i++;
                if (i == 300)
                    break;
            }

        }
        HttpGet httpGet = null;
        pendingCount.incrementAndGet();
        try {
            failed = false;

            String requestUrl = url;
            // For example, "a/list?id=3" becomes "a/list?id=3&mobileClient=true", while "a/list"
            // becomes "a/list?mobileClient=true".
            if (requestUrl.indexOf("?") != -1) {
                requestUrl += "&mobileClient=true";
            } else {
                requestUrl += "?mobileClient=true";
            }

            httpGet = new HttpGet(UrlUtil.buildUrl(requestUrl));

            ErrorLogger.log(httpGet.getURI().toString());

            HttpResponse response = httpClient.execute(httpGet);
            if (response.getStatusLine().getStatusCode() == 417) {
                AppHandlerHolder.handler.post(onDuplicateUser);
            }
            if (response.getStatusLine().getStatusCode() == 408) {
                AppHandlerHolder.handler.post(onNetClosed);
            }
            final int statusCode = response.getStatusLine().getStatusCode();

            if (statusCode == HttpStatus.SC_OK) {
                if (url.equals(UrlUtil.getString(R.string.action_login))) {
                    sessionCookie = "";
                    ErrorLogger.log("setCookie");
                    syncCookies();
                }
                return readBody(response);
            } else {
                failed = true;
                return readBody(response);
            }

        } catch (HttpHostConnectException e) {
            // 错误日志
        	String error=GlobalApplication.getInstance().getCrashInfo(e);
			GlobalApplication.getInstance().saveErrorLog(error);
            failed = true;
            AppHandlerHolder.handler.post(onNetClosed);
            return errorMessage(e);
        } catch (Exception e) {
            // 错误日志
            String error=GlobalApplication.getInstance().getCrashInfo(e);
			GlobalApplication.getInstance().saveErrorLog(error);
            failed = true;
            ErrorLogger.log(e);
            return errorMessage(e);
        } finally {
            if (httpGet != null)
                httpGet.releaseConnection();
            pendingCount.decrementAndGet();
            closeConnections();
        }

    }

    Runnable onNetClosed = new Runnable() {

        @Override
        public void run() {
            showToast(R.string.error_net_closed);

        }
    };

    /**
     * Turns an exception into the text returned as result. Order matters: NoHttpResponseException,
     * ConnectTimeoutException, SocketException and ClientProtocolException are all IOException
     * subtypes, so they must be tested before the general IOException branch.
     */
    private String errorMessage(Exception e) {
        if (e instanceof SocketTimeoutException)
            return ToastUtil.getText(R.string.http_conn_timeout);
        else if (e instanceof UnsupportedEncodingException)
            return ToastUtil.getText(R.string.http_encode_unsupport) + ":" + e.getLocalizedMessage();
        else if (e instanceof ClientProtocolException)
            return ToastUtil.getText(R.string.http_protocal_ept) + ":" + e.getLocalizedMessage();
        else if (e instanceof NoHttpResponseException) {
            // A missing response counts as success: failed is cleared and the literal "true" is
            // returned, so onResult calls recordEvent.
            failed = false;
            return "true";
        } else if (e instanceof ConnectTimeoutException) { // 访问服务器超时

            return ToastUtil.getText(R.string.http_conn_timeout);
        } else if (e instanceof SocketException) {
            return ToastUtil.getText(R.string.http_conn_timeout);
        } else if (e instanceof IOException)
            return e.getLocalizedMessage(); // 无法访问服务器
        else
            return e.getMessage();
    }

    /**
     * Called after every request; drops expired connections and any idle longer than 5 seconds
     * from the client's connection manager.
     */
    public void closeConnections() {
        httpClient.getConnectionManager().closeExpiredConnections();
        httpClient.getConnectionManager().closeIdleConnections(5, TimeUnit.SECONDS);
    }

    /* Getter only. */

    public boolean isFailed() {
        return failed;
    }

    // 得到响应的string类型字符串
    public String readBody(HttpResponse response) throws IOException {
        // The body text comes from ParamEncoder.encode and is logged before being returned.
        String body = ParamEncoder.encode(response);
        ErrorLogger.log(body);
        return body;
    }

    public void onFinish() {
    }

    /**
     * Runs on the handler after run finishes; a null callback drops the result, and resultIds are
     * passed through unchanged.
     */
    Runnable onResult = new Runnable() {

        @Override
        public void run() {
            if (callback == null)
                return;
            if (failed)
                callback.recordError(result, resultIds);
            else
                callback.recordEvent(result, resultIds);
        }
    };

    /**
     * The request runs on the caller's thread, usually a worker, and only the result delivery is
     * posted to the handler.
     */
    @Override
    public void run() {
        result = usePost ? doPost() : doGet();
        AppHandlerHolder.handler.post(onResult);
    }

}
