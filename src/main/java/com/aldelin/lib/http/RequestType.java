package com.aldelin.lib.http;

/**
 * <pre>
 *     desc   : HTTP请求类别
 * </pre>
 */
public interface RequestType {
    /**
     * 请求类别接口提供GET
     **/
    String ACTION_GET = "get";

    /**
     * 请求类别接口提供POST
     **/
    String ACTION_POST = "post";

    /**
     * 请求类别接口提供同步GET
     **/
    String ACTION_GET_SYNC = "getSync";

    /**
     * 请求类别接口提供同步POST
     **/
    String ACTION_POST_SYNC = "postSync";

    /**
     * 请求类别接口上传文件没有参数
     **/
    String ACTION_UPLOAD_FILE = "uploadFile";

    /**
     * 请求类别接口上传多文件没有参数
     **/
    String ACTION_UPLOAD_MULTI_FILE = "uploadMultiFile";

    /**
     * 请求类别接口上传文件带其他表单参数
     **/
    String ACTION_UPLOAD_FILE_WITH_PARAMS = "uploadFileWithParams";

    /**
     * 请求类别接口上传多文件带其他表单参数
     **/
    String ACTION_UPLOAD_MULTI_FILE_WITH_PARAMS = "uploadMultiFileWithParams";

    /**
     * 上传多文件，key相同
     **/
    String ACTION_UPLOAD_MULTI_FILE_SAME_KEY = "uploadMultiFileSameKey";

    /**
     * 上传多文件，key相同，同时有其它参数
     **/
    String ACTION_UPLOAD_MULTI_FILE_SAME_KEY_WITH_PARAMS = "uploadMultiFileSameKeyWithParams";

    /**
     * 文件下载
     **/
    String ACTION_DOWNLOAD_FILE = "downloadFile";
}
