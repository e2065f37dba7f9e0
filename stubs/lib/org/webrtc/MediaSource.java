// Stands in for WebRTC's MediaSource (WebRTC's native library can't run here); a plain stand-in
// whose handle only numbers the source.
package org.webrtc;

public class MediaSource {
    final long nativeSource;
    private boolean disposed;

    public MediaSource(long nativeSource) {
        this.nativeSource = nativeSource;
    }

    public void dispose() {
        disposed = true;
    }

    boolean isDisposed() {
        return disposed;
    }
}
