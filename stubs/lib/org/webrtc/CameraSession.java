// Stands in for WebRTC's CameraSession (WebRTC's native library can't run here); a plain stand-in.
package org.webrtc;

public interface CameraSession {

    interface CreateSessionCallback {
        void onDone(CameraSession session);

        void onFailure(String error);
    }

    interface Events {
        void onCameraOpening();

        void onCameraClosed(CameraSession session);
    }

    void stop();
}
