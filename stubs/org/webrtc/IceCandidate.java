/*
 * Stand-in for org.webrtc.IceCandidate (the WebRTC Android library, whose native code does not run
 * on this JVM). One ICE candidate as carried by signalling: the "candidate:" attribute line and the
 * media section it belongs to.
 */
package org.webrtc;

/**
 * The WebRTC library's class also carries a serverUrl field, which is absent here.
 */
public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }
}
