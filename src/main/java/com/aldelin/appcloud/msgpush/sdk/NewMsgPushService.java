package com.aldelin.appcloud.msgpush.sdk;

import a.b.b.e;
import a.b.c.a_2;

public class NewMsgPushService {
    /**
     * Binds the handlers to whatever socket the manager holds right now. The handlers are bound
     * before b() is called.
     */
    protected void initSocket() {

        e socket = MsgPushManager.getInstance().getSocket();
        if (socket != null) {
            socket.a("connect", onConnect);
            socket.a("disconnect", onDisconnect);
            socket.a("connect_error", onConnectError);
            // A timeout is handled exactly like a connect error.
            socket.a("connect_timeout", onConnectError);
            socket.b();
        }
    }

    /**
     * The handlers are unbound from the old socket first, so it no longer reaches the manager.
     * Mapped listeners are not bound here; onConnect replays them.
     */
    protected void reConnect() {
        e socket = MsgPushManager.getInstance().getSocket();
        if (socket != null) {
            socket.c("connect", onConnect);
            socket.c("disconnect", onDisconnect);
            socket.c("connect_error", onConnectError);
            socket.c("connect_timeout", onConnectError);
            socket.c();
        }

        e newSocket = null;

        try {
            // createSocket replaces the manager's socket, and initSocket then picks up the new
            // one. If creation fails, the manager is left with no socket.
            newSocket = MsgPushManager.getInstance().createSocket();
            if (newSocket != null) {
                initSocket();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    protected void disconnect() {

        e socket = MsgPushManager.getInstance().getSocket();

        // Order matters here. logout needs mSocket and msgConfig, so it must run before
        // doDisConnect nulls them.
        if (socket != null) {
            socket.a("leaveAndDisConnect", "");
            MsgPushManager.getInstance().logout();
            socket.c();

            socket.c("connect", onConnect);
            socket.c("disconnect", onDisconnect);
            socket.c("connect_error", onConnectError);
            socket.c("connect_timeout", onConnectError);
            MsgPushManager.getInstance().doDisConnect();
        }


    }

    protected void onDestroy() {
        disconnect();
    }

    private a_2.a_3 onConnect = new a_2.a_3() {
        @Override
        public void call(Object... args) {
            // The flag is set before reRegListeners, and the caller's listener runs last, after
            // the event listeners are bound again.
            MsgPushManager.getInstance().setConnect(true);
            MsgPushManager.getInstance().reRegListeners();
            if (MsgPushManager.getInstance().getConnectListener() != null) {
                MsgPushManager.getInstance().getConnectListener().call(args);
            }

        }
    };

    private a_2.a_3 onDisconnect = new a_2.a_3() {
        @Override
        public void call(Object... args) {

            MsgPushManager.getInstance().setConnect(false);
            if (MsgPushManager.getInstance().getDisConnectListener() != null) {
                MsgPushManager.getInstance().getDisConnectListener().call(args);
            }
        }
    };
    private a_2.a_3 onConnectError = new a_2.a_3() {
        @Override
        public void call(Object... args) {
            // The caller's error listener sees the error before the flag is set to false.
            MsgPushManager.getInstance().onConnectError(args);
            MsgPushManager.getInstance().setConnect(false);
        }
    };
}
