// Stands in for WebRTC's EGL 1.4 check (WebRTC's native library can't run here), under the name its
// callers use: k() tells whether the device's Android has EGL 1.4, which came with API 18.
package org.webrtc;

import android.os.Build;

public class m {
    public static boolean k() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }
}
