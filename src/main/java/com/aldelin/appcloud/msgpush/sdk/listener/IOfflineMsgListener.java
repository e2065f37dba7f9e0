/*
 * Callback that receives all offline messages in one list. Check for null before iterating.
 */
package com.aldelin.appcloud.msgpush.sdk.listener;

import com.aldelin.messagecenter.api.SimpleMsgInfo;

import java.util.List;

/**
 * 离线消息，按发送时间从早到晚；获取失败时为 null
 */
public interface IOfflineMsgListener {
    void call(List<SimpleMsgInfo> list);
}
