/*
 * A serializable bean carrying an application's id, key and secret through plain accessors,
 * without validation or transformation.
 */
package com.aldelin.messagecenter.api.data;

import java.io.Serializable;

/**
 * 功能描述：应用的认证信息
 */
public class AppSecredVO implements Serializable {

    /**
     * Pinned so serialized instances stay readable while the fields are unchanged.
     */
    private static final long serialVersionUID = -4061237365281932154L;

    /**
     * 应用ID
     */
    private String appId;

    private String appKey;

    /**
     * 应用密钥，SHA1WithRSA 时为公钥
     */
    private String appSecret;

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

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }
}
