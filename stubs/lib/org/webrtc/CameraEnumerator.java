// Stands in for WebRTC's CameraEnumerator (WebRTC's native library can't run here); a plain stand-in.
package org.webrtc;

import java.util.List;

public interface CameraEnumerator {
    String[] getDeviceNames();

    boolean isFrontFacing(String deviceName);

    List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName);

    CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler);
}
