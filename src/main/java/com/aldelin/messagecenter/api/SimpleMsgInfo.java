/*
 * A serializable bean for an offline message: id, sender, custom type, content and send time.
 * Every field is set and read through plain accessors with no validation, and any of them may be
 * null.
 */
package com.aldelin.messagecenter.api;

import java.io.Serializable;

/**
 * 功能描述：离线消息
 */
public class SimpleMsgInfo implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized forms compatible while the class shape stays the
     * same.
     */
    private static final long serialVersionUID = -6312402961723559316L;

    /**
     * 消息的唯一标识
     */
    private String mgsId;

    /**
     * 消息发送方
     */
    private String sourceId;

    /**
     * 自定义的消息类型
     */
    private String msgType;

    /**
     * 消息内容
     */
    private String msgContent;

    /**
     * 发送时间
     */
    private Long sendTime;

    /**
     * The accessors keep the field's spelling, so bean-based serializers expose the property as
     * mgsId.
     */
    public String getMgsId() {
        return mgsId;
    }

    public void setMgsId(String mgsId) {
        this.mgsId = mgsId;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public String getMsgContent() {
        return msgContent;
    }

    public void setMsgContent(String msgContent) {
        this.msgContent = msgContent;
    }

    public Long getSendTime() {
        return sendTime;
    }

    public void setSendTime(Long sendTime) {
        this.sendTime = sendTime;
    }
}
