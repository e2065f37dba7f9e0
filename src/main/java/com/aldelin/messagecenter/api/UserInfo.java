/*
 * Serializable bean holding a user id with client and message namespaces, matching the
 * clientNamespace and namespace fields of MessageInfo. It has no logic beyond getters and setters,
 * and unset fields stay null.
 */
package com.aldelin.messagecenter.api;

import java.io.Serializable;

public class UserInfo implements Serializable {


    private static final long serialVersionUID = -4389588223618563165L;

    /**
     * 唯一id
     */
    private String userId;

    /**
     * 客户端命名空间
     */
    private String clientNamespace;

    /**
     * 消息命名空间
     */
    private String namespace ;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getClientNamespace() {
        return clientNamespace;
    }

    public void setClientNamespace(String clientNamespace) {
        this.clientNamespace = clientNamespace;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }
}
