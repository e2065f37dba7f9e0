// Stands in for WebRTC's MediaConstraints (WebRTC's native library can't run here); a plain
// stand-in keeping the mandatory and optional key/value pairs.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {

    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();
    public final List<KeyValuePair> optional = new ArrayList<>();

    /** The mandatory value of the key, else its optional value, else null. */
    String get(String key) {
        for (List<KeyValuePair> pairs : new List[]{mandatory, optional}) {
            for (KeyValuePair pair : pairs) {
                if (pair.getKey().equals(key)) {
                    return pair.getValue();
                }
            }
        }
        return null;
    }
}
