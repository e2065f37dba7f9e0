/*
 * Wraps a native audio source handle, passing it to MediaSource unchanged.
 */
package org.webrtc;

public class AudioSource extends MediaSource {
    public AudioSource(long nativeSource) {
        super(nativeSource);
    }
}
