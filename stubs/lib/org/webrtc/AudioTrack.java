// Stands in for WebRTC's AudioTrack (WebRTC's native library can't run here); a plain stand-in.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id, "audio");
    }
}
