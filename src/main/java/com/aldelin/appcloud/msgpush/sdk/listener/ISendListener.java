/*
 * Typed callback carrying the message centre's Result, the same type HttpUtil.sendMsg parses
 * replies into.
 */
package com.aldelin.appcloud.msgpush.sdk.listener;

import com.aldelin.messagecenter.api.Result;

/**
 * 消息中心对请求的答复；请求失败时为 null
 */
public interface ISendListener {
    void call(Result result);
}
