/*
 * Callbacks through which the signaling layer tells the call engine about remote offers, answers
 * and ICE candidates, channel members joining or leaving, talk-type changes, and the channel
 * closing or failing.
 */
package com.aldelin.appcloud.voip.sdk.engine.signal;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public interface SignalEvents {

    void onOfferReceived(String userID, SessionDescription sdp);

    void onRemoteDescription(String userID, SessionDescription sdp);

    void onOfferRequest(String userID);

    void onUserJoined(String userId, long type, long talkType);

    void onUserLeft(String userId, long type);

    void onRemoteIceCandidate(String userID, IceCandidate candidate);

    void onRemoteIceCandidatesRemoved(String userID, IceCandidate[] candidate);

    void onChannelClose();

    void onChannelError(String error);

    void updateUserTalkType(String userId, long talkType);
}
