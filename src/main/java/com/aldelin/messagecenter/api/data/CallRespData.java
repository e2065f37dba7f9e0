/*
 * A serializable reply to a call: conversation id, replying side, receiving side and a status
 * code, with plain accessors.
 */
package com.aldelin.messagecenter.api.data;

import java.io.Serializable;

/**
 * 功能描述：呼叫回复的数据
 */
public class CallRespData implements Serializable {

    private static final long serialVersionUID = -2894561147502960331L;

    /**
     * 对话的唯一标识
     */
    private String convId;

    /**
     * 回复方
     */
    private String sourceId;

    /**
     * 接收方
     */
    private String targetId;

    /**
     * 回复状态
     */
    private Integer status;

    public String getConvId() {
        return convId;
    }

    public void setConvId(String convId) {
        this.convId = convId;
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

    /**
     * Holds RespConstant codes (0 answered, 1 rejected), and is null until set.
     */
    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }
}
