/*
 * Stand-in for org.webrtc.SdpObserver (the WebRTC Android library, whose native code does not run
 * on this JVM): results of createOffer/createAnswer and setLocal/RemoteDescription.
 */
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
