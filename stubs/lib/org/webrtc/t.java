// Stands in for WebRTC's hardware video decoder list (WebRTC's native library can't run here),
// under the names its callers use: a() adds a codec name prefix the decoder may use, b() removes
// one. A plain stand-in keeping the list.
package org.webrtc;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class t {
    static final Set<String> prefixes = new CopyOnWriteArraySet<>();

    public static void a(String codecPrefix) {
        prefixes.add(codecPrefix);
    }

    public static void b(String codecPrefix) {
        prefixes.remove(codecPrefix);
    }
}
