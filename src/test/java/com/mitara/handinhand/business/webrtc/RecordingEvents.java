package com.mitara.handinhand.business.webrtc;

import java.io.ByteArrayOutputStream;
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
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();
    public final List<Integer> chunkSizes = new CopyOnWriteArrayList<>();
    public final List<String> strings = new CopyOnWriteArrayList<>();
    public final List<byte[]> bytes = new CopyOnWriteArrayList<>();
    public final List<String> statistics = new CopyOnWriteArrayList<>();

    public RecordingEvents(PeerConnectionClient remote) {
        mRemote = remote;
    }

    @Override
    public void onLocalDescription(SessionDescription sdp) {
        mRemote.setRemoteDescription(sdp);
        if (sdp.type == SessionDescription.Type.OFFER) {
            mRemote.createAnswer();
        }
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
    public synchronized void onRemoteData(ByteBuffer buffer) {
        chunkSizes.add(buffer.remaining());
        byte[] chunk = new byte[buffer.remaining()];
        buffer.get(chunk);
        data.write(chunk, 0, chunk.length);
    }

    public synchronized byte[] data() {
        return data.toByteArray();
    }

    @Override
    public void onRemoteString(String str) {
        strings.add(str);
    }

    @Override
    public void onRemoteBytes(byte[] data) {
        bytes.add(data);
    }

    @Override
    public void onRemoteDataChannelOpen() {
    }

    @Override
    public void onConnectionStatistic(String bytesReceived, String bytesSent, String localAddress,
            String remoteAddress, String remoteCandidateType) {
        statistics.add(localAddress + "->" + remoteAddress + " " + remoteCandidateType);
    }
}
