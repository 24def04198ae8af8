/*
 * Stand-in for org.webrtc.AudioTrack (the WebRTC Android library, whose native code does not run
 * on this JVM). Audio is not captured or carried here.
 */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack() {
        super("audio");
    }
}
