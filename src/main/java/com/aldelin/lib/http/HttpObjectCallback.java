package com.aldelin.lib.http;

/**
 * <pre>
 *     desc   : 请求结果转化为对象Object的回调
 * </pre>
 */
public interface HttpObjectCallback extends HttpProgressCallback {
    /**
     * 请求成功结果
     *
     * @param object 转化成对象的结果
     * @param result 请求的字符串结果
     * @param tag    业务id
     */
    void onSuccess(Object object, String result, Object tag);
}
