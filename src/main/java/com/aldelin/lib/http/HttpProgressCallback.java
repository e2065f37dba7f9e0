package com.aldelin.lib.http;

/**
 * Adds start and progress events to HttpCallback. The callbacks in this package send these only
 * when the registered callback implements this type. A plain HttpCallback gets just the result.
 */
public interface HttpProgressCallback extends HttpCallback {
    /**
     * 请求开始回调
     *
     * @param item 描述项目
     * @param tag  业务id
     */
    void onStart(String item, Object tag);

    /**
     * 回调请求进度百分比[0->100]
     *
     * @param progress 进度百分比
     * @param tag      业务id
     */
    void onProgress(int progress, Object tag);

    /**
     * 回调请求进度
     *
     * @param progress      进度百分比[0->100]
     * @param currentSize   当前进度
     * @param totalSize     总进度
     * @param networkSpeed  网络速度
     * @param tag           业务id
     */
    void onProgressDetail(int progress, long currentSize, long totalSize, long networkSpeed, Object tag);
}
