/*
 * Stand-in for org.webrtc.SessionDescription (the WebRTC Android library, whose native code does
 * not run on this JVM): an offer or answer and its SDP text.
 */
package org.webrtc;

import java.util.Locale;

public class SessionDescription {
    public enum Type {
        OFFER,
        /**
         * The library also defines PRANSWER, so "pranswer" throws IllegalArgumentException here
         * but not there.
         */
        ANSWER;

        public static Type fromCanonicalForm(String canonical) {
            return Type.valueOf(Type.class, canonical.toUpperCase(Locale.US));
        }
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
