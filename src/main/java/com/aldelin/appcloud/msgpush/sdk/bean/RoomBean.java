/*
 * Room request that adds a message type. The type is set on top of the MessageInfo built by the
 * base class, so every base field carries over.
 */
package com.aldelin.appcloud.msgpush.sdk.bean;

import com.aldelin.messagecenter.api.MessageInfo;

/**
 * 加入（join）或离开（leave）房间的请求
 */
public class RoomBean extends RoomBaseBean {

    private static final long serialVersionUID = 8815267106451372245L;

    private String msgType;

    @Override
    public MessageInfo toMessageInfo() {
        MessageInfo info = super.toMessageInfo();
        info.setMsgType(msgType);
        return info;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }
}
