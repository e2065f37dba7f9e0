// Stands in for WebRTC's Logging (WebRTC's native library can't run here); a plain stand-in that
// writes to the Android log at or above the traced level. a() and b() are the names its callers use
// for a debug and an error line.
package org.webrtc;

import android.util.Log;

import java.util.EnumSet;

public class Logging {

    public enum TraceLevel {
        TRACE_NONE, TRACE_STATEINFO, TRACE_WARNING, TRACE_ERROR, TRACE_CRITICAL, TRACE_APICALL,
        TRACE_DEFAULT, TRACE_MODULECALL, TRACE_MEMORY, TRACE_TIMER, TRACE_STREAM, TRACE_DEBUG,
        TRACE_INFO, TRACE_TERSEINFO, TRACE_ALL
    }

    private static volatile EnumSet<TraceLevel> levels = EnumSet.of(TraceLevel.TRACE_DEFAULT);

    public static void enableTracing(String path, EnumSet<TraceLevel> levels) {
        Logging.levels = EnumSet.copyOf(levels);
    }

    public static void a(String tag, String message) {
        if (!levels.contains(TraceLevel.TRACE_NONE)) {
            Log.d(tag, message);
        }
    }

    public static void b(String tag, String message) {
        if (!levels.contains(TraceLevel.TRACE_NONE)) {
            Log.e(tag, message);
        }
    }
}
