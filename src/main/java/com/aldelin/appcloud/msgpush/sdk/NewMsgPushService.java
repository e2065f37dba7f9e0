/*
 * Attaches connection-state handlers to the manager's current socket and drives connecting,
 * rebuilding and teardown. Each method fetches the socket again through getInstance().getSocket,
 * so it always acts on the socket the manager holds. The handlers report back: connect sets the
 * flag, restores stored handlers and calls the config listener, while disconnect and errors clear
 * the flag.
 */
package com.aldelin.appcloud.msgpush.sdk;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

public class NewMsgPushService {
    /**
     * Does nothing when there is no socket; otherwise it attaches the four handlers and starts
     * connecting.
     */
    protected void initSocket() {

        Socket socket = MsgPushManager.getInstance().getSocket();
        if (socket != null) {
            socket.on("connect", onConnect);
            socket.on("disconnect", onDisconnect);
            socket.on("connect_error", onConnectError);
            socket.on("connect_timeout", onConnectError);
            socket.connect();
        }
    }

    /**
     * Detaches the old socket first so its late events cannot change the state, then disconnects
     * it. createSocket replaces the manager's socket, and initSocket wires and connects the new
     * one.
     */
    protected void reConnect() {
        Socket socket = MsgPushManager.getInstance().getSocket();
        if (socket != null) {
            socket.off("connect", onConnect);
            socket.off("disconnect", onDisconnect);
            socket.off("connect_error", onConnectError);
            socket.off("connect_timeout", onConnectError);
            socket.disconnect();
        }

        Socket newSocket = null;

        try {
            newSocket = MsgPushManager.getInstance().createSocket();
            if (newSocket != null) {
                initSocket();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * The leave event and the logout go out before disconnect so they are sent on the live
     * connection. doDisConnect runs last because it sets the manager's socket to null.
     */
    protected void disconnect() {

        Socket socket = MsgPushManager.getInstance().getSocket();

        if (socket != null) {
            socket.emit("leaveAndDisConnect", "");
            MsgPushManager.getInstance().logout();
            socket.disconnect();

            socket.off("connect", onConnect);
            socket.off("disconnect", onDisconnect);
            socket.off("connect_error", onConnectError);
            socket.off("connect_timeout", onConnectError);
            MsgPushManager.getInstance().doDisConnect();
        }


    }

    protected void onDestroy() {
        disconnect();
    }

    private Emitter.Listener onConnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            MsgPushManager.getInstance().setConnect(true);
            MsgPushManager.getInstance().reRegListeners();
            if (MsgPushManager.getInstance().getConnectListener() != null) {
                MsgPushManager.getInstance().getConnectListener().call(args);
            }

        }
    };

    private Emitter.Listener onDisconnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

            MsgPushManager.getInstance().setConnect(false);
            if (MsgPushManager.getInstance().getDisConnectListener() != null) {
                MsgPushManager.getInstance().getDisConnectListener().call(args);
            }
        }
    };
    /**
     * Shared by "connect_error" and "connect_timeout": it notifies the config's error listener,
     * then clears the flag.
     */
    private Emitter.Listener onConnectError = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            MsgPushManager.getInstance().onConnectError(args);
            MsgPushManager.getInstance().setConnect(false);
        }
    };
}
