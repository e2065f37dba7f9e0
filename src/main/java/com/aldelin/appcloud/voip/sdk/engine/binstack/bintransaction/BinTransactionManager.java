/*
 * create gives a request without a Key the next number from a per-socket counter, so keys never
 * repeat on one connection. It then stores the transaction in pending only when a listener is
 * waiting. get looks up the waiting transaction for an incoming answer's key, and remove is
 * reached through BinTransaction.removeKey.
 */
package com.aldelin.appcloud.voip.sdk.engine.binstack.bintransaction;

import com.aldelin.appcloud.voip.sdk.engine.binstack.binclient.socket.BinSocket;
import com.aldelin.appcloud.voip.sdk.engine.binstack.bintransaction.binmessage.BinHeader;
import com.aldelin.appcloud.voip.sdk.engine.binstack.bintransaction.binmessage.BinHeaderType;
import com.aldelin.appcloud.voip.sdk.engine.binstack.bintransaction.binmessage.BinRequest;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The transactions of one socket. A request without a Key gets the next one; only a transaction
 * with a listener waits for its response.
 */
public class BinTransactionManager {

    private final BinSocket socket;
    /**
     * Starts at 0, so the first generated key is 1.
     */
    private final AtomicLong keys = new AtomicLong();
    /**
     * A ConcurrentHashMap, so the map stays consistent when several threads add, look up and
     * remove entries at once.
     */
    private final Map<Long, BinTransaction> pending = new ConcurrentHashMap<>();

    public BinTransactionManager(BinSocket socket) {
        this.socket = socket;
    }

    public BinTransaction create(BinRequest request, BinTransaction.Listener listener) {
        // A request that already has a Key keeps it; if that key is reused, the new transaction
        // replaces the older one in pending.
        if (!request.containsHeader(BinHeaderType.Key)) {
            request.addHeader(new BinHeader(BinHeaderType.Key, keys.incrementAndGet()));
        }
        BinTransaction transaction = new BinTransaction(this, request, listener);
        // A transaction without a listener is not stored, so get finds nothing for its answer and
        // the answer is dropped.
        if (listener != null) {
            pending.put(transaction.getKey(), transaction);
        }
        return transaction;
    }

    /**
     * Null for a key with no waiting transaction.
     */
    public BinTransaction get(long key) {
        return pending.get(key);
    }

    void remove(long key) {
        pending.remove(key);
    }

    BinSocket socket() {
        return socket;
    }
}
