/*
 * CheckClinetParams sends a CONFIG request whose Version header holds the configuration version
 * the caller has and whose body is a JSON object describing the SDK and device. Only an accepted
 * answer that carries both a body and a Version header changes anything. The new version and
 * profile are written to VoipSessionManager first, and then applyProfile copies the known fields
 * into VoipContext.ConfigParameter. applyProfile is static, so it can also be called with a
 * profile that was stored earlier.
 */
package com.aldelin.appcloud.voip.sdk.engine.binstack.binclient.brokers;

import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.aldelin.appcloud.voip.sdk.engine.binstack.binclient.BinClient;
import com.aldelin.appcloud.voip.sdk.engine.binstack.bintransaction.BinTransaction;
import com.aldelin.appcloud.voip.sdk.engine.binstack.bintransaction.binmessage.BinHeader;
import com.aldelin.appcloud.voip.sdk.engine.binstack.bintransaction.binmessage.BinHeaderType;
import com.aldelin.appcloud.voip.sdk.engine.binstack.bintransaction.binmessage.BinRequest;
import com.aldelin.appcloud.voip.sdk.engine.binstack.bintransaction.binmessage.BinResponse;
import com.aldelin.appcloud.voip.sdk.engine.binstack.util.FinLog;
import com.aldelin.appcloud.voip.sdk.engine.binstack.util.VoipSessionManager;
import com.aldelin.appcloud.voip.sdk.engine.context.VoipContext;

/**
 * Asks the server for the client configuration newer than the version held. An answer with a body
 * carries the new profile (JSON) and its Version; it is kept in the session and applied.
 */
public class ConfigBroker {

    private static final String TAG = "ConfigBroker";

    /**
     * The connection the check is sent on; by default it is the call's shared client.
     */
    private final BinClient client;

    public ConfigBroker() {
        this(BinClient.getInstance());
    }

    /**
     * Lets the check run on a connection other than the call's signalling client.
     */
    public ConfigBroker(BinClient client) {
        this.client = client;
    }

    public void CheckClinetParams(String sdkVersion, String configVersion, String osType, String osVersion,
            String deviceModel) {
        JsonObject params = new JsonObject();
        params.addProperty("sdkVersion", sdkVersion);
        params.addProperty("configVersion", configVersion);
        params.addProperty("osType", osType);
        params.addProperty("osVersion", osVersion);
        params.addProperty("deviceModel", deviceModel);
        BinRequest request = new BinRequest(BinRequest.CONFIG);
        // The version the caller already has; it is sent both as a header and in the JSON body.
        request.addHeader(new BinHeader(BinHeaderType.Version, configVersion));
        request.setBody(params.toString());
        boolean sent = client.sendRequest(request, new BinTransaction.Listener() {
            @Override
            public void onResponse(BinTransaction transaction, BinResponse response) {
                // Any other answer, such as a refusal or one without a newer profile, leaves the
                // stored version, the stored profile and the live parameters unchanged.
                if (!response.isOk() || response.getBody() == null || !response.containsHeader(BinHeaderType.Version)) {
                    return;
                }
                String profile = response.getBody().getString();
                // The profile is stored before it is applied, so the stored copy is kept even if
                // applyProfile throws on a malformed profile.
                VoipSessionManager.getInstance().put(VoipContext.VOIP_CONFIG_VERSION,
                        response.getHeader(BinHeaderType.Version).getString());
                VoipSessionManager.getInstance().put(VoipContext.VOIP_CONFIG_PROFILE, profile);
                applyProfile(profile);
            }
        });
        // A failed send is only logged; nothing retries the check.
        if (!sent) {
            FinLog.e(TAG, "configuration check not sent");
        }
    }

    /**
     * Takes connectionMode, connectionCodecs, minRate, maxRate and isSRTP from the profile; what it
     * leaves out keeps its value.
     */
    public static void applyProfile(String profile) {
        // An empty or null profile leaves every parameter unchanged.
        if (TextUtils.isEmpty(profile)) {
            return;
        }
        // Gson throws here on text that is not a JSON object, before any parameter is touched.
        JsonObject json = JsonParser.parseString(profile).getAsJsonObject();
        if (json.has("connectionMode")) {
            VoipContext.ConfigParameter.connectionMode = json.get("connectionMode").getAsString();
        }
        if (json.has("connectionCodecs")) {
            VoipContext.ConfigParameter.connectionCodecs = json.get("connectionCodecs").getAsString();
        }
        // Fields are applied in order. A value of the wrong kind makes the getter throw, and the
        // fields already set before it keep their new values; for example, a non-numeric maxRate
        // leaves connectionMode, connectionCodecs and minRate updated and isSRTP untouched.
        if (json.has("minRate")) {
            VoipContext.ConfigParameter.minRate = json.get("minRate").getAsInt();
        }
        if (json.has("maxRate")) {
            VoipContext.ConfigParameter.maxRate = json.get("maxRate").getAsInt();
        }
        if (json.has("isSRTP")) {
            VoipContext.ConfigParameter.isSRTP = json.get("isSRTP").getAsBoolean();
        }
    }
}
