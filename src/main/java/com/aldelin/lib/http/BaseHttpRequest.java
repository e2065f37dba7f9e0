/*
 * Mutable request object holding the URL, parameters, headers, callback, tag, conversion type and
 * body mode. The constructor sets the core values and the setters change the rest. Getters fill in
 * defaults: empty parameters, and a header created on demand. JSON body mode is chosen by either
 * the deprecated flag or the APPLICATION_JSON content type, and jsonBody supplies the raw text to
 * send.
 */
package com.aldelin.lib.http;

public class BaseHttpRequest implements HttpRequest {

    /**
     * Multipart form by default, so isPostJsonBody stays false until the flag or the content type
     * changes.
     */
    ContentType mContentType = ContentType.MULTIPART_FORM_DATA;
    String mUrl;
    RequestParams mParams;
    HttpHeader mHttpHeader;
    HttpCallback mCallback;
    Object mTag;
    HttpConvertObjType mHttpConvertObjType;
    boolean mIsJsonBody;
    String jsonBody;

    public BaseHttpRequest(String url, RequestParams params, HttpCallback callback, Object tag) {
        mUrl = url;
        mParams = params;
        mCallback = callback;
        mTag = tag;
        mHttpHeader = new HttpHeader();
    }

    @Override
    public String getRequestUrl() {
        return mUrl;
    }

    @Override
    public RequestParams getRequestParams() {
        // A null mParams yields a new empty RequestParams on each call, so changes made to the
        // returned object are not kept.
        return mParams == null ? new RequestParams() : mParams;
    }

    /**
     * 获取监听器
     */
    @Override
    public HttpCallback getCallBack() {
        return mCallback;
    }

    /**
     * 获取TAG
     */
    @Override
    public Object getTag() {
        return mTag;
    }

    @Override
    public HttpHeader getHttpHeader() {
        // setHttpHeader(null) is allowed; the header is recreated here once and then reused.
        if (mHttpHeader == null) {
            mHttpHeader = new HttpHeader();
        }
        return mHttpHeader;
    }

    @Override
    public HttpConvertObjType getConvertObjType() {
        return mHttpConvertObjType;
    }

    @Override
    public boolean isPostJsonBody() {
        // Either source is enough: the flag false with APPLICATION_JSON still gives true.
        return mIsJsonBody || ContentType.APPLICATION_JSON == mContentType;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }


    public void setParams(RequestParams params) {
        this.mParams = params;
    }

    public void setHttpHeader(HttpHeader httpHeader) {
        this.mHttpHeader = httpHeader;
    }

    public void setCallback(HttpCallback callback) {
        this.mCallback = callback;
    }

    public void setTag(Object tag) {
        this.mTag = tag;
    }

    public void setConvertObjType(HttpConvertObjType convertObjType) {
        this.mHttpConvertObjType = convertObjType;
    }

    /**
     * 与setJsonBody对应，标识jsonbody的方式
     *
     * @param isJsonBody 是否走jsonbody的方式，该方法也标识走JsonBody的方式，有了setJsonBody可以不用
     */
    @Deprecated
    public void setIsJsonBody(boolean isJsonBody) {
        this.mIsJsonBody = isJsonBody;
    }

    /**
     * 以body属性上传jsonbody数据内容
     */
    public void setJsonBody(String json) {
        // Storing text here does not change isPostJsonBody; the flag or the content type still
        // selects JSON mode.
        this.jsonBody = json;
    }

    @Override
    public String jsonBody() {
        return jsonBody;
    }

    public void setContentType(ContentType mContentType) {
        this.mContentType = mContentType;
    }

    @Override
    public ContentType getContentType() {
        return mContentType;
    }

}
