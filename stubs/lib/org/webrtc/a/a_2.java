// Stands in for WebRTC's audio manager settings (WebRTC's native library can't run here), under the
// name its callers use: a() marks the device as one not to use OpenSL ES on. A plain stand-in
// keeping the setting.
package org.webrtc.a;

public class a_2 {
    static volatile boolean blacklistDeviceForOpenSLESUsage;

    public static void a(boolean enable) {
        blacklistDeviceForOpenSLESUsage = enable;
    }
}
