package com.aldelin.lib.http;

/**
 * <pre>
 *     desc   : 用来设置请求参数
 * </pre>
 */
public interface HttpRequest {

    /**
     * 获取请求参数
     *
     * @return 请求参数
     */
    RequestParams getRequestParams();

    /**
     * 获取HTTP请求头
     *
     * @return HTTP请求头
     */
    HttpHeader getHttpHeader();

    /**
     * 获取提供回调
     *
     * @return 用户回调
     */
    HttpCallback getCallBack();

    /**
     * 获取业务id
     *
     * @return 业务id
     */
    Object getTag();

    /**
     * 获取用户自定义类型请求回调的设置
     *
     * @return 用户自定义类型请求回调的设置
     */
    HttpConvertObjType getConvertObjType();

    /**
     * 获取请求URL
     *
     * @return URL链接
     */
    String getRequestUrl();

    /**
     * 是否使用json串提交post参数
     *
     * @return 是否使用json串提交参数
     */
    boolean isPostJsonBody();

    /**
     * 获取json串
     *
     * @return json串
     */
    String jsonBody();

    /**
     * 获取请求上行数据格式
     *
     * @return 请求上行数据格式
     */
    ContentType getContentType();
}
