/*
 * Static wrappers that pass info and warning messages to t, and trace start and stop requests with
 * their path, mask and level to u.
 */
package com.aldelin.voip.util;

import org.webrtc.t;
import org.webrtc.u;

public class WebRtcLog {


    public static void logInfo(String message) {
        t.a(message);
    }

    public static void logWarning(String message)
    {
        t.b(message);
    }

    public static void startTracing(String path, int traceMask, int level) {
        u.a(path, traceMask, level);
    }

    public static void stopTracing(String path) {
        u.a(path);
    }
}
