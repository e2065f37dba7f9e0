// Stands in for WebRTC's DataChannel (WebRTC's native library can't run here); a plain stand-in.
package org.webrtc;

public class DataChannel {
    private final String label;

    DataChannel(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }
}
