// Stands in for WebRTC's audio utility settings (WebRTC's native library can't run here), under the
// names its callers use: a(), b() and c() choose WebRTC's own echo canceller, noise suppressor and
// gain control over the device's. A plain stand-in keeping the settings.
package org.webrtc.a;

public class b {
    static volatile boolean webRtcBasedAcousticEchoCanceler;
    static volatile boolean webRtcBasedNoiseSuppressor;
    static volatile boolean webRtcBasedAutomaticGainControl;

    public static void a(boolean enable) {
        webRtcBasedAcousticEchoCanceler = enable;
    }

    public static void b(boolean enable) {
        webRtcBasedNoiseSuppressor = enable;
    }

    public static void c(boolean enable) {
        webRtcBasedAutomaticGainControl = enable;
    }
}
