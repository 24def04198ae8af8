package com.mitara.handinhand.business.webrtc;

import android.content.Context;
import android.util.Log;

import com.mitara.handinhand.utils.LogUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;

/**
 * Owns the one peer connection of the app. Its work runs on its own LooperExecutor, and its events
 * go to the PeerConnectionEvents given to createPeerConnectionFactory. Two reliable, ordered
 * channels are negotiated: "h264" carries the screen frames, each one [int32 length][packet] split
 * into chunks of at most 16 KiB, and "string" carries strings (as text) and byte arrays (as
 * binary). A local audio track, off until toggleAudio turns it on, carries the voice.
 */
public class PeerConnectionClient {
    private static final String TAG = "PeerConnectionClient";
    private static final String AUDIO_TRACK_ID = "ARDAMSa0";
    private static final String MEDIA_STREAM_ID = "ARDAMS";
    private static final String H264_CHANNEL_LABEL = "h264";
    private static final int H264_CHANNEL_ID = 0;
    private static final String STRING_CHANNEL_LABEL = "string";
    private static final int STRING_CHANNEL_ID = 1;
    // The largest message every WebRTC stack accepts.
    private static final int MAX_CHUNK_SIZE = 16 * 1024;
    // Frame bytes handed to the channel at most; later frames wait whole, so flush() can drop them.
    private static final long MAX_BUFFERED_AMOUNT = 256 * 1024;

    public enum STATE {
        UNINIT,
        CONNECTING,
        CONNECTED
    }

    public static class PeerConnectionParameters {
        public boolean isMaster;
        public boolean isCaller;
        public PeerConnection.IceTransportsType iceType = PeerConnection.IceTransportsType.ALL;
    }

    /**
     * Peer connection events, called on the client's thread except the data ones, which come in
     * arrival order from the channel.
     */
    public interface PeerConnectionEvents {
        /**
         * An offer or answer is set locally and must go to the remote side.
         */
        void onLocalDescription(final SessionDescription sdp);

        /**
         * A local ICE candidate must go to the remote side.
         */
        void onIceCandidate(final IceCandidate candidate);

        void onIceConnected();

        void onIceDisconnected();

        void onPeerConnectionClosed();

        void onPeerConnectionStatsReady(final StatsReport[] reports);

        /**
         * Reported once per connection; the connection is then of no further use.
         */
        void onPeerConnectionError(final String description);

        /**
         * One chunk of the h264 channel.
         */
        void onRemoteData(ByteBuffer buffer);

        void onRemoteString(String str);

        void onRemoteBytes(byte[] data);

        /**
         * Both channels are open, so the connection can carry data.
         */
        void onRemoteDataChannelOpen();

        /**
         * The active candidate pair of a new connection.
         */
        void onConnectionStatistic(String bytesReceived, String bytesSent, String localAddress,
                String remoteAddress, String remoteCandidateType);
    }

    private final LooperExecutor mExecutor;
    private final PCObserver mPcObserver = new PCObserver();
    private final SDPObserver mLocalSdpObserver = new SDPObserver(false);
    private final SDPObserver mRemoteSdpObserver = new SDPObserver(true);
    private final Object mSendLock = new Object();
    private final LinkedList<ByteBuffer> mPendingFrames = new LinkedList<>();
    private long mPendingBytes;

    private PeerConnectionParameters mPeerConnectionParameters;
    private PeerConnectionEvents mEvents;
    private PeerConnectionFactory mFactory;
    private PeerConnection mPeerConnection;
    private MediaConstraints mSdpMediaConstraints;
    private AudioSource mAudioSource;
    private AudioTrack mLocalAudioTrack;
    private volatile DataChannel mH264Channel;
    private volatile DataChannel mStringChannel;
    private SessionDescription mLocalSdp;
    // Remote candidates that arrive before the remote description; null once it is set.
    private List<IceCandidate> mQueuedRemoteCandidates;
    private boolean mIsError;
    private volatile STATE mStatus = STATE.UNINIT;

    private static class Holder {
        private static final PeerConnectionClient sInstance = new PeerConnectionClient();
    }

    public static PeerConnectionClient getInstance() {
        return Holder.sInstance;
    }

    PeerConnectionClient() {
        mExecutor = new LooperExecutor();
        mExecutor.requestStart();
    }

    public STATE getStatus() {
        return mStatus;
    }

    public void createPeerConnectionFactory(final Context context,
            final PeerConnectionParameters peerConnectionParameters, final PeerConnectionEvents events) {
        mPeerConnectionParameters = peerConnectionParameters;
        mEvents = events;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mIsError = false;
                mLocalSdp = null;
                PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
                        .builder(context.getApplicationContext()).createInitializationOptions());
                mFactory = PeerConnectionFactory.builder().createPeerConnectionFactory();
                LogUtil.d(TAG, "Peer connection factory created. master:"
                        + mPeerConnectionParameters.isMaster + " caller:" + mPeerConnectionParameters.isCaller);
            }
        });
    }

    /**
     * Leaves UNINIT at once, so a second signalling-ready event does not build another connection.
     */
    public void createPeerConnection(final RTCClient.SignalingParameters signalingParameters) {
        mStatus = STATE.CONNECTING;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                createPeerConnectionInternal(signalingParameters.iceServers);
            }
        });
    }

    private void createPeerConnectionInternal(List<PeerConnection.IceServer> iceServers) {
        if (mFactory == null || mIsError) {
            Log.e(TAG, "Peerconnection factory is not created");
            return;
        }
        LogUtil.d(TAG, "Create peer connection, ice type " + mPeerConnectionParameters.iceType);
        mSdpMediaConstraints = new MediaConstraints();
        mSdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        mQueuedRemoteCandidates = new ArrayList<>();

        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
        rtcConfig.iceTransportsType = mPeerConnectionParameters.iceType;
        mPeerConnection = mFactory.createPeerConnection(rtcConfig, mPcObserver);
        if (mPeerConnection == null) {
            reportError("Failed to create peer connection.");
            return;
        }
        DataChannel h264Channel = createDataChannel(H264_CHANNEL_LABEL, H264_CHANNEL_ID);
        DataChannel stringChannel = createDataChannel(STRING_CHANNEL_LABEL, STRING_CHANNEL_ID);
        synchronized (mSendLock) {
            mH264Channel = h264Channel;
            mStringChannel = stringChannel;
        }

        mAudioSource = mFactory.createAudioSource(new MediaConstraints());
        mLocalAudioTrack = mFactory.createAudioTrack(AUDIO_TRACK_ID, mAudioSource);
        mLocalAudioTrack.setEnabled(false);
        mPeerConnection.addTrack(mLocalAudioTrack, Collections.singletonList(MEDIA_STREAM_ID));
        LogUtil.d(TAG, "Peer connection created.");
    }

    private DataChannel createDataChannel(String label, int id) {
        DataChannel.Init init = new DataChannel.Init();
        init.ordered = true;
        init.negotiated = true;
        init.id = id;
        DataChannel channel = mPeerConnection.createDataChannel(label, init);
        channel.registerObserver(new DCObserver(channel));
        return channel;
    }

    public void createOffer() {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mPeerConnection != null && !mIsError) {
                    LogUtil.d(TAG, "PC Create OFFER");
                    mPeerConnection.createOffer(mLocalSdpObserver, mSdpMediaConstraints);
                }
            }
        });
    }

    public void createAnswer() {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mPeerConnection != null && !mIsError) {
                    LogUtil.d(TAG, "PC create ANSWER");
                    mPeerConnection.createAnswer(mLocalSdpObserver, mSdpMediaConstraints);
                }
            }
        });
    }

    public void setRemoteDescription(final SessionDescription sdp) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mPeerConnection == null || mIsError) {
                    return;
                }
                LogUtil.d(TAG, "Set remote SDP " + sdp.type);
                mPeerConnection.setRemoteDescription(mRemoteSdpObserver, sdp);
            }
        });
    }

    public void addRemoteIceCandidate(final IceCandidate candidate) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mPeerConnection == null || mIsError) {
                    return;
                }
                if (mQueuedRemoteCandidates != null) {
                    mQueuedRemoteCandidates.add(candidate);
                } else {
                    mPeerConnection.addIceCandidate(candidate);
                }
            }
        });
    }

    private void drainCandidates() {
        if (mQueuedRemoteCandidates != null) {
            LogUtil.d(TAG, "Add " + mQueuedRemoteCandidates.size() + " remote candidates");
            for (IceCandidate candidate : mQueuedRemoteCandidates) {
                mPeerConnection.addIceCandidate(candidate);
            }
            mQueuedRemoteCandidates = null;
        }
    }

    /**
     * Releases the connection, goes back to UNINIT and then reports onPeerConnectionClosed, also
     * when there was no connection.
     */
    public void close() {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                closeInternal();
            }
        });
    }

    private void closeInternal() {
        LogUtil.d(TAG, "Closing peer connection.");
        DataChannel h264Channel;
        DataChannel stringChannel;
        synchronized (mSendLock) {
            h264Channel = mH264Channel;
            stringChannel = mStringChannel;
            mH264Channel = null;
            mStringChannel = null;
            mPendingFrames.clear();
            mPendingBytes = 0;
        }
        if (h264Channel != null) {
            h264Channel.dispose();
        }
        if (stringChannel != null) {
            stringChannel.dispose();
        }
        if (mPeerConnection != null) {
            mPeerConnection.dispose();
            mPeerConnection = null;
        }
        if (mLocalAudioTrack != null) {
            mLocalAudioTrack.dispose();
            mLocalAudioTrack = null;
        }
        if (mAudioSource != null) {
            mAudioSource.dispose();
            mAudioSource = null;
        }
        if (mFactory != null) {
            mFactory.dispose();
            mFactory = null;
        }
        mLocalSdp = null;
        mQueuedRemoteCandidates = null;
        mStatus = STATE.UNINIT;
        LogUtil.d(TAG, "Closing peer connection done.");
        if (mEvents != null) {
            mEvents.onPeerConnectionClosed();
        }
    }

    public void sendString(String string) {
        sendOnStringChannel(string.getBytes(StandardCharsets.UTF_8), false);
    }

    public void sendString(byte[] bytes) {
        sendOnStringChannel(bytes, true);
    }

    private void sendOnStringChannel(byte[] bytes, boolean binary) {
        DataChannel channel = mStringChannel;
        if (channel == null || !channel.send(new DataChannel.Buffer(ByteBuffer.wrap(bytes), binary))) {
            Log.e(TAG, "String channel can not send " + bytes.length + " bytes");
        }
    }

    /**
     * Turns the local voice on or off. fromLocal tells whether the local user asked for it.
     */
    public void toggleAudio(final boolean enable, final boolean fromLocal) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                LogUtil.d(TAG, "toggleAudio enable:" + enable + " fromLocal:" + fromLocal);
                if (mLocalAudioTrack != null) {
                    mLocalAudioTrack.setEnabled(enable);
                }
            }
        });
    }

    /**
     * Queues one frame on the h264 channel and returns the backlog it found: the bytes of earlier
     * frames not yet written out, 0 when the link keeps up. -1 when the channel is not open.
     */
    public long send(ByteBuffer buffer, int packetId) {
        synchronized (mSendLock) {
            DataChannel channel = mH264Channel;
            if (channel == null || channel.state() != DataChannel.State.OPEN) {
                return -1;
            }
            long backlog = mPendingBytes + channel.bufferedAmount();
            mPendingFrames.add(buffer);
            mPendingBytes += buffer.remaining();
            LogUtil.d(TAG, "send packet " + packetId + " size " + buffer.remaining() + " backlog " + backlog);
            pumpFrames();
            return backlog;
        }
    }

    /**
     * Drops the frames still waiting to be handed to the channel (a frame already started is
     * finished, so the stream stays whole) and returns how many bytes were dropped.
     */
    public long flush() {
        synchronized (mSendLock) {
            long dropped = mPendingBytes;
            mPendingFrames.clear();
            mPendingBytes = 0;
            LogUtil.d(TAG, "flush dropped " + dropped);
            return dropped;
        }
    }

    // Under mSendLock: hands whole frames to the channel, in chunks, while its buffer has room.
    private void pumpFrames() {
        DataChannel channel = mH264Channel;
        while (channel != null && !mPendingFrames.isEmpty()
                && channel.bufferedAmount() < MAX_BUFFERED_AMOUNT) {
            ByteBuffer frame = mPendingFrames.removeFirst();
            mPendingBytes -= frame.remaining();
            while (frame.hasRemaining()) {
                int length = Math.min(frame.remaining(), MAX_CHUNK_SIZE);
                ByteBuffer chunk = frame.duplicate();
                ((Buffer) chunk).limit(chunk.position() + length);
                ((Buffer) frame).position(frame.position() + length);
                if (!channel.send(new DataChannel.Buffer(chunk, true))) {
                    Log.e(TAG, "h264 channel closed, dropping " + mPendingBytes + " bytes");
                    mPendingFrames.clear();
                    mPendingBytes = 0;
                    return;
                }
            }
        }
    }

    private void reportError(final String errorMessage) {
        Log.e(TAG, "Peerconnection error: " + errorMessage);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (!mIsError) {
                    mIsError = true;
                    if (mEvents != null) {
                        mEvents.onPeerConnectionError(errorMessage);
                    }
                }
            }
        });
    }

    // On the executor: once both channels are open the connection is up.
    private void checkChannelsOpen() {
        DataChannel h264Channel = mH264Channel;
        DataChannel stringChannel = mStringChannel;
        if (mStatus != STATE.CONNECTING || h264Channel == null || stringChannel == null
                || h264Channel.state() != DataChannel.State.OPEN
                || stringChannel.state() != DataChannel.State.OPEN) {
            return;
        }
        mStatus = STATE.CONNECTED;
        LogUtil.d(TAG, "Data channels open");
        mEvents.onRemoteDataChannelOpen();
        mPeerConnection.getStats(new StatsObserver() {
            @Override
            public void onComplete(final StatsReport[] reports) {
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        onStats(reports);
                    }
                });
            }
        }, null);
    }

    private void onStats(StatsReport[] reports) {
        if (mPeerConnection == null) {
            return;
        }
        mEvents.onPeerConnectionStatsReady(reports);
        for (StatsReport report : reports) {
            if (!"googCandidatePair".equals(report.type)) {
                continue;
            }
            String active = null;
            String bytesReceived = null;
            String bytesSent = null;
            String localAddress = null;
            String remoteAddress = null;
            String remoteCandidateType = null;
            for (StatsReport.Value value : report.values) {
                switch (value.name) {
                    case "googActiveConnection":
                        active = value.value;
                        break;
                    case "bytesReceived":
                        bytesReceived = value.value;
                        break;
                    case "bytesSent":
                        bytesSent = value.value;
                        break;
                    case "googLocalAddress":
                        localAddress = value.value;
                        break;
                    case "googRemoteAddress":
                        remoteAddress = value.value;
                        break;
                    case "googRemoteCandidateType":
                        remoteCandidateType = value.value;
                        break;
                    default:
                        break;
                }
            }
            if ("true".equals(active)) {
                mEvents.onConnectionStatistic(bytesReceived, bytesSent, localAddress, remoteAddress,
                        remoteCandidateType);
                return;
            }
        }
    }

    private class PCObserver implements PeerConnection.Observer {
        @Override
        public void onIceCandidate(final IceCandidate candidate) {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (mPeerConnection != null) {
                        mEvents.onIceCandidate(candidate);
                    }
                }
            });
        }

        @Override
        public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    LogUtil.d(TAG, "IceConnectionState: " + newState);
                    if (mPeerConnection == null) {
                        return;
                    }
                    if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                        mEvents.onIceConnected();
                    } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                        mEvents.onIceDisconnected();
                    } else if (newState == PeerConnection.IceConnectionState.FAILED) {
                        reportError("ICE connection failed.");
                    }
                }
            });
        }
    }

    private class DCObserver implements DataChannel.Observer {
        private final DataChannel mChannel;

        DCObserver(DataChannel channel) {
            mChannel = channel;
        }

        @Override
        public void onBufferedAmountChange(long previousAmount) {
            if (mChannel == mH264Channel) {
                synchronized (mSendLock) {
                    pumpFrames();
                }
            }
        }

        @Override
        public void onStateChange() {
            LogUtil.d(TAG, "Data channel " + mChannel.label() + " state " + mChannel.state());
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    checkChannelsOpen();
                }
            });
        }

        @Override
        public void onMessage(DataChannel.Buffer buffer) {
            PeerConnectionEvents events = mEvents;
            if (events == null) {
                return;
            }
            if (mChannel == mH264Channel) {
                if (buffer.binary) {
                    events.onRemoteData(buffer.data);
                }
                return;
            }
            byte[] bytes = new byte[buffer.data.remaining()];
            buffer.data.get(bytes);
            if (buffer.binary) {
                events.onRemoteBytes(bytes);
            } else {
                events.onRemoteString(new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    private class SDPObserver implements SdpObserver {
        private final boolean mRemote;

        SDPObserver(boolean remote) {
            mRemote = remote;
        }

        @Override
        public void onCreateSuccess(final SessionDescription sdp) {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (mPeerConnection == null || mIsError) {
                        return;
                    }
                    if (mLocalSdp != null) {
                        reportError("Multiple SDP create.");
                        return;
                    }
                    mLocalSdp = sdp;
                    LogUtil.d(TAG, "Set local SDP " + sdp.type);
                    mPeerConnection.setLocalDescription(mLocalSdpObserver, sdp);
                }
            });
        }

        @Override
        public void onSetSuccess() {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (mPeerConnection == null || mIsError) {
                        return;
                    }
                    if (mRemote) {
                        LogUtil.d(TAG, "Remote SDP set succesfully");
                        drainCandidates();
                    } else {
                        LogUtil.d(TAG, "Local SDP set succesfully");
                        mEvents.onLocalDescription(mLocalSdp);
                    }
                }
            });
        }

        @Override
        public void onCreateFailure(String error) {
            reportError("createSDP error: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            reportError("setSDP error: " + error);
        }
    }
}
