/*
 * Adapts an OkGo file-download callback to the library's HttpCallback. OkGo's FileConvert writes
 * the response into the given directory and name, and the saved file's path goes to the caller's
 * onSuccess together with the request tag. Start and download-progress notices reach the caller
 * only if its callback is an HttpProgressCallback. Errors go through StringCallback.handError, so
 * string and file requests report failures the same way. A null callback is allowed and only
 * suppresses notifications.
 */
package com.aldelin.lib.http.convert;

import com.lzy.okgo.callback.AbsCallback;
import com.lzy.okgo.convert.FileConvert;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.request.base.Request;
import com.aldelin.lib.http.HttpCallback;
import com.aldelin.lib.http.HttpClient;
import com.aldelin.lib.http.HttpProgressCallback;
import com.aldelin.lib.http.HttpRequest;
import com.aldelin.lib.util.LogUtils;

import java.io.File;
import java.io.IOException;

import okhttp3.Response;

public class FileCallback extends AbsCallback<File> {
    private static final String TAG = "HttpClient";

    private FileConvert mConvert;
    protected HttpRequest mRequest;

    public FileCallback(HttpRequest httpRequest, String destFileDir, String destFileName) {
        mConvert = new FileConvert(destFileDir, destFileName);
        // Registers this object with the converter so the converter can report back to it while
        // writing.
        mConvert.setCallback(this);
        mRequest = httpRequest;
    }

    @Override
    public File convertResponse(Response response) throws IOException {
        File file = mConvert.convertResponse(response);
        // The response is closed once the file has been written.
        response.close();
        return file;
    }

    @Override
    public void onSuccess(com.lzy.okgo.model.Response<File> response) {
        // A null body produces no callback at all, neither success nor error.
        if (response.body() != null) {
            File file = response.body();

            HttpCallback callback = mRequest.getCallBack();
            if (callback != null) {
                callback.onSuccess(file.getPath(), mRequest.getTag());
            }
            log(file.getPath());
        }
    }

    @Override
    public void onStart(Request<File, ? extends Request> request) {
        HttpCallback callback = mRequest.getCallBack();
        if (callback == null) {
            return;
        }

        if (callback instanceof HttpProgressCallback) {
            ((HttpProgressCallback) callback).onStart("开始下载", mRequest.getTag());
        }
    }

    @Override
    public void downloadProgress(Progress progress) {
        log("downloadProgress: " + progress.toString());
        HttpCallback callback = mRequest.getCallBack();
        if (callback == null) {
            return;
        }

        if (callback instanceof  HttpProgressCallback) {
            HttpProgressCallback progressCallback = (HttpProgressCallback) callback;

            // The fraction is scaled to a percent and truncated, so 0.756 becomes 75. The same
            // percent is also passed to onProgressDetail together with sizes and speed.
            progressCallback.onProgress((int)(progress.fraction * 100), mRequest.getTag());
            progressCallback.onProgressDetail((int)(progress.fraction * 100), progress.currentSize,
                    progress.totalSize, progress.speed, mRequest.getTag());
        }
    }

    protected void log(String message) {
        // Checks HttpClient's log flag on every call, so logging can be switched at runtime.
        if (HttpClient.getInstance().isEnableLog()) {
            LogUtils.logError(TAG, message);
        }
    }

    @Override
    public void onError(com.lzy.okgo.model.Response<File> response) {
        log("请求失败: ");
        // Passes the callback and tag from the request, so a null callback only skips the
        // notification while the request log is still printed.
        StringCallback.handError(response, mRequest.getCallBack(), mRequest.getTag());
    }
}
