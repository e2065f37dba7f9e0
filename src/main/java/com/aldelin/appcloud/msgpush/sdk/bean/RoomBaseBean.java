/*
 * Serializable room request carrying the message and client namespaces, a room and a user id.
 * toMessageInfo turns it into the message centre's MessageInfo. Subclasses extend toMessageInfo by
 * calling this version first and then adding their own fields.
 */
package com.aldelin.appcloud.msgpush.sdk.bean;

import com.aldelin.messagecenter.api.MessageInfo;

import java.io.Serializable;

/**
 * 房间请求：房间成员（按 room）、我的房间（按 userId）
 */
public class RoomBaseBean implements Serializable {

    private static final long serialVersionUID = -2570846231789312542L;

    /**
     * 消息命名空间
     */
    private String namespace;

    /**
     * 客户端命名空间
     */
    private String clientNamespace;

    private String room;

    private String userId;

    public MessageInfo toMessageInfo() {
        MessageInfo info = new MessageInfo();
        info.setNamespace(namespace);
        info.setClientNamespace(clientNamespace);
        info.setRoom(room);
        // The same userId fills both the source id and a one-element target array, so the request
        // comes from that user and is addressed to that user. A null userId gives a target array
        // holding one null.
        info.setSourceId(userId);
        info.setTargetClientId(new String[]{userId});
        return info;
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

    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
