/*
 * Untyped varargs callback run when the connection drops.
 */
package com.aldelin.appcloud.msgpush.sdk.listener;

/**
 * 连接断开
 */
public interface IDisConnectListener {
    void call(Object... args);
}
