// Stands in for WebRTC's VideoSource (WebRTC's native library can't run here); a plain stand-in
// tied to the capturer that feeds it.
package org.webrtc;

public class VideoSource extends MediaSource {
    final CameraVideoCapturer capturer;

    VideoSource(long nativeSource, CameraVideoCapturer capturer) {
        super(nativeSource);
        this.capturer = capturer;
    }
}
