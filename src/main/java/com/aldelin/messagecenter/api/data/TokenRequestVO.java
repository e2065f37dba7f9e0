/*
 * Serializable request for creating, refreshing or deleting a token: app id and key, user id, a
 * signature and the name of the signing method. The fields only hold what is set. Nothing here
 * builds or checks the signature, and any unset field stays null.
 */
package com.aldelin.messagecenter.api.data;

import java.io.Serializable;

/**
 * 功能描述：创建、刷新、删除 token 的请求
 */
public class TokenRequestVO implements Serializable {

    /**
     * Fixed serialization id; changing it breaks reading requests serialized before.
     */
    private static final long serialVersionUID = 3851194265530978725L;

    /**
     * 应用ID
     */
    private String appId;

    private String appKey;

    private String userId;

    /**
     * 签名
     */
    private String sign;

    /**
     * 签名的方式
     */
    private String secretMethod;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getSecretMethod() {
        return secretMethod;
    }

    public void setSecretMethod(String secretMethod) {
        this.secretMethod = secretMethod;
    }
}
