package com.aldelin.appcloud.voip.sdk.engine.binstack.binclient;

import com.aldelin.appcloud.voip.sdk.engine.binstack.binclient.socket.BinSocket;
import com.aldelin.appcloud.voip.sdk.engine.binstack.binclient.socket.BinSocketCertificate;
import com.aldelin.appcloud.voip.sdk.engine.binstack.binclient.socket.IBinSocketCallback;
import com.aldelin.appcloud.voip.sdk.engine.binstack.binclient.socket.IBinSocketReceiveHandler;
import com.aldelin.appcloud.voip.sdk.engine.binstack.bintransaction.BinTransaction;
import com.aldelin.appcloud.voip.sdk.engine.binstack.bintransaction.binmessage.BinRequest;

/**
 * A client of the signalling protocol over one socket at a time. getInstance is the client of the
 * call's signalling; other connections make their own.
 */
public class BinClient {

    private static BinClient instance;

    private volatile BinSocket socket;

    public static synchronized BinClient getInstance() {
        if (instance == null) {
            instance = new BinClient();
        }
        return instance;
    }

    /**
     * Replaces any earlier connection; the callback hears onconnected or connectFailed.
     */
    public void connect(String ip, int port, IBinSocketCallback callback, IBinSocketReceiveHandler handler,
            BinSocketCertificate certificate) {
        if (socket != null) {
            socket.close(false);
        }
        socket = new BinSocket(ip, port, callback, handler, certificate);
        socket.open();
    }

    public boolean isConnected() {
        return socket != null && socket.isConnected();
    }

    public void disconnect(boolean notify) {
        if (socket != null) {
            socket.close(notify);
        }
    }

    public BinSocket getSocket() {
        return socket;
    }

    /**
     * Sends the request under a new transaction whose listener hears the response; false when not
     * connected or the write failed.
     */
    public boolean sendRequest(BinRequest request, BinTransaction.Listener listener) {
        BinSocket current = socket;
        if (current == null || !current.isConnected()) {
            return false;
        }
        BinTransaction transaction = current.getManager().create(request, listener);
        if (!current.send(request)) {
            transaction.removeKey();
            return false;
        }
        return true;
    }
}
