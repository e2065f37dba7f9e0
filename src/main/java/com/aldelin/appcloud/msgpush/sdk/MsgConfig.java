/*
 * Holds a push client's settings, set and read back through plain accessors. isReady checks only
 * what connecting cannot do without, a context and a non-empty socket address. getSocketUrl4Params
 * builds the address to dial by appending the params map as an encoded query string. The debug
 * flag is static, so it is one switch for the whole process and not part of any single
 * configuration.
 */
package com.aldelin.appcloud.msgpush.sdk;

import android.content.Context;
import android.net.Uri;

import com.aldelin.appcloud.msgpush.sdk.listener.IConnectErrorListener;
import com.aldelin.appcloud.msgpush.sdk.listener.IConnectListener;
import com.aldelin.appcloud.msgpush.sdk.listener.IDisConnectListener;

import java.util.Map;

/**
 * 推送客户端的配置：socket 地址（路径为消息命名空间，如 http://host:port/com.aldelin.message.user），
 * 消息中心的发送、房间成员、我的房间、离线消息地址，客户端命名空间和连接的侦听器。
 */
public class MsgConfig {

    /**
     * Class-wide, not per instance: setDebug and isDebug need no configuration object, and every
     * instance sees the same value.
     */
    private static boolean debug;

    private Context context;

    private String socketUrl;

    /**
     * 连接时作为 socket 地址的查询参数带给服务端
     */
    private Map<String, String> params;

    private String[] transports;

    /**
     * Stays 0 when never set, since it is a primitive int.
     */
    private int reconnectionAttempts;

    private String clientNameSpace;

    private String sendUrl;

    private String getRoomMembersUrl;

    private String getMyRoomsUrl;

    private String getOfflineMsgsByUrl;

    private IConnectListener connectListener;

    private IDisConnectListener disConnectListener;

    private IConnectErrorListener mIConnectErrorListner;

    public static boolean isDebug() {
        return debug;
    }

    public static void setDebug(boolean debug) {
        MsgConfig.debug = debug;
    }

    /**
     * The message-centre addresses, namespaces and listeners may all still be null when this
     * returns true. An empty socket address counts as missing, the same as null.
     */
    public boolean isReady() {
        return context != null && socketUrl != null && socketUrl.length() > 0;
    }

    /**
     * With no params, socketUrl is returned unchanged, even if it is null. With params present,
     * socketUrl must be non-null because the builder and contains would throw, so check isReady
     * first. Pairs follow the map's iteration order.
     */
    public String getSocketUrl4Params() {
        if (params == null || params.isEmpty()) {
            return socketUrl;
        }
        StringBuilder url = new StringBuilder(socketUrl);
        char separator = socketUrl.contains("?") ? '&' : '?';
        for (Map.Entry<String, String> param : params.entrySet()) {
            // Keys and values are percent-encoded, so a space, '&' or '=' inside them cannot split
            // or end a pair.
            url.append(separator).append(Uri.encode(param.getKey())).append('=').append(Uri.encode(param.getValue()));
            separator = '&';
        }
        return url.toString();
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public String getSocketUrl() {
        return socketUrl;
    }

    public void setSocketUrl(String socketUrl) {
        this.socketUrl = socketUrl;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public String[] getTransports() {
        return transports;
    }

    public void setTransports(String[] transports) {
        this.transports = transports;
    }

    public int getReconnectionAttempts() {
        return reconnectionAttempts;
    }

    public void setReconnectionAttempts(int reconnectionAttempts) {
        this.reconnectionAttempts = reconnectionAttempts;
    }

    public String getClientNameSpace() {
        return clientNameSpace;
    }

    public void setClientNameSpace(String clientNameSpace) {
        this.clientNameSpace = clientNameSpace;
    }

    public String getSendUrl() {
        return sendUrl;
    }

    public void setSendUrl(String sendUrl) {
        this.sendUrl = sendUrl;
    }

    public String getGetRoomMembersUrl() {
        return getRoomMembersUrl;
    }

    public void setGetRoomMembersUrl(String getRoomMembersUrl) {
        this.getRoomMembersUrl = getRoomMembersUrl;
    }

    public String getGetMyRoomsUrl() {
        return getMyRoomsUrl;
    }

    public void setGetMyRoomsUrl(String getMyRoomsUrl) {
        this.getMyRoomsUrl = getMyRoomsUrl;
    }

    public String getGetOfflineMsgsByUrl() {
        return getOfflineMsgsByUrl;
    }

    public void setGetOfflineMsgsByUrl(String getOfflineMsgsByUrl) {
        this.getOfflineMsgsByUrl = getOfflineMsgsByUrl;
    }

    public IConnectListener getConnectListener() {
        return connectListener;
    }

    public void setConnectListener(IConnectListener connectListener) {
        this.connectListener = connectListener;
    }

    public IDisConnectListener getDisConnectListener() {
        return disConnectListener;
    }

    public void setDisConnectListener(IDisConnectListener disConnectListener) {
        this.disConnectListener = disConnectListener;
    }

    public IConnectErrorListener getmIConnectErrorListner() {
        return mIConnectErrorListner;
    }

    public void setmIConnectErrorListner(IConnectErrorListener mIConnectErrorListner) {
        this.mIConnectErrorListner = mIConnectErrorListner;
    }
}
