// Stands in for WebRTC's VideoTrack (WebRTC's native library can't run here); a plain stand-in
// keeping the renderers added to it (a() is the name its callers use for adding one).
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class VideoTrack extends MediaStreamTrack {
    final List<VideoRenderer> renderers = new ArrayList<>();

    VideoTrack(String id) {
        super(id, "video");
    }

    public void a(VideoRenderer renderer) {
        renderers.add(renderer);
    }
}
