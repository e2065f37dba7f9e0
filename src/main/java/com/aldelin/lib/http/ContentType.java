package com.aldelin.lib.http;

/**
 * BaseHttpRequest defaults to MULTIPART_FORM_DATA; only APPLICATION_JSON affects isPostJsonBody.
 */
public enum ContentType {

    /**
     * multipart/form-data 表单方式
     * 该方式适用于有文件上传的业务
     */
    MULTIPART_FORM_DATA,

    /**
     * x-www-form-urlencoded 编码表单方式
     */
    APPLICATION_X_WWW_FORM_URLENCODED,

    /**
     * 设置为JSON字符串为body传递到服务器的方式。
     */
    APPLICATION_JSON

}
