/*
 * Turns local WebRTC signaling data into JSON strings to send to a peer. A session description
 * becomes an object with type and sdp fields. An ICE candidate becomes an object with label, id,
 * type and candidate fields. Both methods return an empty string if building the JSON throws.
 */
package com.aldelin.appcloud.voip.sdk.engine.signal;

import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public class SignalConstructor {

    private static final String KEY_ID = "id";
    private static final String KEY_SDP = "sdp";
    private static final String KEY_TYPE = "type";
    private static final String KEY_LABEL = "label";
    private static final String KEY_CANDIDATE = "candidate";

    /**
     * sdp----JSON
     */
    public static String constructSdp(String description, SessionDescription.Type type) {
        JSONObject sdpObj = new JSONObject();
        try {
            // The enum name is lowercased, so Type.OFFER is written as "offer" and Type.ANSWER as
            // "answer".
            sdpObj.put(KEY_TYPE, type.name().toLowerCase());
            sdpObj.put(KEY_SDP, description);
            return sdpObj.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * candidate----JSON
     */
    public static String constructCandidate(IceCandidate candidate) {
        JSONObject jsonCandidate = new JSONObject();
        try {
            // These keys match the ones SignalParser reads back: label holds the m-line index, id
            // the media id and candidate the candidate line; the parser does not read the fixed
            // type field.
            jsonCandidate.put(KEY_LABEL, candidate.sdpMLineIndex);
            jsonCandidate.put(KEY_ID, candidate.sdpMid);
            jsonCandidate.put(KEY_TYPE, "candidate");
            jsonCandidate.put(KEY_CANDIDATE, candidate.sdp);
            return jsonCandidate.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

}
