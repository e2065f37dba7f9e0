/*
 * The manager creates a transaction and gives its request a Key; getKey reads that Key back as a
 * number. sendResponse answers a received request on the manager's socket, copying the Key so the
 * peer can match the answer. onResponse passes an answer to the listener, and removeKey drops the
 * transaction from the manager's pending map.
 */
package com.aldelin.appcloud.voip.sdk.engine.binstack.bintransaction;

import com.aldelin.appcloud.voip.sdk.engine.binstack.bintransaction.binmessage.BinHeaderType;
import com.aldelin.appcloud.voip.sdk.engine.binstack.bintransaction.binmessage.BinRequest;
import com.aldelin.appcloud.voip.sdk.engine.binstack.bintransaction.binmessage.BinResponse;

/**
 * One request and its response, matched by the request's Key header: a request sent out waits for
 * its response here, a request received is answered through sendResponse.
 */
public class BinTransaction {

    public interface Listener {
        void onResponse(BinTransaction transaction, BinResponse response);
    }

    private final BinTransactionManager manager;
    private final BinRequest request;
    private final Listener listener;

    BinTransaction(BinTransactionManager manager, BinRequest request, Listener listener) {
        this.manager = manager;
        this.request = request;
        this.listener = listener;
    }

    public BinRequest request() {
        return request;
    }

    public long getKey() {
        // Relies on the Key header being present, which BinTransactionManager.create ensures.
        return request.getHeader(BinHeaderType.Key).getInt64();
    }

    public void sendResponse(byte status) {
        BinResponse response = new BinResponse(status);
        // The same header object is reused, so the answer carries exactly the request's Key bytes.
        response.addHeader(request.getHeader(BinHeaderType.Key));
        manager.socket().send(response);
    }

    /**
     * A transaction without a listener ignores its answer.
     */
    public void onResponse(BinResponse response) {
        if (listener != null) {
            listener.onResponse(this, response);
        }
    }

    public void removeKey() {
        manager.remove(getKey());
    }
}
