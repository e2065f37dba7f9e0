/*
 * Receives a request's outcome: a result on success or on error.
 */
package com.aldelin.lib.http;

/**
 * desc: http请求数据回调
 */

public interface HttpCallback {

    void onSuccess(String method, Object result);

    void onError(String errorTypePrefix, Object result);
}
