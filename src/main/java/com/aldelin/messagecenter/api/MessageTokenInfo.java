/*
 * A serializable holder that pairs a user token with a MessageInfo payload, with plain accessors
 * and no checks.
 */
package com.aldelin.messagecenter.api;

import java.io.Serializable;

/**
 * 功能描述：凭 token 发送的消息
 */
public class MessageTokenInfo implements Serializable {

    private static final long serialVersionUID = 5530761954723063618L;

    /**
     * 用户的 token
     */
    private String token;

    /**
     * The message payload sent under the token; null until set.
     */
    private MessageInfo info;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public MessageInfo getInfo() {
        return info;
    }

    public void setInfo(MessageInfo info) {
        this.info = info;
    }
}
