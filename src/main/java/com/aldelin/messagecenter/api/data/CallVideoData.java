/*
 * Serializable carrier for a video call notification: the message and client namespaces, the app,
 * the conversation, the call status, and the caller and receiver ids. Each field has a plain
 * getter and setter with no checks. An unset field stays null, including status, which is a boxed
 * Integer.
 */
package com.aldelin.messagecenter.api.data;

import java.io.Serializable;

/**
 * 功能描述：视频呼叫（通知服务）的数据
 */
public class CallVideoData implements Serializable {

    /**
     * Fixed serialization id; changing it makes instances serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = 7719364022958140151L;

    /**
     * 消息命名空间
     */
    private String namespace;

    /**
     * 客户端命名空间
     */
    private String clientNamespace;

    /**
     * 应用标识
     */
    private String appId;

    /**
     * 对话的唯一标识
     */
    private String convId;

    /**
     * 呼叫状态
     */
    private Integer status;

    /**
     * 呼叫方
     */
    private String sourceId;

    /**
     * 接收方
     */
    private String targetId;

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

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getConvId() {
        return convId;
    }

    public void setConvId(String convId) {
        this.convId = convId;
    }

    /**
     * Returns the boxed status as stored, so a caller that unboxes it must handle null.
     */
    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }
}
