/*
 * Plain data holders with public fields and no logic. SignalingParameters is filled field by field
 * after it is created. RoomConnectionParameters fixes its values in the constructor, except
 * loginPass, which stays writable.
 */
package com.mitara.handinhand.business.webrtc;

import java.util.List;

import org.webrtc.PeerConnection;

/**
 * Parameter holders shared by the signalling client and the peer connection.
 */
public class RTCClient {

    /**
     * What the signalling hands over for one peer connection: the ICE servers from the probe.
     */
    public static class SignalingParameters {
        /**
         * Stays null until a caller assigns it, because nothing here creates the list.
         */
        public List<PeerConnection.IceServer> iceServers;
    }

    /**
     * One registration request. loginPass carries the captcha to the server and the password token
     * back from it.
     */
    public static class RoomConnectionParameters {
        public final String roomUrl;
        public final String mPhoneNumber;
        /**
         * Not final, so the same object can carry the value that comes back after construction.
         */
        public String loginPass;
        public final String urlParameters;

        public RoomConnectionParameters(String roomUrl, String phoneNumber, String loginPass,
                String urlParameters) {
            this.roomUrl = roomUrl;
            this.mPhoneNumber = phoneNumber;
            this.loginPass = loginPass;
            this.urlParameters = urlParameters;
        }
    }
}
