/*
 * The three public methods differ only in the Type value they pass to exchange. exchange sends an
 * EXCHANGE request over the shared BinClient, with the payload as the body. Both a failed send and
 * a refusal are only logged and never reported to the caller.
 */
package com.aldelin.appcloud.voip.sdk.engine.binstack.binclient.brokers;

import com.aldelin.appcloud.voip.sdk.engine.binstack.binclient.BinClient;
import com.aldelin.appcloud.voip.sdk.engine.binstack.bintransaction.BinTransaction;
import com.aldelin.appcloud.voip.sdk.engine.binstack.bintransaction.binmessage.BinHeader;
import com.aldelin.appcloud.voip.sdk.engine.binstack.bintransaction.binmessage.BinHeaderType;
import com.aldelin.appcloud.voip.sdk.engine.binstack.bintransaction.binmessage.BinRequest;
import com.aldelin.appcloud.voip.sdk.engine.binstack.bintransaction.binmessage.BinResponse;
import com.aldelin.appcloud.voip.sdk.engine.binstack.util.FinLog;

/**
 * Sends an offer, an answer or a candidate to one member of the channel; the server hands it on
 * with the sender in From.
 */
public class ExchangeBroker {

    private static final String TAG = "ExchangeBroker";

    /**
     * Values of the Type header, which tell the receiving member how to read the body.
     */
    public static final long TYPE_OFFER = 1;
    public static final long TYPE_ANSWER = 2;
    public static final long TYPE_CANDIDATE = 3;

    public void exchangOffer(String channelId, String from, String to, String sdp) {
        exchange(TYPE_OFFER, channelId, from, to, sdp);
    }

    public void exchangAnswer(String channelId, String from, String to, String sdp) {
        exchange(TYPE_ANSWER, channelId, from, to, sdp);
    }

    public void exchangCandidate(String channelId, String from, String to, String candidate) {
        exchange(TYPE_CANDIDATE, channelId, from, to, candidate);
    }

    /**
     * The headers go out in the order Type, Channel, From, To, and the payload follows as the
     * body; a null payload becomes an empty body.
     */
    private void exchange(final long type, String channelId, String from, final String to, String body) {
        BinRequest request = new BinRequest(BinRequest.EXCHANGE);
        request.addHeader(new BinHeader(BinHeaderType.Type, type));
        request.addHeader(new BinHeader(BinHeaderType.Channel, channelId));
        request.addHeader(new BinHeader(BinHeaderType.From, from));
        request.addHeader(new BinHeader(BinHeaderType.To, to));
        request.setBody(body);
        // The listener only logs a refusal; an accepted exchange needs no further action here.
        boolean sent = BinClient.getInstance().sendRequest(request, new BinTransaction.Listener() {
            @Override
            public void onResponse(BinTransaction transaction, BinResponse response) {
                if (!response.isOk()) {
                    FinLog.e(TAG, "exchange " + type + " to " + to + " refused");
                }
            }
        });
        if (!sent) {
            FinLog.e(TAG, "exchange " + type + " to " + to + " not sent");
        }
    }
}
