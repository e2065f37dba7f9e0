/*
 * A CameraCapturer that builds its enumerator from the texture flag and hands that same flag to
 * Camera1Session.create each time a camera session is requested.
 */
package org.webrtc;

import android.content.Context;

public class Camera1Capturer extends CameraCapturer {
    private final boolean a;

    /**
     * useTextures is kept in field a and is also passed to the Camera1Enumerator constructor.
     */
    public Camera1Capturer(String codecName, CameraVideoCapturer.CameraEventsHandler frameObserver,
             boolean useTextures) {
        super(codecName, frameObserver, new Camera1Enumerator(useTextures));
        this.a = useTextures;
    }

    @Override
    protected void createCameraSession(CameraSession.CreateSessionCallback callback, CameraSession.Events settings,
                     Context context, SurfaceTextureHelper surfaceTextureHelper, String codecName,
                     int height, int width, int maxFrameRate) {
        // Camera1Enumerator.getCameraIndex turns codecName into the camera index before the
        // session is created; height, width and maxFrameRate pass through in the same order.
        Camera1Session.create(callback, settings, a, context, surfaceTextureHelper,
                Camera1Enumerator.getCameraIndex(codecName), height, width, maxFrameRate);
    }

}
