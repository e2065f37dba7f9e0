/*
 * Turns JSON signaling bodies received from remote peers back into WebRTC values, using the same
 * keys that SignalConstructor writes.
 */
package com.aldelin.appcloud.voip.sdk.engine.signal;

import org.json.JSONObject;
import org.webrtc.IceCandidate;

public class SignalParser {

    private static final String KEY_ID = "id";
    private static final String KEY_SDP = "sdp";
    private static final String KEY_LABEL = "label";
    private static final String KEY_CANDIDATE = "candidate";

    public static String parseSdpFromJson(String body) {
        String sdp = "";
        try {
            JSONObject sdpObj = new JSONObject(body);
            // Only the sdp field is read and the type key is ignored, because the caller picks the
            // SessionDescription type from the exchange message type; on any parse error the
            // initial empty string is returned.
            sdp = sdpObj.getString(KEY_SDP);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sdp;
    }

    public static IceCandidate parseCandidateFromJson(String body) {
        IceCandidate candidate = null;
        try {
            JSONObject candidateObj = new JSONObject(body);
            // The id, label and candidate fields are all required; if any is missing or the body
            // is not JSON, the exception is swallowed and null is returned, so callers must accept
            // a null candidate.
            candidate = new IceCandidate(candidateObj.getString(KEY_ID),
                    candidateObj.getInt(KEY_LABEL), candidateObj.getString(KEY_CANDIDATE));
            return candidate;
        } catch (Exception e) {
        }
        return candidate;
    }

}
