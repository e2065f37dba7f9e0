/*
 * Untyped varargs callback run when a connection succeeds.
 */
package com.aldelin.appcloud.msgpush.sdk.listener;

/**
 * 连接成功
 */
public interface IConnectListener {
    void call(Object... args);
}
