/*
 * Untyped varargs callback for the server's login acknowledgement.
 */
package com.aldelin.appcloud.msgpush.sdk.listener;

/**
 * 服务端确认登录
 */
public interface ILoginListener {
    void call(Object... args);
}
