// Stands in for WebRTC's EGL base (WebRTC's native library can't run here), under the names its
// callers use: a() makes one, b() gives its shared context, a_2 is that context. A plain stand-in:
// the context is only a handle that the factory and the views keep.
package org.webrtc;

public class k {

    public static class a_2 {
    }

    private final a_2 context = new a_2();

    public static k a() {
        return new k();
    }

    public a_2 b() {
        return context;
    }
}
