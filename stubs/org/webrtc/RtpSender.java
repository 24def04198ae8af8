/*
 * Stand-in for org.webrtc.RtpSender (the WebRTC Android library, whose native code does not run on
 * this JVM): the sender PeerConnection.addTrack returns for a local track.
 */
package org.webrtc;

public class RtpSender {
    /**
     * The track is stored, but this stub has no track() getter, unlike the library's RtpSender.
     */
    private final MediaStreamTrack track;

    RtpSender(MediaStreamTrack track) {
        this.track = track;
    }
}
