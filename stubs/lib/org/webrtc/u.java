// Stands in for WebRTC's hardware video encoder list (WebRTC's native library can't run here),
// under the names its callers use: a(prefix, minSdk, bitrateAdjustment) adds a codec name prefix
// the encoder may use, a(prefix) removes it, and a() tells whether one of the device's H.264
// encoders carries an added prefix on an Android new enough for it.
package org.webrtc;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class u {
    static final Map<String, int[]> prefixes = new ConcurrentHashMap<>();

    public static void a(String codecPrefix, int minSdk, int bitrateAdjustmentType) {
        prefixes.put(codecPrefix, new int[]{minSdk, bitrateAdjustmentType});
    }

    public static void a(String codecPrefix) {
        prefixes.remove(codecPrefix);
    }

    public static boolean a() {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (!"video/avc".equalsIgnoreCase(type)) {
                    continue;
                }
                for (Map.Entry<String, int[]> prefix : prefixes.entrySet()) {
                    if (info.getName().startsWith(prefix.getKey()) && Build.VERSION.SDK_INT >= prefix.getValue()[0]) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
