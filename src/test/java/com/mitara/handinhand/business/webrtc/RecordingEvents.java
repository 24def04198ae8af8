/*
 * Plays the events listener of the far client in a loopback pair. Its offer or answer is relayed
 * to the other client through LoopbackPeers, and strings that arrive over the data channel are
 * collected in strings for a test to poll. Every other event, ICE candidates included, is dropped.
 */
package com.mitara.handinhand.business.webrtc;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;

/**
 * PeerConnectionEvents of a far phone: passes its descriptions to the other client and keeps what
 * arrives.
 */
public class RecordingEvents implements PeerConnectionClient.PeerConnectionEvents {
    private final PeerConnectionClient mRemote;
    /**
     * Public and copy-on-write so a test thread can read it while onRemoteString appends from the
     * client's thread.
     */
    public final List<String> strings = new CopyOnWriteArrayList<>();

    public RecordingEvents(PeerConnectionClient remote) {
        mRemote = remote;
    }

    @Override
    public void onLocalDescription(SessionDescription sdp) {
        // Relays to mRemote, the client on the other end, not to the client these events belong
        // to.
        LoopbackPeers.relay(mRemote, sdp);
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
    }

    @Override
    public void onIceConnected() {
    }

    @Override
    public void onIceDisconnected() {
    }

    @Override
    public void onPeerConnectionClosed() {
    }

    @Override
    public void onPeerConnectionStatsReady(StatsReport[] reports) {
    }

    @Override
    public void onPeerConnectionError(String description) {
    }

    @Override
    public void onRemoteData(ByteBuffer buffer) {
    }

    @Override
    public void onRemoteString(String str) {
        strings.add(str);
    }

    @Override
    public void onRemoteBytes(byte[] data) {
    }

    @Override
    public void onRemoteDataChannelOpen() {
    }

    @Override
    public void onConnectionStatistic(String bytesReceived, String bytesSent, String localAddress,
            String remoteAddress, String remoteCandidateType) {
    }
}
