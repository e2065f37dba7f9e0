/*
 * Extends StringCallback for requests whose text result is turned into an object by the
 * HttpConvertObjType given at construction. On success it hands an HttpObjectCallback both the
 * parsed object and the raw text. Start notices, upload progress and errors are inherited
 * unchanged from StringCallback.
 */
package com.aldelin.lib.http.convert;

import com.lzy.okgo.model.Response;
import com.aldelin.lib.http.HttpCallback;
import com.aldelin.lib.http.HttpConvertObjType;
import com.aldelin.lib.http.HttpObjectCallback;
import com.aldelin.lib.http.HttpRequest;

public class ObjectCallback extends StringCallback {
    private HttpConvertObjType mConvertObjType;
    public ObjectCallback(HttpRequest httpRequest, HttpConvertObjType convertObjType) {
        super(httpRequest);
        mConvertObjType = convertObjType;
    }

    @Override
    public void onSuccess(Response<String> response) {
        log("请求成功: ");

        String resultString = response.body();
        // Parsing runs before the callback checks, so it happens even when no HttpObjectCallback
        // will receive the result. A null or empty body gives a null object.
        Object result = mConvertObjType.parseConvertObject(resultString);
        HttpCallback callback = mRequest.getCallBack();
        // A callback that is only a plain HttpCallback gets nothing on success, not even the
        // string result.
        if (callback != null && (callback instanceof HttpObjectCallback)) {
            Object tag = mRequest.getTag();
            // 请求结果字符串为null则返回请求失败
            if (resultString == null) {
                log("result = null");
                callback.onError("Error", tag);
            } else {
                log("result = " + resultString);
                ((HttpObjectCallback) callback).onSuccess(result, resultString, tag);
            }
        }

        printHttpLogInfo(response);
    }

    @Override
    public void onError(Response<String> response) {
        super.onError(response);
    }
}
