// Stands in for WebRTC's Camera1Enumerator (WebRTC's native library can't run here); a plain
// stand-in listing the device cameras of android.hardware.Camera and making the repo's
// Camera1Capturer for one of them.
package org.webrtc;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class Camera1Enumerator implements CameraEnumerator {

    private final boolean captureToTexture;

    public Camera1Enumerator(boolean captureToTexture) {
        this.captureToTexture = captureToTexture;
    }

    @Override
    public String[] getDeviceNames() {
        String[] names = new String[Camera.getNumberOfCameras()];
        for (int i = 0; i < names.length; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            names[i] = "Camera " + i + ", Facing "
                    + (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back")
                    + ", Orientation " + info.orientation;
        }
        return names;
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(getCameraIndex(deviceName), info);
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    @Override
    public List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName) {
        List<CameraEnumerationAndroid.CaptureFormat> formats = new ArrayList<>();
        // If Camera.open fails, the exception propagates from this call, whereas WebRTC's
        // enumerator logs the failure and returns an empty list.
        Camera camera = Camera.open(getCameraIndex(deviceName));
        try {
            Camera.Parameters parameters = camera.getParameters();
            int[] range = new int[]{0, 0};
            List<int[]> ranges = parameters.getSupportedPreviewFpsRange();
            if (ranges != null && !ranges.isEmpty()) {
                range = ranges.get(ranges.size() - 1);
            }
            List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
            if (sizes != null) {
                for (Camera.Size size : sizes) {
                    formats.add(new CameraEnumerationAndroid.CaptureFormat(size.width, size.height, range[0], range[1]));
                }
            }
        } finally {
            camera.release();
        }
        return formats;
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new Camera1Capturer(deviceName, eventsHandler, captureToTexture);
    }

    static int getCameraIndex(String deviceName) {
        for (String name : new Camera1Enumerator(false).getDeviceNames()) {
            if (name.equals(deviceName)) {
                return Integer.parseInt(name.substring("Camera ".length(), name.indexOf(',')));
            }
        }
        throw new IllegalArgumentException("No such camera: " + deviceName);
    }
}
