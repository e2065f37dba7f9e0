/*
 * Builds a client id by prefixing the user name with a namespace. Example: ("shop", "u1") gives
 * "shop:u1", and a null or empty namespace gives "u1".
 */
package com.aldelin.appcloud.msgpush.sdk.util;

public class ClientNameSpaceUtil {

    /**
     * 终端ID：客户端命名空间:用户名；没有客户端命名空间时就是用户名
     */
    public static String generateClientId(String clientNameSpace, String userName) {
        if (clientNameSpace == null || clientNameSpace.length() == 0) {
            return userName;
        }
        return clientNameSpace + ":" + userName;
    }
}
