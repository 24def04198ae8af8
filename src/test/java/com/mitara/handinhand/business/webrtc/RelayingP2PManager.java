/*
 * Lets a test drive a real P2PManager with no signalling server, by overriding the callbacks that
 * would reach the server or the call state.
 */
package com.mitara.handinhand.business.webrtc;

import android.content.Context;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/**
 * A P2PManager whose offer or answer goes straight to the far client instead of through the XMPP
 * server. Candidates are dropped, as XmppRTCClient drops the loopback ones. No XMPP call stands
 * behind it, so the connection's opening and closing are not passed to XmppRTCClient, whose state
 * machines would only log that no call is on.
 */
public class RelayingP2PManager extends P2PManager {
    private final PeerConnectionClient mRemote;

    public RelayingP2PManager(Context context, P2PManagerCallback callback, PeerConnectionClient remote) {
        super(context);
        // The callback is set right after construction, before the connection can raise any events
        // that need it.
        setCallback(callback);
        mRemote = remote;
    }

    @Override
    public void onLocalDescription(SessionDescription sdp) {
        // Relays the description to mRemote without calling super, so nothing goes out through the
        // server.
        LoopbackPeers.relay(mRemote, sdp);
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
    }

    @Override
    public void onRemoteDataChannelOpen() {
    }

    @Override
    public void onPeerConnectionClosed() {
    }
}
