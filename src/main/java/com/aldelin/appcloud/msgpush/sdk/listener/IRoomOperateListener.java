/*
 * Typed callback taking the room and user from a join or leave notice.
 */
package com.aldelin.appcloud.msgpush.sdk.listener;

import com.aldelin.appcloud.msgpush.sdk.bean.RoomOperateBean;

/**
 * 有人加入或离开房间
 */
public interface IRoomOperateListener {
    void call(RoomOperateBean bean);
}
