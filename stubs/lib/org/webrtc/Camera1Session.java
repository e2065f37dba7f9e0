// Stands in for WebRTC's Camera1Session (WebRTC's native library can't run here); a plain
// stand-in that opens the device camera through android.hardware.Camera and runs its preview,
// without handing frames on.
package org.webrtc;

import android.content.Context;
import android.hardware.Camera;

@SuppressWarnings("deprecation")
public class Camera1Session implements CameraSession {

    private final Camera camera;
    private final Events events;

    private Camera1Session(Camera camera, Events events) {
        this.camera = camera;
        this.events = events;
    }

    public static void create(CreateSessionCallback callback, Events events, boolean captureToTexture,
            Context applicationContext, SurfaceTextureHelper surfaceTextureHelper, int cameraId, int width, int height,
            int framerate) {
        events.onCameraOpening();
        Camera camera = null;
        try {
            camera = Camera.open(cameraId);
            Camera.Parameters parameters = camera.getParameters();
            // The size and framerate are set exactly as given, whereas WebRTC's session first
            // picks the closest supported ones; an unsupported value makes setParameters throw,
            // and the failure goes to onFailure.
            parameters.setPreviewSize(width, height);
            parameters.setPreviewFrameRate(framerate);
            camera.setParameters(parameters);
            camera.startPreview();
        } catch (RuntimeException e) {
            if (camera != null) {
                camera.release();
            }
            callback.onFailure(String.valueOf(e.getMessage()));
            return;
        }
        callback.onDone(new Camera1Session(camera, events));
    }

    @Override
    public void stop() {
        camera.stopPreview();
        camera.release();
        events.onCameraClosed(this);
    }
}
