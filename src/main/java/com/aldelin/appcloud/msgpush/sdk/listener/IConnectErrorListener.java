/*
 * Untyped varargs callback for connection errors and timeouts.
 */
package com.aldelin.appcloud.msgpush.sdk.listener;

/**
 * 连接出错或超时
 */
public interface IConnectErrorListener {
    void call(Object... args);
}
