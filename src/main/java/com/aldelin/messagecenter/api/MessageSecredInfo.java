/*
 * Serializable wrapper pairing a MessageInfo with an app key, a signature and the name of the
 * encryption method, all set by callers; no signing or checking happens here.
 */
package com.aldelin.messagecenter.api;

import java.io.Serializable;

/**
 * 通知给自己的组建发送消息的时候，采用加密方式
 */
public class MessageSecredInfo  implements Serializable {

    /**
     * Fixed so serialized forms stay compatible when fields are added.
     */
    private static final long serialVersionUID = 4314519063525234186L;

    private String appKey ;

    private String sign;

    private MessageInfo info;

    /**
     * 加密的方式
     */
    private String secretMethod ;

    public String getAppKey() {
        return appKey;
    }

    public String getSign() {
        return sign;
    }

    public MessageInfo getInfo() {
        return info;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public void setInfo(MessageInfo info) {
        this.info = info;
    }

    public String getSecretMethod() {
        return secretMethod;
    }

    public void setSecretMethod(String secretMethod) {
        this.secretMethod = secretMethod;
    }
}
