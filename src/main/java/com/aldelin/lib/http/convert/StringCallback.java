/*
 * Bridges OkGo's string callback to the library's HttpCallback. The body is read as text; a null
 * body becomes an "Error" failure, and any other body goes to onSuccess with the request tag.
 * Failures go through the static handError, which FileCallback also uses: it turns the failure
 * into a short message and then logs the request and response details. Start and upload-progress
 * notices reach only an HttpProgressCallback. All logging goes through log, which checks
 * HttpClient's enable flag on each call.
 */
package com.aldelin.lib.http.convert;

import android.text.TextUtils;

import com.lzy.okgo.callback.AbsCallback;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.request.base.Request;
import com.aldelin.lib.http.HttpCallback;
import com.aldelin.lib.http.HttpClient;
import com.aldelin.lib.http.HttpProgressCallback;
import com.aldelin.lib.http.HttpRequest;
import com.aldelin.lib.util.LogUtils;

import java.util.Set;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.Response;

public class StringCallback extends AbsCallback<String> {
    private static final String TAG = "HttpClient";
    protected HttpRequest mRequest;
    private com.lzy.okgo.convert.StringConvert mConvert;
    /**
     * Error text passed to onError when an exception message contains this word, so callers can
     * compare against it.
     */
    public static final String ERROR_TIME_OUT = "timeout";
    /**
     * Error text passed when there is neither an exception nor a raw response.
     */
    public static final String ERROR_NO_RESPONSE = "ERROR_NORESPONSE";

    public StringCallback(HttpRequest httpRequest) {
        mRequest = httpRequest;
        // This is OkGo's own StringConvert, not the class of the same name in this package.
        mConvert = new com.lzy.okgo.convert.StringConvert();
    }

    @Override
    public String convertResponse(Response response) {
        String body = mConvert.convertResponse(response);
        // The response is closed once its body has been read into text.
        response.close();
        return body;
    }

    @Override
    public void onSuccess(com.lzy.okgo.model.Response<String> response) {
        HttpCallback callback = mRequest.getCallBack();
        Object tag = mRequest.getTag();

        log("请求成功: ");
        String resultString = response.body();

        if (resultString == null) {
            log("result = null");
            if (callback != null) {
                callback.onError("Error", tag);
            }
        } else {
            log("result = " + resultString);
            if (callback != null) {
                callback.onSuccess(resultString, tag);
            }
        }

        printHttpLogInfo(response);
    }

    @Override
    public void onError(com.lzy.okgo.model.Response<String> response) {
        log("请求失败: ");
        log("result = " + response.body());

        handError(response, mRequest.getCallBack(), mRequest.getTag());
    }

    /**
     * Static so FileCallback can share it. A null callback skips the notification, but the request
     * log is still printed.
     */
    public static void handError(com.lzy.okgo.model.Response response, HttpCallback callback, Object tag) {
        if (callback != null) {
            // Chooses the message case by case. If there is an exception, its message is used when
            // non-empty, and "Error" otherwise. Without an exception, "Error" is sent when a raw
            // response exists, and ERROR_NO_RESPONSE when it does not.
            if (response.getException() != null) {
                String errorMsg = response.getException().getMessage();
                if (!TextUtils.isEmpty(errorMsg)) {
                    log(errorMsg);
                    // The match is case-sensitive: "connect timeout" becomes ERROR_TIME_OUT, while
                    // a message containing only "Timeout" is passed on unchanged.
                    if (errorMsg.contains(ERROR_TIME_OUT)) {
                        callback.onError(ERROR_TIME_OUT, tag);
                    } else {
                        callback.onError(errorMsg, tag);
                    }
                } else {
                    callback.onError("Error", tag);
                }
            } else if (response.getRawResponse() != null) {
                callback.onError("Error", tag);
            } else {
                callback.onError(ERROR_NO_RESPONSE, tag);
            }
        }

        printHttpLogInfo(response);
    }

    /**
     * 打印请求日志
     *
     * @param response okgo的回调参数
     */
    public static void printHttpLogInfo(com.lzy.okgo.model.Response response) {
        // Returns early on a null response or when logging is off, so none of the log text is
        // built in those cases.
        if (response == null) {
            return;
        }

        if (!HttpClient.getInstance().isEnableLog()) {
            return;
        }

        // The request side comes from the raw OkHttp call; without a call, placeholders are
        // printed instead.
        Call call = response.getRawCall();
        if (call != null) {
            // 主要打印请求方法+方式，还有请求头
            Headers headers = call.request().headers();
            Set<String> nameSet = headers.names();
            String method = call.request().method();// 请求方式
            String url = String.valueOf(call.request().url());
            // 打印请求URL
            log("requestState: " + "请求方式：" + method + "\n" + "url：" + url);
            StringBuilder stringBuilder = new StringBuilder();
            // OkHttp's Headers.get returns the last value for a repeated name, so only one value
            // per name is shown.
            for (String name : nameSet) {
                stringBuilder.append(name);
                stringBuilder.append(" ： ");
                stringBuilder.append(headers.get(name));
                stringBuilder.append("\n");
            }
            // 打印请求头
            log("requestHeader: " + stringBuilder.toString());
        } else {
            log("requestState: " + "--");
            log("requestHeader: " + "--");
        }

        // 主要打印响应码、响应信息等
        okhttp3.Response rawResponse = response.getRawResponse();
        // The response side needs the raw OkHttp response. It logs the URL from the response's own
        // request, then the status code and each header.
        if (rawResponse != null) {
            Headers headers = rawResponse.headers();
            Set<String> nameSet = headers.names();
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("url ： ");
            stringBuilder.append(rawResponse.request().url());
            stringBuilder.append("\n\n");
            stringBuilder.append("stateCode ： ");
            stringBuilder.append(rawResponse.code());
            stringBuilder.append("\n");
            for (String name : nameSet) {
                stringBuilder.append(name);
                stringBuilder.append(" ： ");
                stringBuilder.append(headers.get(name));
                stringBuilder.append("\n");
            }

            // 打印响应信息
            log("responseHeader: " + stringBuilder.toString());
        } else {
            log("responseHeader: " + "--");
        }
    }

    /**
     * 使用log工具类打印日志
     *
     * @param msg 要打印的日志内容
     */
    public static void log(String msg) {
        // Each call re-reads HttpClient's flag, so every message is dropped while logging is
        // disabled.
        if (HttpClient.getInstance().isEnableLog()) {
            LogUtils.logError(TAG, msg);
        }
    }

    @Override
    public void onStart(Request<String, ? extends Request> request) {
        HttpCallback callback = mRequest.getCallBack();
        if (callback == null) {
            return;
        }

        if (callback instanceof HttpProgressCallback) {
            ((HttpProgressCallback) callback).onStart("开始上传", mRequest.getTag());
        }
    }

    @Override
    public void uploadProgress(Progress progress) {
        // Upload progress is sent only as a percent; unlike FileCallback's download progress,
        // onProgressDetail is not called here.
        log("uploadProgress: " + progress.toString());

        HttpCallback callback = mRequest.getCallBack();
        if (callback == null) {
            return;
        }

        if (callback instanceof  HttpProgressCallback) {
            // 下面的回调就是进度信息
            ((HttpProgressCallback)callback).onProgress(
                    (int)(progress.fraction * 100), mRequest.getTag());
        }
    }
}
