/*
 * Stand-in for org.webrtc.StatsObserver (the WebRTC Android library, whose native code does not run
 * on this JVM): receives the reports of PeerConnection.getStats.
 */
package org.webrtc;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
