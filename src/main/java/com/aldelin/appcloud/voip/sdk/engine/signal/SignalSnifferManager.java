/*
 * Runs a one-shot exchange with the sniffer server. doConnectSnifferServer parses snifferServerUrl
 * and opens a BinClient, passing this object as both its socket callback and its receive handler.
 * Once connected, onconnected sends a ConfigBroker check with the SDK version, the stored config
 * version, the OS release and the device model. Any response that arrives is matched to its
 * pending transaction by key and handed to the socket handler pool, and then the client
 * disconnects.
 */
package com.aldelin.appcloud.voip.sdk.engine.signal;

import android.os.Build;
import android.text.TextUtils;

import com.aldelin.appcloud.voip.sdk.engine.VoipEngine;
import com.aldelin.appcloud.voip.sdk.engine.binstack.binclient.BinClient;
import com.aldelin.appcloud.voip.sdk.engine.binstack.binclient.brokers.ConfigBroker;
import com.aldelin.appcloud.voip.sdk.engine.binstack.binclient.socket.BinSocketHandlerThreadPool;
import com.aldelin.appcloud.voip.sdk.engine.binstack.binclient.socket.IBinSocketCallback;
import com.aldelin.appcloud.voip.sdk.engine.binstack.binclient.socket.IBinSocketReceiveHandler;
import com.aldelin.appcloud.voip.sdk.engine.binstack.bintransaction.BinTransaction;
import com.aldelin.appcloud.voip.sdk.engine.binstack.bintransaction.binmessage.BinMessage;
import com.aldelin.appcloud.voip.sdk.engine.binstack.bintransaction.binmessage.BinMessageType;
import com.aldelin.appcloud.voip.sdk.engine.binstack.bintransaction.binmessage.BinResponse;
import com.aldelin.appcloud.voip.sdk.engine.binstack.util.FinLog;
import com.aldelin.appcloud.voip.sdk.engine.binstack.util.VoipSessionManager;
import com.aldelin.appcloud.voip.sdk.engine.context.VoipContext;

/**
 * Fetches the client configuration from the sniffer server (host:port) over a connection of its
 * own, which it closes once answered.
 */
public class SignalSnifferManager implements IBinSocketCallback, IBinSocketReceiveHandler {

    private static final String TAG = "SignalSnifferManager";

    /**
     * Static and set from outside before connecting; it is expected in the form host:port.
     */
    public static String snifferServerUrl = "";

    private final BinClient client = new BinClient();

    public void doConnectSnifferServer() {
        if (TextUtils.isEmpty(snifferServerUrl)) {
            FinLog.e(TAG, "snifferServer url can not be null!");
            return;
        }
        try {
            // A url without a colon, or with a port that is not a number, throws here and is
            // logged as malformed instead of connecting.
            String[] address = snifferServerUrl.split(":");
            client.connect(address[0], Integer.parseInt(address[1]), this, this, null);
        } catch (Exception e) {
            FinLog.e(TAG, "snifferServer url is in wrong format: " + snifferServerUrl);
        }
    }

    @Override
    public void onconnected() {
        String configVersion = VoipSessionManager.getInstance().getString(VoipContext.VOIP_CONFIG_VERSION);
        // An absent stored version reads as empty and is sent as "0".
        new ConfigBroker(client).CheckClinetParams(VoipEngine.getInstance().getSDKVersion(),
                TextUtils.isEmpty(configVersion) ? "0" : configVersion, "1", Build.VERSION.RELEASE, Build.MODEL);
    }

    @Override
    public void received(BinMessage msg) {
        if (!msg.isMessageType(BinMessageType.CinResponse)) {
            return;
        }
        BinResponse response = msg.toResponse();
        // The response key looks up the transaction that sent the request; a response with no
        // matching transaction is dropped.
        BinTransaction transaction = client.getSocket().getManager().get(response.getKey());
        if (transaction != null) {
            BinSocketHandlerThreadPool.addTask(response, transaction);
            transaction.removeKey();
        }
        // Disconnects after every response, matched or not, because this connection exists only
        // for the one config exchange.
        client.disconnect(false);
    }

    @Override
    public void connectFailed() {
        FinLog.e(TAG, "snifferServer " + snifferServerUrl + " can not be reached");
    }

    @Override
    public void disconnected() {
    }

    @Override
    public void onRecvBack(int code) {
    }

    @Override
    public void onSendBack(int code) {
    }
}
