/*
 * Bridges XMPP signaling and a WebRTC peer connection for a calling and data session. Signaling
 * events from XmppRTCClient go to a registered P2PManagerCallback; SDP, ICE, ready and closed
 * events instead run on a LooperExecutor, where the shared PeerConnectionClient is built, fed and
 * closed in order. Events from the peer connection flow back the other way: local SDP and ICE
 * candidates go out through XmppRTCClient, and data-channel bytes are reassembled into
 * length-prefixed frames for the callback. sendH264DataControlled writes the same 4-byte length
 * header that onRemoteData parses. While a peer connection exists, app traffic counters are
 * sampled every few seconds on the executor.
 */
package com.mitara.handinhand.business.webrtc;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.util.Log;

import com.mitara.handinhand.DebugSettings;
import com.mitara.handinhand.business.MuteManager;
import com.mitara.handinhand.business.webrtc.xmpp.XmppRTCClient;
import com.mitara.handinhand.utils.LogUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.voiceengine.WebRtcAudioUtils;

public class P2PManager implements XmppRTCClient.SignalingEvents, PeerConnectionClient.PeerConnectionEvents {

    private static final String TAG = P2PManager.class.getSimpleName();

    /**
     * Seconds between traffic samples. It is multiplied by 1000 for the post delay and is the
     * divisor for rates, so 40 KB more in one interval logs a rate of 10.
     */
    private static final int TRAFFIC_STAT_INTERVAL = 4; // s

    /**
     * Serializes all work that touches the peer connection. It is started in the constructor,
     * before any signaling callback can post to it.
     */
    private final LooperExecutor mExecutor;
    private Context mContext;
    private PeerConnectionClient mPeerConnectionClient;
    private PeerConnectionClient.PeerConnectionParameters mPeerConnectionParameters;
    private P2PManagerCallback mCallback;
    private XmppRTCClient mXmppRTCClient;
    private int mUid;
    /**
     * Baseline TrafficStats byte counts captured when the peer connection is created. Later
     * samples subtract them to get bytes since setup.
     */
    private float mSendBytes;
    private float mRecvBytes;
    /**
     * Cumulative KB since the baseline at the previous sample, used to turn totals into
     * per-interval rates.
     */
    private float mLastSendBytes;
    private float mLastRecvBytes;
    /**
     * Payload bytes of the current frame received so far. Zero means the next message begins a new
     * frame with a 4-byte length header.
     */
    private int mH264BufferOffset = 0;
    /**
     * Zero-based index of the next complete frame, passed to the callback. It is reset when a new
     * peer connection is set up.
     */
    private int mH264Count = 0;
    /**
     * Holds the frame being reassembled, sized from its header. A new array is allocated per
     * frame, so an array already given to the callback is never overwritten.
     */
    private byte[] mH264Buffer;


    /**
     * Calls getTrafficStats, which posts this same runnable again, giving a periodic loop on
     * mExecutor.
     */
    private Runnable mTrafficRunnable = new Runnable() {
        @Override
        public void run() {
            getTrafficStats();
        }
    };

    private void log(String msg) {
        LogUtil.d(TAG, msg);
    }

    /**
     * Only the parameters object is made here. The peer connection factory and connection are
     * built later in onSignalConnectionReady, on the executor.
     */
    public P2PManager(Context context) {
        this.mContext = context;
        mExecutor = new LooperExecutor();
        mExecutor.requestStart();
        mXmppRTCClient = new XmppRTCClient(this, mContext);

        // Set before any factory is created, so the audio engine uses 16000 Hz by default.
        WebRtcAudioUtils.setDefaultSampleRateHz(16000);

        // Create connection client
        mPeerConnectionClient = PeerConnectionClient.getInstance();

        // Create connection parameters.
        mPeerConnectionParameters = new PeerConnectionClient.PeerConnectionParameters();  // 连接参数的初始化
    }

    @Override
    public void onLoginStateChange(P2PManagerCallback.LoginState state, P2PManagerCallback.LoginError error) {
        LogUtil.d(TAG, "onLoginStateChange " + state + " error:" + error);
        // mCallback stays null until setCallback, and events arriving before then are dropped.
        if (mCallback != null) {
            mCallback.onLoginStateChange(state, error);
        }
    }

    @Override
    public void onDisconnectedToRoom(int reason) {
        LogUtil.d(TAG, "onDisconnectedToRoom " + reason);
        if (mCallback != null) {
            mCallback.onDisconnectedToRoom(reason);
        }
    }

    @Override
    public void onRemoteCall(String device, int probeId, boolean masterRole) {
        LogUtil.d(TAG, "onRemoteCall " + device + ", remoteProbeId = "
                + probeId + ", isMaster = " + masterRole);
        if (mCallback != null) {
            mCallback.onRemoteCall(device, probeId, masterRole);
        }
    }

    @Override
    public void onRemoteStatus(P2PManagerCallback.RemoteStatus status, int probeId) {
        LogUtil.d(TAG, "onRemoteStatus " + status + ", probeId = " + probeId);
        if (mCallback != null) {
            mCallback.onRemoteStatus(status, probeId);
        }
    }

    @Override
    public void onRemoteAnswer(P2PManagerCallback.RemoteAnswer answer, int probeId, int remoteProbeId) {
        LogUtil.d(TAG, "onRemoteAnswer " + answer + ", probeId = "
                + probeId + ", remoteProbeId = " + remoteProbeId);
        if (mCallback != null) {
            mCallback.onRemoteAnswer(answer, probeId, remoteProbeId);
        }
    }

    // On mExecutor, behind onSignalConnectionReady's creation of the peer connection.
    @Override
    public void onRemoteDescription(final SessionDescription sdp) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                LogUtil.d(TAG, "onRemoteDescription ");
                mPeerConnectionClient.setRemoteDescription(sdp);
                // Only an incoming OFFER triggers an answer. The answer is produced asynchronously
                // and comes back through onLocalDescription, which sends it with sendAnswerSdp.
                if (sdp.type == SessionDescription.Type.OFFER) {
                    log("Creating ANSWER...");
                    mPeerConnectionClient.createAnswer();
                }
            }
        });
    }

    @Override
    public void onRemoteIceCandidate(final IceCandidate candidate) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                LogUtil.d(TAG, "onRemoteIceCandidate ");
                if (mPeerConnectionClient == null) {
                    Log.e(TAG, "Received ICE candidate for non-initilized peer connection.");
                    return;
                }
                mPeerConnectionClient.addRemoteIceCandidate(candidate);
            }
        });
    }

    @Override
    public void onRemoteDisconnected() {
        LogUtil.d(TAG, "onRemoteDisconnected ");
        // Mute listening is stopped only when signaling reports the remote side as neither
        // connected nor connecting.
        if (!isRemoteConnected() && !isRemoteConnecting()) {
            MuteManager.getInstance().stopListen(mContext);
        }
        mCallback.onDisconnectedToRemote();
    }

    @Override
    public void onSignalConnectionReady(final RTCClient.SignalingParameters para,
            final boolean isCaller) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                LogUtil.d(TAG, "onSignalConnectionReady");
                // Any status other than UNINIT means a connection already exists, so repeated
                // ready events are ignored and never build a second one.
                if (mPeerConnectionClient.getStatus() != PeerConnectionClient.STATE.UNINIT) {
                    LogUtil.d(TAG, "mPeerConnectionClient already created!");
                } else {
                    try {
                        PackageManager pm = mContext.getPackageManager();
                        // Finds the app's uid for per-uid TrafficStats. If the package is not
                        // found, traffic sampling is never started, but the rest of setup
                        // continues.
                        ApplicationInfo ai = pm.getApplicationInfo("com.mitara.handinhand", 0);
                        mUid = ai.uid;
                        mSendBytes = TrafficStats.getUidTxBytes(mUid);
                        mRecvBytes = TrafficStats.getUidRxBytes(mUid);
                        mLastRecvBytes = 0;
                        mLastSendBytes = 0;
                        // The first sample runs 4000 ms later. Because the last values were just
                        // zeroed, that first rate covers everything since the baseline.
                        mExecutor.post(mTrafficRunnable, TRAFFIC_STAT_INTERVAL*1000);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    MuteManager.getInstance().startListen(mContext);
                    // Frame reassembly is reset so a partial frame left from an earlier connection
                    // is not continued.
                    mH264Count = 0;
                    mH264BufferOffset = 0;

                    mPeerConnectionParameters.isMaster = isMaster();
                    mPeerConnectionParameters.isCaller = isCaller;

                    // Debug setting: 1 = all candidates, 2 = no host candidates, 3 = relay only
                    int p2pmode = DebugSettings.getP2PModeForDebug(mContext);
                    switch (p2pmode) {
                        case 1:
                            mPeerConnectionParameters.iceType = PeerConnection.IceTransportsType.ALL;
                            break;
                        case 2:
                            mPeerConnectionParameters.iceType = PeerConnection.IceTransportsType.NOHOST;
                            break;
                        case 3:
                            mPeerConnectionParameters.iceType = PeerConnection.IceTransportsType.RELAY;
                            break;
                        // Other values leave iceType as it was. The parameters object is reused
                        // across connections, so an earlier mode carries over.
                        default:
                            break;
                    }

                    // The factory must exist before createPeerConnection. Only the caller creates
                    // an offer; the callee waits for the remote OFFER in onRemoteDescription.
                    mPeerConnectionClient.createPeerConnectionFactory(
                            mContext, mPeerConnectionParameters, P2PManager.this);
                    mPeerConnectionClient.createPeerConnection(para);
                    if (isCaller) {
                        mPeerConnectionClient.createOffer();
                    }
                }
            }
        });
    }

    @Override
    public void onSignalConnectionOpen(boolean firstConnection) {
        LogUtil.d(TAG, "onSignalConnectionOpen " + firstConnection);
        if (mCallback != null) {
            mCallback.onConnectedToRemote(firstConnection);
        }
    }

    @Override
    public void onSignalConnectionClosed() {
        // Closing runs on the executor so it is ordered after any pending setup or description
        // tasks.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                LogUtil.d(TAG, "onSignalConnectionClosed ");
                mPeerConnectionClient.close();
                MuteManager.getInstance().stopListen(mContext.getApplicationContext());
            }
        });
    }

    /**
     * The loop ends when the client returns to UNINIT, because nothing is reposted then. For
     * example, a baseline of 1,000,000 sent bytes and a current count of 1,080,000 gives 80 KB; if
     * the previous sample was 40, the rate is 10 KB/s.
     */
    private void getTrafficStats() {
        if (mPeerConnectionClient.getStatus() == PeerConnectionClient.STATE.UNINIT) {
            return;
        }
        float nowSend = (TrafficStats.getUidTxBytes(mUid) - mSendBytes)/1000;
        float nowRecv = (TrafficStats.getUidRxBytes(mUid) - mRecvBytes)/1000;
        float nowSendRate = (nowSend - mLastSendBytes)/TRAFFIC_STAT_INTERVAL;
        float nowRecvRate = (nowRecv - mLastRecvBytes)/TRAFFIC_STAT_INTERVAL;
        // Reposted before logging and updating, so the loop keeps going as long as the status is
        // not UNINIT.
        mExecutor.post(mTrafficRunnable, TRAFFIC_STAT_INTERVAL*1000);
        LogUtil.d(TAG, "traffic:" + nowSend + "KB;" + nowRecv + "KB rate:" + nowSendRate +
                ";" + nowRecvRate);
        mLastSendBytes = nowSend;
        mLastRecvBytes = nowRecv;
    }

    @Override
    public void onIceConnected() {

    }

    @Override
    public void onIceDisconnected() {

    }

    @Override
    public void onPeerConnectionStatsReady(StatsReport[] reports) {

    }

    // Send local peer connection SDP and ICE candidates to remote party.
    @Override
    public void onLocalDescription(final SessionDescription sdp) {
        LogUtil.d(TAG, "onLocalDescription ");
        if (mXmppRTCClient != null) {
            // Any type other than OFFER is sent as an answer.
            if (sdp.type == SessionDescription.Type.OFFER) {
                mXmppRTCClient.sendOfferSdp(sdp);
            } else {
                mXmppRTCClient.sendAnswerSdp(sdp);
            }
        }
    }

    @Override
    public void onIceCandidate(final IceCandidate candidate) {
        LogUtil.d(TAG, "onIceCandidate ");
        if (mXmppRTCClient != null) {
            mXmppRTCClient.sendLocalIceCandidate(candidate);
        }
    }

    @Override
    public void onPeerConnectionClosed() {
        LogUtil.d(TAG, "onPeerConnectionClosed ");
        // Dropping the buffer means a continuation chunk that arrives later is caught by the null
        // check in onRemoteData, which resets the offset.
        mH264Buffer = null;
        mXmppRTCClient.onPeerConnectionClosed();
    }

    @Override
    public void onPeerConnectionError(String description) {
        LogUtil.d(TAG, "onPeerConnectionError ");
        // A peer-connection error is reported as DISCONNECT, then a reconnect is requested through
        // signaling, then the error is logged to the server.
        mCallback.onConnectStateChange(P2PManagerCallback.ConnectState.DISCONNECT);
        reconnect();
        mXmppRTCClient.sendClientLog("P2P error", "PeerConnectionError", P2PManagerCallback.LOG_LEVEL_INFO);
    }

    @Override
    public void onRemoteData(ByteBuffer buffer) {
        // Each frame is a big-endian int length (ByteBuffer's default order) followed by that many
        // bytes, possibly split across messages. For example, a header of 10000 arriving with 6000
        // payload bytes leaves the offset at 6000; a next message of 4000 reaches 10000, so the
        // frame is delivered, the count is incremented and the offset returns to 0.
        if (mH264BufferOffset == 0) {
            if (buffer.remaining() < 4) {
                Log.e(TAG, "Remote data too short for frame header: " + buffer.remaining());
                return;
            }
            int size = buffer.getInt();
            // A negative size is rejected before allocation; a zero size yields an empty frame,
            // delivered at once if no payload follows.
            if (size < 0) {
                Log.e(TAG, "Invalid remote frame size: " + size);
                return;
            }
            try {
                mH264Buffer = new byte[size];
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "Unable to allocate remote frame of size: " + size);
                mH264Buffer = null;
                return;
            }
        }
        // Reached when a continuation chunk arrives after the buffer was cleared, either by peer
        // close or a failed allocation. Resetting the offset makes the next message be read as a
        // header.
        if (mH264Buffer == null) {
            Log.e(TAG, "Remote data received without frame buffer.");
            mH264BufferOffset = 0;
            return;
        }
        LogUtil.d(TAG, "remote onMessage " + buffer + " count:" + mH264Count +
                " totalSize:" + mH264Buffer.length + " offset:" + mH264BufferOffset);
        // For a first chunk, the header has already been consumed, so only payload bytes remain.
        int len = buffer.remaining();
        // A chunk that would overflow the frame discards the whole partial frame rather than
        // truncating it, and the next message is read as a new header.
        if (len > mH264Buffer.length - mH264BufferOffset) {
            Log.e(TAG, "Remote data exceeds frame size: " + len + " offset:"
                    + mH264BufferOffset + " totalSize:" + mH264Buffer.length);
            mH264BufferOffset = 0;
            return;
        }
        buffer.get(mH264Buffer, mH264BufferOffset, len);
        mH264BufferOffset += len;
        if (mH264BufferOffset == mH264Buffer.length) {
            if (mCallback != null) {
                mCallback.onRemoteData(mH264Buffer, mH264Count);
            }
            ++mH264Count;
            mH264BufferOffset = 0;
        }
    }

    @Override
    public void onRemoteString(String str) {
        LogUtil.d(TAG, "onRemoteString " + str);
        if (mCallback != null) {
            mCallback.onRemoteString(str);
        }
    }

    @Override
    public void onRemoteBytes(byte[] data) {
        if (mCallback != null) {
            mCallback.onRemoteBytes(data);
        }
    }

    @Override
    public void onRemoteDataChannelOpen() {
        LogUtil.d(TAG, "onRemoteDataChannelOpen ");
        // An open data channel is what signaling is told counts as P2P connected.
        mXmppRTCClient.onP2PConnected();
    }

    @Override
    public void onConnectionStatistic(String bytesReceived, String bytesSent, String localAddress, String remoteAddress, String remoteCandidateType) {
        LogUtil.d(TAG, "onConnectionStatistic " + localAddress + "->" + remoteAddress + " " + remoteCandidateType);

        // Statistics are reported only while logged in and in the master role.
        if (mXmppRTCClient.isLogin() && mXmppRTCClient.isMaster()) {
            mXmppRTCClient.sendConnectionStatistic(bytesReceived, bytesSent, localAddress, remoteAddress, remoteCandidateType);
        }
    }

    public void login() {
        mXmppRTCClient.connectToRoom();
    }

    public void logout() {
        mXmppRTCClient.disconnectFromRoom();
    }

    public void register(String phoneNumber) {
        // Registration sends only the phone number. verifyCaptcha builds the same parameters with
        // the captcha added.
        RTCClient.RoomConnectionParameters connectionParameters =
                new RTCClient.RoomConnectionParameters("", phoneNumber, "", "");
        mXmppRTCClient.registerSMS(connectionParameters);

    }

    public void verifyCaptcha(String phoneNumber, String captcha) {
        RTCClient.RoomConnectionParameters connectionParameters =
                new RTCClient.RoomConnectionParameters("", phoneNumber, captcha, "");
        mXmppRTCClient.verifySMS(connectionParameters);
    }

    public void sendClientLog(String itemName, String content, int errorLevel) {
        mXmppRTCClient.sendClientLog(itemName, content, errorLevel);
    }

    public void setUserStatus(P2PManagerCallback.UserStatus status) {
        LogUtil.d(TAG, "setUserStatus " + status);
        mXmppRTCClient.setUserStatus(status);
    }

    @Override
    public void onSMSVerified(RTCClient.RoomConnectionParameters roomConnectionParameters) {
        LogUtil.d(TAG, "onRegisterSuccess");
        if (mCallback != null) {
            // Hands the loginPass from the verified parameters to the callback.
            mCallback.onRegisterSuccess(roomConnectionParameters.loginPass);
        }
    }

    public boolean isMaster() {
        return mXmppRTCClient.isMaster();
    }

    public void reconnect() {
        mXmppRTCClient.reconnectRemote();
    }

    public void disconnect() {
        LogUtil.d(TAG, "disconnect");
        mXmppRTCClient.notifyDisconnect();
    }

    public boolean isLogin() {
        return mXmppRTCClient.isLogin();
    }

    public boolean isConnected() {
        // This CONNECTED check gates every outgoing send below.
        return mPeerConnectionClient.getStatus() == PeerConnectionClient.STATE.CONNECTED;
    }

    public int sendRequest(String account, boolean master) {
        return mXmppRTCClient.connectRemote(account, master);
    }

    public void acceptRequest() {
        LogUtil.d(TAG, "acceptRequest ");
        mXmppRTCClient.answerRemote(true);
    }

    public void refuseRequest() {
        mXmppRTCClient.answerRemote(false);
    }

    public void cancelRequest() {
        mXmppRTCClient.connectRemoteCancel();
    }

    public void sendString(String string) {
        LogUtil.d(TAG, "sendSting " + string);
        // While not connected, strings are silently discarded.
        if (isConnected()){
            mPeerConnectionClient.sendString(string);
        }
    }

    public void sendString(byte[] bytes) {
        if (isConnected()){
            mPeerConnectionClient.sendString(bytes);
        }
    }

    public void toggleVoice(boolean enable, boolean fromLocal) {
        if (isConnected()) {
            mPeerConnectionClient.toggleAudio(enable, fromLocal);
        }
    }

    /**
     * Returns -1 when not connected, otherwise whatever the client's send returns for this
     * packetId.
     */
    public long sendH264DataControlled(byte[] data, int packetId) {
        if (!isConnected()) {
            return -1;
        }
        // The 4-byte length prefix matches what onRemoteData parses. A 1500-byte frame becomes a
        // 1504-byte buffer whose first int is 1500.
        ByteBuffer buffer = ByteBuffer.allocate(data.length + 4);
        buffer.putInt(data.length);
        buffer.put(data);
        ((Buffer) buffer).rewind();
        return mPeerConnectionClient.send(buffer, packetId);
    }

    public long flushH264Data() {
        LogUtil.d(TAG, "flushH264Data()");
        return mPeerConnectionClient.flush();
    }

    public boolean isCalling() {
        return mXmppRTCClient.isCalling();
    }

    public boolean isCaller() {
        return mXmppRTCClient.isCaller();
    }

    public boolean isRinging() {
        return mXmppRTCClient.isRinging();
    }

    public boolean canRequest() {
        return mXmppRTCClient.canRequest();
    }

    public boolean isRemoteConnecting() {
        return mXmppRTCClient.isRemoteConnecting();
    }

    public boolean isRemoteConnected() {
        return mXmppRTCClient.isRemoteConnected();
    }

    public void setCallback(P2PManagerCallback callback) {
        mCallback = callback;
    }

    public void switchServer(String serverName, String serverAddr) {
        mXmppRTCClient.switchServer(serverName, serverAddr);
    }

    /**
     * The LOG_LEVEL constants are the errorLevel values passed to sendClientLog.
     */
    public interface P2PManagerCallback {
        public static final int LOG_LEVEL_ERROR = 1;
        public static final int LOG_LEVEL_WARN = 2;
        public static final int LOG_LEVEL_INFO = 3;
        public static final int LOG_LEVEL_DEBUG = 4;

        public enum RemoteStatus {
            REMOTE_AVAILABLE, //可以拨打电话
            REMOTE_OFFLINE,
            REMOTE_BUSY,
            REMOTE_WRONG_ROLE_MASTER,
            REMOTE_WRONG_ROLE_CONTROLLED,
            REMOTE_UNKNOWN_ERROR,
            REMOTE_CALLING //另外一方正在通话
        }

        public enum RemoteAnswer {
            REMOTE_ACCEPT,
            REMOTE_OFFLINE,
            REMOTE_UNKNOWN_ERROR,
            REMOTE_DENY,
            REMOTE_CANCEL,
            REMOTE_CONNECT_TIMEOUT,
            REMOTE_DISCONNECTED_BY_OTHER,
            REMOTE_DISCONNECTED_NO_SIGNAL
        }

        public static enum UserStatus {
            ONLINE,
            AUTO_CALLING,
            LEAVE
        }

        /**
         * onPeerConnectionError is the only place that sends this state.
         */
        public static enum ConnectState {
            DISCONNECT;
        }

        public static enum LoginError {
            NONE,
            ACCOUNT_ERROR,
            NETWORK_PROBLEM
        }

        public static enum LoginState {
            LOGOUT,
            LOGINING,
            LOGIN,
        }

        void onLoginStateChange(LoginState loginstate, LoginError error);
        void onDisconnectedToRoom(int reason);
        void onRemoteCall(String device, int probeId, boolean masterRole);
        void onRemoteStatus(RemoteStatus status, int probeId);
        void onRemoteAnswer(RemoteAnswer answer, int probeId, int remoteProbeId);
        void onDisconnectedToRemote();
        void onConnectedToRemote(boolean initial);
        /**
         * count is the zero-based frame index since the current peer connection was set up.
         */
        void onRemoteData(byte[] data, int count);
        void onRemoteString(String str);
        void onRemoteBytes(byte[] data);
        void onConnectStateChange(ConnectState st);
        void onRegisterSuccess(String pass);
    }
}
