/*
 * Stand-in for org.webrtc.MediaConstraints (the WebRTC Android library, whose native code does not
 * run on this JVM). The stand-in PeerConnection reads the mandatory "OfferToReceiveAudio".
 */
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

    /**
     * The WebRTC library's class also has an optional list, absent here; getMandatory is a lookup
     * of this class only.
     */
    public final List<KeyValuePair> mandatory = new ArrayList<>();

    String getMandatory(String key) {
        for (KeyValuePair pair : mandatory) {
            if (pair.getKey().equals(key)) {
                return pair.getValue();
            }
        }
        return null;
    }
}
