/*
 * Untyped varargs callback for an event message, readable as text through MessageUtil.getMessage.
 */
package com.aldelin.appcloud.msgpush.sdk.listener;

/**
 * 收到某个事件的消息
 */
public interface IMsgListener {
    void call(Object... args);
}
