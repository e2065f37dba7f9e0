package org.webrtc;

/**
 * Adds no behavior; the native handle goes straight to MediaSource.
 */
public class ae extends MediaSource {
    public ae(long nativeSource) {
        super(nativeSource);
    }
}
