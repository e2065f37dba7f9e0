/*
 * Serializable message envelope carried to the message center: ids, namespaces, recipients, type,
 * content and delivery options. HttpUtil2 turns it into JSON with Gson, which uses the field
 * names, while MsgApi uses fastjson, which uses the getters. Renaming a field or a getter
 * therefore changes a key on the wire, mgsId included. It is a plain mutable bean with no
 * validation, and unset fields stay null.
 */
package com.aldelin.messagecenter.api;

import java.io.Serializable;
import java.util.Arrays;

/**
 * 功能描述：统一的消息体
 */
public class MessageInfo implements Serializable {


    /**
     * Fixed so Java serialization of stored or sent instances stays compatible when fields change.
     */
    private static final long serialVersionUID = -4389588223618563165L;

    /**
     * 每个消息的唯一标识
     */
    private String mgsId;

    /**
     * 消息发送方
     */
    private String sourceId;

    /**
     * 是否支持离线
     */
    private Boolean suportOffline;
    /**
     * 超时时间
     */
    private Long timeOut;
    /**
     * 是否支持消息确认机制
     */
    private Boolean suportSendSuccessCheck;

    /**
     * 客户端命名空间
     */
    private String clientNamespace;

    /**
     * 消息命名空间
     */
    private String namespace ;

    /**
     * 房间,通过额外属性，业务系统定义
     */
    private String room ;

    /**
     * 消息发送给的终端ID
     */
    private String[] targetClientId;
    /**
     * 自定义的消息类型
     */
    private String msgType;
    /**
     * 消息内容
     */
    private String msgContent;


    /**
     * 离线时间
     */
    private Long offlineTime;


    public String getMgsId() {
        return mgsId;
    }

    public void setMgsId(String mgsId) {
        this.mgsId = mgsId;
    }

    public String[] getTargetClientId() {
        return targetClientId;
    }

    /**
     * Stores the caller's array itself, and the getter hands back that same reference, so later
     * changes to the array show up in the message.
     */
    public void setTargetClientId(String[] targetClientId) {
        this.targetClientId = targetClientId;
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

    public String getSourceId() {
        return sourceId;
    }

    /**
     * Boolean wrappers let an unset option stay null, distinct from false.
     */
    public Boolean getSuportOffline() {
        return suportOffline;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public void setSuportOffline(Boolean suportOffline) {
        this.suportOffline = suportOffline;
    }

    /**
     * CallMessageSender puts a JSON string of response data here, so the content may itself be
     * JSON that receivers decode separately.
     */
    public void setMsgContent(String msgContent) {
        this.msgContent = msgContent;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getClientNamespace() {
        return clientNamespace;
    }

    public void setClientNamespace(String clientNamespace) {
        this.clientNamespace = clientNamespace;
    }

    public Long getTimeOut() {
        return timeOut;
    }

    public Boolean getSuportSendSuccessCheck() {
        return suportSendSuccessCheck;
    }

    public void setTimeOut(Long timeOut) {
        this.timeOut = timeOut;
    }

    public void setSuportSendSuccessCheck(Boolean suportSendSuccessCheck) {
        this.suportSendSuccessCheck = suportSendSuccessCheck;
    }

    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public Long getOfflineTime() {
        return offlineTime;
    }

    public void setOfflineTime(Long offlineTime) {
        this.offlineTime = offlineTime;
    }

    /**
     * Arrays.toString prints the recipient ids rather than the array's identity, and null fields
     * print as null.
     */
    @Override
    public String toString() {
        return "MessageInfo [mgsId=" + mgsId + ", sourceId=" + sourceId + ", suportOffline=" + suportOffline
                + ", timeOut=" + timeOut + ", suportSendSuccessCheck=" + suportSendSuccessCheck + ", clientNamespace="
                + clientNamespace + ", namespace=" + namespace + ", room=" + room + ", targetClientId="
                + Arrays.toString(targetClientId) + ", msgType=" + msgType + ", msgContent=" + msgContent
                + ", offlineTime=" + offlineTime + "]";
    }
}
