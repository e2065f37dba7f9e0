/*
 * A serializable request to create or remove a chat channel: target host, port, namespace and an
 * operate code from ChatMessageConstant. It can be built whole through the four-argument
 * constructor or filled through setters.
 */
package com.aldelin.messagecenter.api.data;

import java.io.Serializable;

/**
 * 功能描述：建立或销毁聊天通道的请求
 */
public class CallChatChannelData implements Serializable {

    private static final long serialVersionUID = 6207452378915308217L;

    /**
     * 消息中心的主机
     */
    private String host;

    /**
     * 操作类型：ChatMessageConstant.OPERATE_ADD 或 OPERATE_DELETE
     */
    private int operate;

    /**
     * 消息中心的端口
     */
    private String port;

    /**
     * 通道的消息命名空间
     */
    private String namespace;

    /**
     * Gives an empty instance to be filled through setters.
     */
    public CallChatChannelData() {
    }

    /**
     * port is a String like host, so swapping those two arguments still compiles.
     */
    public CallChatChannelData(String host, int operate, String port, String namespace) {
        this.host = host;
        this.operate = operate;
        this.port = port;
        this.namespace = namespace;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    /**
     * An int that defaults to 0 when never set, which is neither OPERATE_ADD (1) nor
     * OPERATE_DELETE (2).
     */
    public int getOperate() {
        return operate;
    }

    public void setOperate(int operate) {
        this.operate = operate;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }
}
