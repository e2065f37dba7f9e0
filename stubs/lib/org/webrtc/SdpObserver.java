// Stands in for WebRTC's SdpObserver (WebRTC's native library can't run here); a plain stand-in.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
