// Stands in for WebRTC's StatsObserver (WebRTC's native library can't run here); a plain stand-in.
package org.webrtc;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
