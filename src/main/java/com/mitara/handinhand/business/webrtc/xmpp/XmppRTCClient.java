/*
 * Runs the signalling side of a one-to-one WebRTC call over an XMPP connection built with Smack.
 * Three state machines share one LooperExecutor: mXMPPState tracks login, mCallState tracks the
 * call handshake and mP2PState tracks the SDP offer/answer exchange. Most public methods post
 * their work to that executor. A caller moves through connectRemote, the Probe result, the Ack,
 * then offer, answer and ICE candidates, and finally onP2PConnected. A callee is reached through
 * the incoming-probe IQ handler, rings, and goes on once answerRemote accepts. Every outcome
 * reaches the app through SignalingEvents, and connectToRoom must have created and authenticated
 * mConnection before any call method can send.
 */
package com.mitara.handinhand.business.webrtc.xmpp;

import android.content.Context;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import com.mitara.handinhand.LoginInfo;
import com.mitara.handinhand.business.webrtc.LooperExecutor;
import com.mitara.handinhand.business.webrtc.P2PManager;
import com.mitara.handinhand.business.webrtc.RTCClient;
import com.mitara.handinhand.business.webrtc.xmpp.packet.Ack;
import com.mitara.handinhand.business.webrtc.xmpp.packet.Answer;
import com.mitara.handinhand.business.webrtc.xmpp.packet.Candidate;
import com.mitara.handinhand.business.webrtc.xmpp.packet.ClientLog;
import com.mitara.handinhand.business.webrtc.xmpp.packet.ConnStat;
import com.mitara.handinhand.business.webrtc.xmpp.packet.Disconnect;
import com.mitara.handinhand.business.webrtc.xmpp.packet.Offer;
import com.mitara.handinhand.business.webrtc.xmpp.packet.Probe;
import com.mitara.handinhand.business.webrtc.xmpp.packet.ProbeCancel;
import com.mitara.handinhand.business.webrtc.xmpp.packet.Reconnect;
import com.mitara.handinhand.utils.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.android.AndroidSmackInitializer;
import org.jivesoftware.smack.debugger.SmackDebugger;
import org.jivesoftware.smack.debugger.SmackDebuggerFactory;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.iqrequest.IQRequestHandler;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.util.dns.dnsjava.DNSJavaResolver;
import org.jivesoftware.smackx.debugger.android.AndroidDebugger;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

/**
 * One instance holds one XMPP connection at a time and at most one call. notifyDisconnect,
 * onP2PConnected and the getters act directly on the calling thread; the other actions are posted
 * to mExecutor.
 */
public class XmppRTCClient {
    private static final String TAG = "XMPPRTCClient";
    /**
     * How long PROBE_RESULT_WAIT waits for the answer to our Probe before it gives up and reports
     * the remote as offline: 30 s.
     */
    private static final int PROBE_WAIT_TIMEOUT = 30 * 1000;
    private static final int XMPP_RECONNECT_DELAY = 3 * 1000; // XMPP reconnect interval, unit ms
    private static final int RECONNECT_SEND_INTERVAL = 5 * 1000; // reconnect send interval
    private static final int REMOTE_CONNECTING_TIMEOUT = 45 * 1000; // timeout for connecting to the remote
    private static final int MAX_CONNECTION_RETRY_TIME = 3; // max reconnect requests sent to the remote
    private static final int XMPP_DISCONNECT_TIMEOUT = 20 * 1000; // timeout to disconnect XMPP automatically.
    private final Context mContext;
    /**
     * Receives every outcome. A callback runs on whichever thread caused it: the executor thread
     * for posted work, a Smack listener thread for incoming stanzas, or the caller's own thread
     * for notifyDisconnect and onP2PConnected.
     */
    SignalingEvents mEvent;
    /**
     * Shared by all three state machines and by the posted public methods. The constructor starts
     * it with requestStart before anything else uses it.
     */
    LooperExecutor mExecutor = new LooperExecutor();
    /**
     * Replaced by a new XMPPTCPConnection on every connectToRoom and null before the first one.
     * Every send except sendClientLog therefore needs connectToRoom to have run.
     */
    private AbstractXMPPConnection mConnection; // Smack's xmpp connection
    private String mLogin;
    private String mPass;
    /**
     * Written by the login task and by connectionClosedOnError. XMPP_INIT.onEnter reads it,
     * classifies it with parseLoginError and clears it.
     */
    private Exception mLoginError;
    /**
     * Reset to false at the start of each login attempt. The connection-closed callbacks act only
     * when it is true, so a failure during connect or login is handled only by the login task's
     * finally block.
     */
    private boolean isLoginSuccess;

    /**
     * Binds each login state to mXMPPState through the super call. That field is read during
     * instance initialization, so it must stay declared above the state fields; moved below them,
     * it would still be null when they are built.
     */
    class XMPP_STATE extends State {
        public XMPP_STATE(String name) {
            super(mXMPPState, name);
        }
    }

    /**
     * Login machine: XMPP_INIT, then XMPP_CONNECTING, then XMPP_CONNECTED. XMPP_CLOSING marks a
     * requested disconnect, and XMPP_RECONNECTING marks a retry after losing the network during a
     * call.
     */
    private StateMachine<XMPP_STATE> mXMPPState = new StateMachine<>(mExecutor);

    public final XMPP_STATE XMPP_INIT = new XMPP_STATE("XMPP_INIT") {
        @Override
        public void onEnter(State allowedPreviousState) {
            // The error is cleared right after it is read. The next entry into XMPP_INIT, for
            // example after a user disconnect, is then reported with LoginError.NONE and not with
            // a stale failure.
            P2PManager.P2PManagerCallback.LoginError error = parseLoginError(mLoginError);
            mLoginError = null;
            // A network failure while a call is connecting, retrying or connected starts a new
            // login after XMPP_RECONNECT_DELAY instead of reporting a logout. An account error, or
            // any failure when no call is up, is reported as LOGOUT with the parsed error.
            if (error == P2PManager.P2PManagerCallback.LoginError.NETWORK_PROBLEM && mCallState.inState(REMOTE_CONNECTING, REMOTE_RETRYING, REMOTE_CONNECTED)) {
                if (mXMPPState.canSwitchStateFrom(XMPP_INIT)) {
                    mXMPPState.stateSwitch(XMPP_RECONNECTING);
                }
            } else {
                mEvent.onLoginStateChange(P2PManager.P2PManagerCallback.LoginState.LOGOUT, error);
            }
        }
    };
    public final XMPP_STATE XMPP_CONNECTING = new XMPP_STATE("XMPP_CONNECTING") {
        @Override
        public void onEnter(State allowedPreviousState) {
        }
    };
    public final XMPP_STATE XMPP_CONNECTED = new XMPP_STATE("XMPP_CONNECTED") {
        @Override
        public void onEnter(State allowedPreviousState) {
            // Example: the user status is LEAVE and no call is active, so 20 s later onTimeout
            // calls disconnectFromRoom. CALL_INIT.onEnter arms the same timer when a call ends
            // while the client is connected.
            if (mUserStatus == P2PManager.P2PManagerCallback.UserStatus.LEAVE
                    && mCallState.inState(CALL_INIT)) {
                // schedule an automatic disconnect if the user has left and no call is active
                mSM.stateSetTimeOut(XMPP_DISCONNECT_TIMEOUT);
            }
            // Only a fresh login reports LOGIN. Coming back from XMPP_RECONNECTING stays silent,
            // because XMPP_INIT.onEnter went straight to reconnecting and never reported LOGOUT.
            if (allowedPreviousState != XMPP_RECONNECTING) {
                mEvent.onLoginStateChange(P2PManager.P2PManagerCallback.LoginState.LOGIN, P2PManager.P2PManagerCallback.LoginError.NONE);
            }
        }

        @Override
        public void onTimeout() {
            // Both conditions are checked again at expiry, because the user may have come back or
            // a call may have started during the 20 s.
            if (mUserStatus == P2PManager.P2PManagerCallback.UserStatus.LEAVE
                    && mCallState.inState(CALL_INIT)) {
                disconnectFromRoom();
            }
        }
    };
    public final XMPP_STATE XMPP_CLOSING = new XMPP_STATE("XMPP_CLOSING") {
    };
    public final XMPP_STATE XMPP_RECONNECTING = new XMPP_STATE("XMPP_RECONNECTING") {
        @Override
        public void onEnter(State allowedPreviousState) {
            // Waits XMPP_RECONNECT_DELAY (3 s), after which onTimeout calls connectToRoom. That
            // call keeps this state and builds a fresh connection. A failed attempt returns to
            // XMPP_INIT, which loops back here for as long as the call is still active.
            mSM.stateSetTimeOut(XMPP_RECONNECT_DELAY);
        }

        @Override
        public void onTimeout() {
            connectToRoom();
        }
    };

    /**
     * Binds each call state to mCallState. As with XMPP_STATE, mCallState must be declared before
     * the CALL_STATE fields that read it.
     */
    class CALL_STATE extends State {
        public CALL_STATE(String name) {
            super(mCallState, name);
        }
    }

    /**
     * Caller path: CALL_INIT, PROBE_RESULT_WAIT, ACK_WAIT, REMOTE_CONNECTING, REMOTE_CONNECTED.
     * Callee path: CALL_INIT, RINGING, REMOTE_CONNECTING, REMOTE_CONNECTED. REMOTE_RETRYING covers
     * a link that is lost or does not come up in time.
     */
    private StateMachine<CALL_STATE> mCallState = new StateMachine<>(mExecutor);

    public final CALL_STATE CALL_INIT = new CALL_STATE("CALL_INIT") {
        @Override
        public void onEnter(State allowedPreviousState) {
            // The counter is reset here and in REMOTE_CONNECTING, so each new call and each fresh
            // connect window starts with the full set of Reconnect retries.
            mConnectionRetryTimes = 0;
            if (mUserStatus == P2PManager.P2PManagerCallback.UserStatus.LEAVE
                    && mXMPPState.inState(XMPP_CONNECTED)) {
                // schedule an automatic disconnect if the user has left and no call is active
                mXMPPState.stateSetTimeOut(XMPP_DISCONNECT_TIMEOUT);
            }
        }
    };
    public final CALL_STATE PROBE_RESULT_WAIT = new CALL_STATE("PROBE_RESULT_WAIT") {
        @Override
        public void onEnter(State allowedPreviousState) {
            // Starts the 30 s wait for the answer to the Probe sent by connectRemote. The probe
            // listener ends the wait when a matching result arrives.
            mSM.stateSetTimeOut(PROBE_WAIT_TIMEOUT);
        }

        @Override
        public void onTimeout() {
            // No answer in time: the call goes back to idle, a ProbeCancel tells the remote to
            // drop the probe, and REMOTE_OFFLINE is reported. Example: probe 8 is unanswered for
            // 30 s, so a ProbeCancel goes out with probe_id 8 and the app gets
            // onRemoteStatus(REMOTE_OFFLINE, 8).
            if (mCallState.canSwitchStateFrom()) {
                mCallState.stateSwitch(CALL_INIT);
                ProbeCancel probeCancel = new ProbeCancel();
                probeCancel.setTo(mTo + "@" + mServerName + "/" + mRes);
                probeCancel.setProbe_id(mProbeId);
                try {
                    mConnection.sendStanza(probeCancel);
                } catch (SmackException.NotConnectedException e) {
                    e.printStackTrace();
                }
            }
            mEvent.onRemoteStatus(P2PManager.P2PManagerCallback.RemoteStatus.REMOTE_OFFLINE, mProbeId);
        }
    };
    /**
     * The caller holds a positive probe result and waits here for the callee's Ack.
     */
    public final CALL_STATE ACK_WAIT = new CALL_STATE("ACK_WAIT") {
    };
    /**
     * The callee has reported the call through onRemoteCall and waits here for answerRemote.
     */
    public final CALL_STATE RINGING = new CALL_STATE("RINGING") {
    };
    public final CALL_STATE REMOTE_CONNECTING = new CALL_STATE("REMOTE_CONNECTING") {
        @Override
        public void onEnter(State allowedPreviousState) {
            // Each entry gives negotiation a fresh 45 s window. The Reconnect listener and
            // onPeerConnectionClosed both re-enter this state, which restarts the window.
            mConnectionRetryTimes = 0;
            mSM.stateSetTimeOut(REMOTE_CONNECTING_TIMEOUT);
        }

        @Override
        public void onTimeout() {
            // Still not connected after 45 s: any running negotiation is closed (P2P_CLOSING tells
            // the app to tear it down) and the call moves to REMOTE_RETRYING, which asks the peer
            // to restart.
            if (mP2PState.canSwitchStateExcept(P2P_INIT, P2P_CLOSING)) {
                mP2PState.stateSwitch(P2P_CLOSING);
                if (mCallState.canSwitchStateFrom(REMOTE_CONNECTING)) {
                    mCallState.stateSwitch(REMOTE_RETRYING);
                }
            }
        }
    };
    public final CALL_STATE REMOTE_RETRYING = new CALL_STATE("REMOTE_RETRYING") {
        @Override
        public void onEnter(State allowedPreviousState) {
            // One Reconnect goes out on entry and another after every RECONNECT_SEND_INTERVAL.
            // This continues until the peer's own Reconnect arrives, which the Reconnect listener
            // turns into REMOTE_CONNECTING.
            sendReconnect(false);
            mSM.stateSetTimeOut(RECONNECT_SEND_INTERVAL);
        }

        @Override
        public void onTimeout() {
            // Worked example: the counter is 0 on entry. The timeouts at 5, 10 and 15 s raise it
            // to 1, 2 and 3, and each sends another Reconnect. At 20 s it becomes 4, which is more
            // than 3, so the call is given up after four Reconnect stanzas in all.
            mConnectionRetryTimes++;
            if (mConnectionRetryTimes > MAX_CONNECTION_RETRY_TIME) {
                Log.d(TAG, "give up trying. Build up:" + mConnectionBuiltUp);
                if (mCallState.canSwitchStateFrom(REMOTE_RETRYING)) {
                    mCallState.stateSwitch(CALL_INIT);
                }
                // mConnectionBuiltUp tells a dropped call from one that never connected. A dropped
                // call gets onRemoteDisconnected plus REMOTE_DISCONNECTED_NO_SIGNAL; a call that
                // never connected gets REMOTE_CONNECT_TIMEOUT.
                if (mConnectionBuiltUp) {
                    mConnectionBuiltUp = false;
                    mEvent.onRemoteDisconnected();
                    mEvent.onRemoteAnswer(P2PManager.P2PManagerCallback.RemoteAnswer.REMOTE_DISCONNECTED_NO_SIGNAL, mProbeId, mRemoteProbeId);
                } else {
                    // The probe id goes in the slot that matches the role and the other slot is 0.
                    // A callee reports the remote's id as the second argument; a caller reports
                    // its own id as the first.
                    if (!mIsCaller) {
                        mEvent.onRemoteAnswer(P2PManager.P2PManagerCallback.RemoteAnswer.REMOTE_CONNECT_TIMEOUT, 0, mRemoteProbeId);
                    } else {
                        mEvent.onRemoteAnswer(P2PManager.P2PManagerCallback.RemoteAnswer.REMOTE_CONNECT_TIMEOUT, mProbeId, 0);
                    }
                }
            } else {
                sendReconnect(false);
                mSM.stateSetTimeOut(RECONNECT_SEND_INTERVAL);
            }
        }
    };
    /**
     * Entered only through checkP2PConnectionDone, once both the remote's acceptance and the P2P
     * link are in place.
     */
    public final CALL_STATE REMOTE_CONNECTED = new CALL_STATE("REMOTE_CONNECTED") {
    };

    /**
     * Binds each negotiation state to mP2PState, which must be declared before these fields for
     * the same reason as the other machines.
     */
    class P2P_STATE extends State {
        public P2P_STATE(String name) {
            super(mP2PState, name);
        }
    }

    /**
     * Caller: P2P_INIT, LOCAL_OFFER_WAIT, REMOTE_ANSWER_WAIT, P2P_CONNECTING, P2P_CONNECTED.
     * Callee: P2P_INIT, REMOTE_OFFER_WAIT, LOCAL_ANSWER_WAIT, P2P_CONNECTING, P2P_CONNECTED. Any
     * active state can go to P2P_CLOSING.
     */
    private StateMachine<P2P_STATE> mP2PState = new StateMachine<>(mExecutor);

    public final P2P_STATE P2P_INIT = new P2P_STATE("P2P_INIT") {
    };
    public final P2P_STATE LOCAL_OFFER_WAIT = new P2P_STATE("LOCAL_OFFER_WAIT") {
    };
    public final P2P_STATE REMOTE_ANSWER_WAIT = new P2P_STATE("REMOTE_ANSWER_WAIT") {
    };
    public final P2P_STATE REMOTE_OFFER_WAIT = new P2P_STATE("REMOTE_OFFER_WAIT") {
    };
    public final P2P_STATE LOCAL_ANSWER_WAIT = new P2P_STATE("LOCAL_ANSWER_WAIT") {
    };
    public final P2P_STATE P2P_CONNECTING = new P2P_STATE("P2P_CONNECTING") {
    };
    public final P2P_STATE P2P_CONNECTED = new P2P_STATE("P2P_CONNECTED") {
    };
    public final P2P_STATE P2P_CLOSING = new P2P_STATE("P2P_DISCONNECTING") {
        @Override
        public void onEnter(State allowedPreviousState) {
            // Entering this state asks the app to tear down its side of the link.
            // onPeerConnectionClosed is the only method that moves the machine out of P2P_CLOSING
            // again.
            mEvent.onSignalConnectionClosed();
        }
    };

    /**
     * The resource every outgoing stanza is addressed to, as in user1@signal-0/hih. connectToRoom
     * sets the same literal as our own resource, so the two must stay equal for peers to reach us.
     */
    final String mRes = "hih";
    final String mPlugin = "handinhand";
    /**
     * mServerAddr is the XMPP service name the connection logs in to. mServerName is the domain
     * used in peer addresses. switchServer changes both.
     */
    String mServerAddr = "signal-server.example";
    String mServerName = "signal-0";

    private String mTo;
    private boolean mIsCaller;
    private boolean mIsMaster;
    /**
     * mProbeId is the last id handed out by connectRemote; probe results and our ProbeCancel are
     * matched against it. mRemoteProbeId is the id of the last incoming probe and is used when we
     * are the callee.
     */
    private int mProbeId;
    private int mRemoteProbeId;
    /**
     * The per-call name from the probe exchange. Ack, Offer, Answer, Candidate, Disconnect and
     * Reconnect all carry it, and their listeners drop stanzas with a different name, which
     * filters out leftovers of earlier calls. It is also the TURN user name in
     * prepareP2PConnection.
     */
    private String mConnectionName;
    /**
     * TURN URIs split from the probe's ";"-separated turn field. Example: "turn:a;turn:b" gives
     * two entries.
     */
    private String[] mTurnServer;
    private String mCredential;
    private int mConnectionRetryTimes;
    /**
     * Set to true the first time the current call reaches REMOTE_CONNECTED with a connected link.
     * It stays true across reconnects, so later opens are reported as not first, and it is cleared
     * when the call is given up or torn down.
     */
    private boolean mConnectionBuiltUp;
    /**
     * Null until setUserStatus is called. Any value except ONLINE makes incoming probes answer
     * BUSY (for AUTO_CALLING) or LEAVE, and LEAVE also arms the idle auto-disconnect.
     */
    private P2PManager.P2PManagerCallback.UserStatus mUserStatus;
    /**
     * ClientLog stanzas that could not be sent yet. On the next successful authentication they are
     * sent in order and the list is cleared.
     */
    private List<ClientLog> mPendingLog = new ArrayList<>();
    // CA certificate trusted for the XMPP TLS connection
    private static final String SERVER_CRT =
            "-----BEGIN CERTIFICATE-----\n" +
                    "MIIDfzCCAmegAwIBAgIUXjFEKMgQTyZt5ZABZa4d5Dnb/WIwDQYJKoZIhvcNAQEL\n" +
                    "BQAwRjEcMBoGA1UECgwTSGFuZEluSGFuZCBzdGFuZC1pbjEmMCQGA1UEAwwdSGFu\n" +
                    "ZEluSGFuZCBzaWduYWwgc3RhbmQtaW4gQ0EwIBcNMjYxMjE0MjMwNjAxWhgPMjA1\n" +
                    "MTEyMDgyMzA2MDFaMEYxHDAaBgNVBAoME0hhbmRJbkhhbmQgc3RhbmQtaW4xJjAk\n" +
                    "BgNVBAMMHUhhbmRJbkhhbmQgc2lnbmFsIHN0YW5kLWluIENBMIIBIjANBgkqhkiG\n" +
                    "9w0BAQEFAAOCAQ8AMIIBCgKCAQEAuVj+LJ9wXqTOyVU5Nu0ZJzQFnRN7EdR1XxPq\n" +
                    "nyd6B+QapnSv7DVT4DK56ix6JdXABf57eLOo1H9WW6bOesGKd4brg86OAzCkswnW\n" +
                    "mce4ZZ9NwcIa89mv4nRNVThQblOs20rT+CLIz0/u9qB6lo1Kwrg005yffrJtdNdk\n" +
                    "yFqMLqA0cxZ2qQSQLlsBfZgn2Ew+ePN7sFKVUERm9SWcbit+fpckR8rX/ovFY51m\n" +
                    "EAEdfKjtbCN92W+FndqqsnrZuSEtlR/Fn3zh4riHIV+pKebMqGj01X7slcV5q0mr\n" +
                    "WEGTbaYjBS3n0Jgwzn1lVRkqMS9gRETyh/vxSsyv77Hmm5PvLwIDAQABo2MwYTAf\n" +
                    "BgNVHSMEGDAWgBQ77PWqtt0UeWLolM9B9j585v3NCjAPBgNVHRMBAf8EBTADAQH/\n" +
                    "MA4GA1UdDwEB/wQEAwIBBjAdBgNVHQ4EFgQUO+z1qrbdFHli6JTPQfY+fOb9zQow\n" +
                    "DQYJKoZIhvcNAQELBQADggEBAJFrS0lEgPXg9b9CkskXCT5bI+5Hf80ACQuWPuJI\n" +
                    "ypORHv8mT4/10R77a6yJ+WsS3KHAyEVz19bMajakFMDKJxlbIg3VjWxHgaJXAHJR\n" +
                    "T6fYfuC0EEte92jgglRKuR8xy7wQD9wZY946I2B4Sfhg7VnBTEUH7kXRpFebc/U9\n" +
                    "j65+X2HHzHIC2WbEV35k8pYs3kWJA6ti6R9azD7cc3h2zpdb97gftJMSNaK0dZLB\n" +
                    "zGUb0wOQb2Kj/AHhiTeAH7Ac4JnFcWr8KFOnoMT+FJuGTMpvVczmW/FthepUaxs2\n" +
                    "xzkTPVffwmsY6CLLLYQrbgAaWsM62ixZpecMwvNxt5ouiVM=\n" +
                    "-----END CERTIFICATE-----\n";

    /**
     * Starts mExecutor and puts all three machines in their idle states. The constructor only sets
     * up Smack's Android and DNS support; no network work happens until connectToRoom.
     */
    public XmppRTCClient(SignalingEvents events, Context context) {
        mContext = context;
        mEvent = events;
        mExecutor.requestStart();
        mXMPPState.setState(XMPP_INIT);
        mCallState.setState(CALL_INIT);
        mP2PState.setState(P2P_INIT);
        mIsMaster = false;
        mConnectionBuiltUp = false;
        AndroidSmackInitializer androidSmackInitializer = new AndroidSmackInitializer();
        androidSmackInitializer.initialize();
        new DNSJavaResolver().initialize();
        // Debug output and the AndroidDebugger are switched on only for userdebug builds. The
        // fallback string used when the property is missing never equals "userdebug".
        // SmackConfiguration.DEBUG is static, so the setting covers every connection in the
        // process.
        final String buildType = SystemProperties.get("ro.build.type", " don`t get ro.build.type");
        if (buildType.equals("userdebug")) {
            SmackConfiguration.DEBUG = true;

            SmackConfiguration.setDebuggerFactory(new SmackDebuggerFactory() {
                @Override
                public SmackDebugger create(XMPPConnection connection, Writer writer, Reader reader) throws IllegalArgumentException {
                    return new AndroidDebugger(connection, writer, reader);
                }
            });
        } else {
            SmackConfiguration.DEBUG = false;
        }
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Runs for each new connection before connect, so every stanza type already has a handler when
     * traffic starts. ProviderManager registrations are process-wide and are simply re-added each
     * time; the listeners belong only to the new mConnection. Each provider ties an element name
     * and namespace to a packet class that the matching StanzaTypeFilter selects.
     */
    private void addPacketListener() {
        // add listener for iq type probe
        ProviderManager.addIQProvider("probe", "smartisan:webrtc", new Probe.Provider());
        mConnection.addSyncStanzaListener(new StanzaListener() {
            @Override
            public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
                // Handles results for our own outgoing probe and acts only while the call is in
                // PROBE_RESULT_WAIT. Once past the guard, a branch ends with a stateSwitch;
                // switching back to PROBE_RESULT_WAIT keeps waiting when the stanza does not
                // belong to the pending probe.
                Probe probe = (Probe) packet;
                IQ.Type type = probe.getType();
                if (mCallState.canSwitchStateFrom(PROBE_RESULT_WAIT)) {
                    if (type == IQ.Type.error) {
                        mCallState.stateSwitch(CALL_INIT);
                        mEvent.onRemoteStatus(P2PManager.P2PManagerCallback.RemoteStatus.REMOTE_OFFLINE, mProbeId);
                    } else if (type == IQ.Type.result) {
                        String from = probe.getFrom();
                        if (from == null) {
                            return;
                        }
                        // Takes the bare user part of the sender, for example "user1@signal-0/hih"
                        // gives "user1". A result from anyone but the probed user, or for an older
                        // probe id, is ignored and the 30 s wait goes on.
                        String phone = from.substring(0, from.indexOf('@'));
                        if (!phone.equals(mTo)) {
                            mCallState.stateSwitch(PROBE_RESULT_WAIT);
                            return;
                        }
                        int probe_id = probe.getProbe_id();

                        if (probe_id != mProbeId) {
                            mCallState.stateSwitch(PROBE_RESULT_WAIT);
                            return;
                        }

                        boolean isContinue = probe.getContinue();
                        // continue false means the remote refused. Its state maps as LEAVE to
                        // REMOTE_OFFLINE, BUSY to REMOTE_BUSY, CALLING to REMOTE_CALLING, ASK and
                        // PROVIDE to the two wrong-role statuses, and anything else to
                        // REMOTE_UNKNOWN_ERROR. The call returns to idle.
                        if (!isContinue) {
                            mCallState.stateSwitch(CALL_INIT);
                            switch (probe.getStateEnum()) {
                                case LEAVE:
                                    mEvent.onRemoteStatus(P2PManager.P2PManagerCallback.RemoteStatus.REMOTE_OFFLINE, mProbeId);
                                    break;
                                case BUSY:
                                    mEvent.onRemoteStatus(P2PManager.P2PManagerCallback.RemoteStatus.REMOTE_BUSY, mProbeId);
                                    break;
                                case CALLING:
                                    mEvent.onRemoteStatus(P2PManager.P2PManagerCallback.RemoteStatus.REMOTE_CALLING, mProbeId);
                                    break;
                                case ASK:
                                    mEvent.onRemoteStatus(P2PManager.P2PManagerCallback.RemoteStatus.REMOTE_WRONG_ROLE_CONTROLLED, mProbeId);
                                    break;
                                case PROVIDE:
                                    mEvent.onRemoteStatus(P2PManager.P2PManagerCallback.RemoteStatus.REMOTE_WRONG_ROLE_MASTER, mProbeId);
                                    break;
                                default:
                                    mEvent.onRemoteStatus(P2PManager.P2PManagerCallback.RemoteStatus.REMOTE_UNKNOWN_ERROR, mProbeId);
                                    break;
                            }
                        } else {
                            // Accepted probe: the connection name, credential and TURN list from
                            // the result are kept for prepareP2PConnection. The caller then waits
                            // in ACK_WAIT for the callee to pick up.
                            if (mP2PState.canSwitchStateFrom(P2P_INIT)) {
                                mP2PState.stateSwitch(P2P_INIT);
                                mCallState.stateSwitch(ACK_WAIT);
                                mConnectionName = probe.getConnection();

                                mCredential = probe.getCredential();
                                String turn = probe.getTurn();
                                mTurnServer = turn.split(";");

                                mEvent.onRemoteStatus(P2PManager.P2PManagerCallback.RemoteStatus.REMOTE_AVAILABLE, mProbeId);
                            } else {
                                // A P2P machine that is not idle at this point is inconsistent, so
                                // the call drops back to idle and the mismatch is logged.
                                mCallState.stateSwitch(CALL_INIT);
                                logicError();
                            }
                        }
                    } else {
                        mCallState.stateSwitch(PROBE_RESULT_WAIT);
                    }
                }
            }
        }, new StanzaTypeFilter(Probe.class));

        // answer incoming probe requests
        mConnection.registerIQRequestHandler(new IQRequestHandler() {
            @Override
            public IQ handleIQRequest(IQ iqRequest) {
                // The reply echoes the request's stanza id, probe id and connection name and swaps
                // to and from. This lets the prober's listener match it by sender and id.
                Probe respProbe = new Probe();
                Probe probe = (Probe) iqRequest;
                respProbe.setType(IQ.Type.result);
                String from = iqRequest.getFrom();
                String remoteName = from != null ? from.substring(0, from.indexOf('@')) : "";
                int probe_id = probe.getProbe_id();
                respProbe.setTo(iqRequest.getFrom());
                respProbe.setFrom(iqRequest.getTo());
                respProbe.setStanzaId(iqRequest.getStanzaId());
                respProbe.setMaster(mIsMaster);
                respProbe.setProbe_id(probe_id);
                respProbe.setConnection(probe.getConnection());

                // Order of decisions: an active P2P link answers CALLING. An idle device whose
                // user is not ONLINE answers BUSY for AUTO_CALLING and LEAVE otherwise. An idle
                // ONLINE device rings. Anything else answers BUSY. Every refusal sets continue to
                // false.
                if (mP2PState.inState(P2P_CONNECTED)) {
                    respProbe.setStateEnum(Probe.State.CALLING);
                    respProbe.setContinue(false);
                } else {
                    if (mCallState.inState(CALL_INIT)
                            && mP2PState.inState(P2P_INIT)) {
                        if (mUserStatus != P2PManager.P2PManagerCallback.UserStatus.ONLINE) {
                            if (mUserStatus == P2PManager.P2PManagerCallback.UserStatus.AUTO_CALLING) {
                                respProbe.setStateEnum(Probe.State.BUSY);
                            } else {
                                respProbe.setStateEnum(Probe.State.LEAVE);
                            }
                            respProbe.setContinue(false);
                        } else {
                            if (mCallState.canSwitchStateFrom(CALL_INIT)) {
                                // The callee takes the opposite of the caller's master role so the
                                // two ends never both claim it. Example: the caller sends master
                                // true, so this side becomes false.
                                mIsMaster = !probe.getMaster();
                                if (mP2PState.canSwitchStateFrom(P2P_INIT)) {
                                    mP2PState.stateSwitch(P2P_INIT);
                                    mCallState.stateSwitch(RINGING);
                                    mIsCaller = false;
                                    mTo = remoteName;
                                    mRemoteProbeId = probe_id;
                                    mConnectionName = probe.getConnection();

                                    mCredential = probe.getCredential();
                                    String turn = probe.getTurn();
                                    mTurnServer = turn.split(";");
                                    // Accepting echoes the credential and TURN list back and
                                    // reports the caller with onRemoteCall. The call then waits in
                                    // RINGING for answerRemote.
                                    respProbe.setContinue(true);
                                    respProbe.setCredential(mCredential);
                                    respProbe.setTurn(turn);
                                    mEvent.onRemoteCall(mTo, mRemoteProbeId, mIsMaster);
                                } else {
                                    mCallState.stateSwitch(CALL_INIT);
                                    respProbe.setStateEnum(Probe.State.BUSY);
                                    respProbe.setContinue(false);
                                }
                            } else {
                                respProbe.setStateEnum(Probe.State.BUSY);
                                respProbe.setContinue(false);
                            }
                        }
                    } else {
                        respProbe.setStateEnum(Probe.State.BUSY);
                        respProbe.setContinue(false);
                    }
                }
                return respProbe;
            }

            @Override
            public Mode getMode() {
                // async lets Smack run this handler without queuing it behind other IQ request
                // handlers.
                return Mode.async;
            }

            @Override
            public IQ.Type getType() {
                // Only get requests reach this handler; probe results go to the StanzaListener
                // registered above.
                return IQ.Type.get;
            }

            @Override
            public String getElement() {
                return "probe";
            }

            @Override
            public String getNamespace() {
                return "smartisan:webrtc";
            }
        });

        // add listener for iq type ack
        ProviderManager.addIQProvider("ack", "smartisan:webrtc", new Ack.Provider());
        mConnection.addSyncStanzaListener(new StanzaListener() {
            @Override
            public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
                Ack ack = (Ack) packet;
                // Only a result carrying the current connection name counts, and it acts only
                // while the caller waits in ACK_WAIT.
                if (ack.getType() == IQ.Type.result && ack.getConnection().equals(mConnectionName)) {
                    if (mCallState.canSwitchStateFrom(ACK_WAIT)) {

                        if (ack.getAccept() == true) {
                            // Accept: the call enters REMOTE_CONNECTING and its 45 s window.
                            // checkP2PConnectionDone finds the link not yet up and keeps that
                            // state. The caller then starts negotiation with
                            // prepareP2PConnection(true), because it creates the offer.
                            mCallState.stateSwitch(REMOTE_CONNECTING);
                            checkP2PConnectionDone();
                            if (mP2PState.canSwitchStateFrom(P2P_INIT)) {
                                mP2PState.stateSwitch(LOCAL_OFFER_WAIT);
                                prepareP2PConnection(true);
                            } else {
                                logicError();
                            }
                            mEvent.onRemoteAnswer(P2PManager.P2PManagerCallback.RemoteAnswer.REMOTE_ACCEPT, mProbeId, 0);
                        } else {
                            // Deny: the call goes back to idle, any negotiation already started is
                            // closed, and REMOTE_DENY is reported with our probe id.
                            mCallState.stateSwitch(CALL_INIT);
                            if (!mP2PState.inState(P2P_INIT)) {
                                if (mP2PState.canSwitchStateFrom(LOCAL_OFFER_WAIT, REMOTE_ANSWER_WAIT, P2P_CONNECTING, P2P_CONNECTED)) {
                                    mP2PState.stateSwitch(P2P_CLOSING);
                                }
                            }
                            mEvent.onRemoteAnswer(P2PManager.P2PManagerCallback.RemoteAnswer.REMOTE_DENY, mProbeId, 0);
                        }
                    }
                }
            }
        }, new StanzaTypeFilter(Ack.class));

        // add listener for iq type probe-cancel
        ProviderManager.addIQProvider("probe-cancel", "smartisan:webrtc", new ProbeCancel.Provider());
        mConnection.addSyncStanzaListener(new StanzaListener() {
            @Override
            public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
                // The remote has withdrawn a probe or a call. Only a result from the current peer
                // is acted on.
                ProbeCancel probeCancel = (ProbeCancel) packet;
                if (probeCancel.getType() == IQ.Type.result) {
                    String from = probeCancel.getFrom();
                    String phone = from.substring(0, from.indexOf('@'));
                    if (!phone.equals(mTo)) {
                        return;
                    }
                    // The previous state is read before the switch to CALL_INIT. If it is
                    // ACK_WAIT, the cancel is reported with our own probe id; anything else
                    // reports it with the remote's id.
                    CALL_STATE previousState = mCallState.previousState();
                    if (mCallState.canSwitchStateFrom(RINGING, REMOTE_CONNECTING, REMOTE_CONNECTED)) {
                        mCallState.stateSwitch(CALL_INIT);
                        if (!mP2PState.inState(P2P_INIT)) {
                            if (mP2PState.canSwitchStateFrom(REMOTE_OFFER_WAIT, REMOTE_ANSWER_WAIT, LOCAL_OFFER_WAIT, LOCAL_ANSWER_WAIT, P2P_CONNECTING, P2P_CONNECTED)) {
                                mP2PState.stateSwitch(P2P_CLOSING);
                            }
                        }
                        if (previousState == ACK_WAIT) {
                            mEvent.onRemoteAnswer(P2PManager.P2PManagerCallback.RemoteAnswer.REMOTE_CANCEL, mProbeId, 0);
                        } else {
                            mEvent.onRemoteAnswer(P2PManager.P2PManagerCallback.RemoteAnswer.REMOTE_CANCEL, 0, mRemoteProbeId);
                        }
                    }
                }
            }
        }, new StanzaTypeFilter(ProbeCancel.class));

        // add listener for iq type offer
        ProviderManager.addIQProvider("offer", "smartisan:webrtc", new Offer.Provider());
        mConnection.addSyncStanzaListener(new StanzaListener() {
            @Override
            public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
                Offer offer = (Offer) packet;
                // Only a callee waiting in REMOTE_OFFER_WAIT takes the SDP. It moves to
                // LOCAL_ANSWER_WAIT so that sendAnswerSdp will accept the app's answer.
                if (offer.getType() == IQ.Type.result && offer.getConnection().equals(mConnectionName)) {
                    if (mP2PState.canSwitchStateFrom(REMOTE_OFFER_WAIT)) {
                        mP2PState.stateSwitch(LOCAL_ANSWER_WAIT);
                        final SessionDescription sdp = new SessionDescription(
                                SessionDescription.Type.fromCanonicalForm("offer"),
                                offer.getSdp());
                        mEvent.onRemoteDescription(sdp);
                    }
                }
            }
        }, new StanzaTypeFilter(Offer.class));

        // add listener for iq type answer
        ProviderManager.addIQProvider("answer", "smartisan:webrtc", new Answer.Provider());
        mConnection.addSyncStanzaListener(new StanzaListener() {
            @Override
            public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
                Answer answer = (Answer) packet;
                // The caller has already sent its offer and waits in REMOTE_ANSWER_WAIT. The
                // answer moves it to P2P_CONNECTING, and onP2PConnected completes the link later.
                if (answer.getType() == IQ.Type.result && answer.getConnection().equals(mConnectionName)) {
                    if (mP2PState.canSwitchStateFrom(REMOTE_ANSWER_WAIT)) {
                        mP2PState.stateSwitch(P2P_CONNECTING);
                        final SessionDescription sdp = new SessionDescription(
                                SessionDescription.Type.fromCanonicalForm("answer"),
                                answer.getSdp());
                        mEvent.onRemoteDescription(sdp);
                    }
                }
            }
        }, new StanzaTypeFilter(Answer.class));

        // add listener for iq type candidate
        ProviderManager.addIQProvider("candidate", "smartisan:webrtc", new Candidate.Provider());
        mConnection.addSyncStanzaListener(new StanzaListener() {
            @Override
            public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
                // Candidates are dropped when no negotiation is running, when it is closing, or
                // when they carry another connection name. The rest go to the app unchanged as
                // mid, line index and sdp.
                if (mP2PState.inState(P2P_INIT, P2P_CLOSING)) {
                    return;
                }
                Candidate candidate = (Candidate) packet;
                if (candidate.getType() == IQ.Type.result && candidate.getConnection().equals(mConnectionName)) {
                    final IceCandidate remoteIceCandidate = new IceCandidate(candidate.getId(),
                            candidate.getLine(), candidate.getSdp());
                    mEvent.onRemoteIceCandidate(remoteIceCandidate);
                }
            }
        }, new StanzaTypeFilter(Candidate.class));

        // add listener for iq type disconnect
        ProviderManager.addIQProvider("disconnect", "smartisan:webrtc", new Disconnect.Provider());
        mConnection.addSyncStanzaListener(new StanzaListener() {
            @Override
            public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
                Disconnect disconnect = (Disconnect) packet;
                // The peer hung up. A ringing or connecting call returns to idle, the P2P link is
                // closed unless it is already idle or closing, and a link that had been built up
                // is reported once through onRemoteDisconnected.
                if (disconnect.getType() == IQ.Type.result && disconnect.getConnection().equals(mConnectionName)) {
                    if (mCallState.canSwitchStateFrom(RINGING, REMOTE_CONNECTING, REMOTE_CONNECTED)) {
                        mCallState.stateSwitch(CALL_INIT);
                        // Checked after the switch to CALL_INIT: a RINGING result is reported as
                        // REMOTE_OFFLINE, anything else as REMOTE_DISCONNECTED_BY_OTHER, both with
                        // the remote's probe id.
                        if (mCallState.previousState() == RINGING) {
                            mEvent.onRemoteAnswer(P2PManager.P2PManagerCallback.RemoteAnswer.REMOTE_OFFLINE, 0, mRemoteProbeId);
                        } else {
                            mEvent.onRemoteAnswer(P2PManager.P2PManagerCallback.RemoteAnswer.REMOTE_DISCONNECTED_BY_OTHER, 0, mRemoteProbeId);
                        }
                    }
                    if (mP2PState.canSwitchStateExcept(P2P_INIT, P2P_CLOSING)) {
                        mP2PState.stateSwitch(P2P_CLOSING);
                    }
                    if (mConnectionBuiltUp) {
                        mConnectionBuiltUp = false;
                        mEvent.onRemoteDisconnected();
                    }
                }
            }
        }, new StanzaTypeFilter(Disconnect.class));

        // add listener for iq type reconnect
        ProviderManager.addIQProvider("reconnect", "smartisan:webrtc", new Reconnect.Provider());
        mConnection.addSyncStanzaListener(new StanzaListener() {
            @Override
            public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
                Reconnect reconnect = (Reconnect) packet;
                if (reconnect.getType() == IQ.Type.result && reconnect.getConnection().equals(mConnectionName)) {
                    // Ignored while already in REMOTE_CONNECTING, so the peer's repeated
                    // Reconnects every 5 s do not restart the 45 s window each time.
                    if (!mCallState.inState(REMOTE_CONNECTING)) {
                        if (mCallState.canSwitchStateFrom(REMOTE_RETRYING, REMOTE_CONNECTED)) {
                            mCallState.stateSwitch(REMOTE_CONNECTING);
                            // A connected link is closed first; onPeerConnectionClosed then finds
                            // REMOTE_CONNECTING and restarts negotiation. An idle link restarts at
                            // once: the caller waits for its local offer and the callee for the
                            // remote's.
                            if (mP2PState.canSwitchStateFrom(P2P_INIT, P2P_CONNECTED)) {
                                if (mP2PState.inState(P2P_CONNECTED)) {
                                    mP2PState.stateSwitch(P2P_CLOSING);
                                } else {
                                    if (mIsCaller) {
                                        mP2PState.stateSwitch(LOCAL_OFFER_WAIT);
                                        prepareP2PConnection(true);
                                    } else {
                                        mP2PState.stateSwitch(REMOTE_OFFER_WAIT);
                                        prepareP2PConnection(false);
                                    }
                                }
                            }
                            // Answers with an ack-flagged Reconnect. A peer in REMOTE_RETRYING
                            // also moves to REMOTE_CONNECTING on it, so both ends negotiate again.
                            sendReconnect(true);
                        }
                    }
                }
            }
        }, new StanzaTypeFilter(Reconnect.class));
    }

    /**
     * Prints a stack trace for an unexpected state combination; it neither throws nor changes any
     * state.
     */
    private void logicError() {
        new Exception("Error wrong state!!!").printStackTrace();
    }

    /**
     * Builds one IceServer per TURN URI, with mConnectionName as the user name and mCredential as
     * the password, and passes them to the app. isLocalOffer true means this side creates the
     * offer; false means it waits for one. Example: two URIs give two IceServer entries sharing
     * one user and credential.
     */
    private void prepareP2PConnection(boolean isLocalOffer) {
        RTCClient.SignalingParameters signalingParameters = new RTCClient.SignalingParameters();

        signalingParameters.iceServers = new LinkedList<PeerConnection.IceServer>();

        for (String server : mTurnServer) {
            PeerConnection.IceServer iceServer = new PeerConnection.IceServer(server, mConnectionName, mCredential);
            signalingParameters.iceServers.add(iceServer);
        }
        mEvent.onSignalConnectionReady(signalingParameters, isLocalOffer);
    }

    /**
     * The call becomes REMOTE_CONNECTED only when the remote has accepted (REMOTE_CONNECTING) and
     * the link is P2P_CONNECTED. Whichever happens last triggers it, which is why this runs after
     * the Ack or answerRemote and again from onP2PConnected. Otherwise the guarded transition is
     * closed by switching back to REMOTE_CONNECTING.
     */
    private void checkP2PConnectionDone() {
        if (mCallState.canSwitchStateFrom(REMOTE_CONNECTING)) {
            if (mP2PState.inState(P2P_CONNECTED)) {
                mCallState.stateSwitch(REMOTE_CONNECTED);
                // firstConnection is true only for the first open of this call. After a reconnect
                // mConnectionBuiltUp is still true, so the app gets false.
                mEvent.onSignalConnectionOpen(!mConnectionBuiltUp);
                mConnectionBuiltUp = true;
            } else {
                mCallState.stateSwitch(REMOTE_CONNECTING);
            }
        }
    }

    /**
     * Parses the embedded PEM with an X.509 CertificateFactory and stores it under alias "ca" in
     * an empty in-memory KeyStore (load with nulls creates it empty). The default
     * TrustManagerFactory is then built from that store, so server chains are checked against that
     * one CA and not the system store. No key managers are given, so no client certificate is
     * offered.
     */
    static SSLContext createSSLContext() throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        // Generate trust manager factory
        InputStream certificateStream = new ByteArrayInputStream(SERVER_CRT.getBytes(StandardCharsets.UTF_8));
        final CertificateFactory cf = CertificateFactory.getInstance("X.509");
        Certificate certificate;
        try {
            final Certificate ca = cf.generateCertificate(certificateStream);
            Log.d("createSSLContext", "ca=" + ((X509Certificate) ca).getSubjectDN());
            certificate = ca;
        } finally {
            // The stream is closed whether or not parsing succeeds.
            certificateStream.close();
        }
        KeyStore localTrustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        localTrustStore.load(null, null);

        localTrustStore.setCertificateEntry("ca", certificate);

        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(localTrustStore);

        // The first manager from the factory is wrapped; getAcceptedIssuers and checkClientTrusted
        // pass straight through to it.
        final X509TrustManager origTrustmanager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
        TrustManager[] wrappedTrustManagers = new TrustManager[]{
                new X509TrustManager() {
                    public X509Certificate[] getAcceptedIssuers() {
                        return origTrustmanager.getAcceptedIssuers();
                    }

                    public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                        origTrustmanager.checkClientTrusted(certs, authType);
                    }

                    public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                        try {
                            origTrustmanager.checkServerTrusted(certs, authType);
                        } catch (CertificateException ce) {
                            // only validity-date failures are tolerated
                            String message = ce.getCause() != null ? ce.getCause().getMessage() : null;
                            if (message != null &&
                                    (message.startsWith("Could not validate certificate: Certificate not valid until") ||
                                            message.startsWith("Could not validate certificate: Certificate expired at ") ||
                                            message.startsWith("timestamp check failed"))) {
                                Log.d(TAG, "ignore date verify: " + ce.getCause().getMessage());
                            } else {
                                throw ce;
                            }
                        }
                    }
                }
        };

        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, wrappedTrustManagers, new SecureRandom());

        return sslContext;
    }

    /**
     * Reads the credentials from LoginInfo at call time. Connect and login run on mExecutor.
     * Success reaches XMPP_CONNECTED through the authenticated callback; failure returns to
     * XMPP_INIT, which reports LOGOUT or schedules another attempt.
     */
    public void connectToRoom() {
        // connect to XMPP server
        String login = LoginInfo.getInstance().getPhone();
        String pass = LoginInfo.getInstance().getCaptcha();
        // Coming from XMPP_RECONNECTING, the state is left as it is. Otherwise only an idle client
        // starts connecting, so a second call while connecting or connected returns at once.
        if (!mXMPPState.inState(XMPP_RECONNECTING)) {
            if (mXMPPState.canSwitchStateFrom(XMPP_INIT)) {
                mXMPPState.stateSwitch(XMPP_CONNECTING);
            } else {
                return;
            }
        }

        mLogin = login;
        mPass = pass;

        if (TextUtils.isEmpty(mLogin) || TextUtils.isEmpty(mPass)) {
            LogUtil.e(TAG, "connectToRoom error!!! mLogin = [" + mLogin + "], mPass empty = [" + TextUtils.isEmpty(mPass) + "]");
            // A missing phone or captcha returns to XMPP_INIT. No login error is recorded, so the
            // app gets LOGOUT with LoginError.NONE.
            mXMPPState.stateSwitch(XMPP_INIT);
            return;
        }

        XMPPTCPConnectionConfiguration.Builder conf = XMPPTCPConnectionConfiguration.builder();
        conf.setUsernameAndPassword(mLogin, mPass);
        // Must equal mRes, because peers address us as user@server/hih.
        conf.setResource("hih");
        conf.setServiceName(mServerAddr);
        // Required mode makes the connection fail if the server does not offer TLS, and no
        // plaintext stream is used.
        conf.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        try {
            final X509HostnameVerifier verifier = SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER;
            SSLContext sslContext = createSSLContext();
            conf.setCustomSSLContext(sslContext);
            conf.setHostnameVerifier(verifier);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (KeyManagementException e) {
            throw new IllegalStateException(e);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // These SASL settings are static: PLAIN is allowed and DIGEST-MD5 is excluded for every
        // Smack connection in the process.
        SASLAuthentication.unBlacklistSASLMechanism("PLAIN");
        SASLAuthentication.blacklistSASLMechanism("DIGEST-MD5");

        // Each call replaces mConnection, and the listeners added below belong to this new
        // connection only.
        mConnection = new XMPPTCPConnection(conf.build());
        mConnection.addConnectionListener(new ConnectionListener() {
            public void connected(final XMPPConnection connection) {
                Log.d("XMPP", "connected");
            }

            public void authenticated(XMPPConnection connection, boolean resumed) {
                Log.d("XMPP", "authenticated " + resumed);
                // Accepted only from XMPP_CONNECTING or XMPP_RECONNECTING. Queued logs are then
                // sent in their original order and the queue is cleared.
                if (mXMPPState.canSwitchStateFrom(XMPP_CONNECTING, XMPP_RECONNECTING)) {
                    mXMPPState.stateSwitch(XMPP_CONNECTED);
                    try {
                        if (mPendingLog.size() > 0) {
                            for (ClientLog log : mPendingLog) {
                                mConnection.sendStanza(log);
                            }
                        }
                    } catch (SmackException.NotConnectedException e) {
                        e.printStackTrace();
                    }
                    mPendingLog.clear();
                }
            }

            public void connectionClosed() {
                Log.d("XMPP", "connectionClosed");
                // Closes that arrive before a successful login are ignored here, because the login
                // task reports them. A requested close from XMPP_CLOSING, or one from any other
                // state, returns to XMPP_INIT with no error, which reports LOGOUT with NONE.
                if (isLoginSuccess) {
                    if (mXMPPState.canSwitchStateFrom(XMPP_CLOSING)) {
                        mXMPPState.stateSwitch(XMPP_INIT);
                    } else if (mXMPPState.canSwitchStateFrom()) {
                        mXMPPState.stateSwitch(XMPP_INIT);
                    }
                }
            }

            public void connectionClosedOnError(Exception e) {
                Log.d("XMPP", "connectionClosedOnError");
                e.printStackTrace();
                if (isLoginSuccess) {
                    if (mXMPPState.canSwitchStateFrom()) {
                        // The exception is stored first so XMPP_INIT.onEnter can classify it.
                        // Example: a socket reset during a call gives NETWORK_PROBLEM, which leads
                        // to XMPP_RECONNECTING and a new attempt after 3 s.
                        mLoginError = e;
                        mXMPPState.stateSwitch(XMPP_INIT);
                    }
                }
            }

            public void reconnectionSuccessful() {
                Log.d("XMPP", "reconnectionSuccessful");
            }

            public void reconnectingIn(int seconds) {
                Log.d("XMPP", "reconnectingIn");
            }

            public void reconnectionFailed(Exception e) {
                Log.d("XMPP", "reconnectionFailed");
            }
        });
        // Listeners are registered before connect so no stanza can arrive without a handler.
        addPacketListener();
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Every attempt starts as failed; only getting past login() marks success, and the
                // finally block then clears the error or reports it.
                isLoginSuccess = false;
                try {
                    mConnection.connect();
                    mConnection.login();
                    isLoginSuccess = true;
                } catch (SmackException e) {
                    mLoginError = e;
                } catch (IOException e) {
                    mLoginError = e;
                } catch (XMPPException e) {
                    mLoginError = e;
                } finally {
                    if (isLoginSuccess) {
                        mLoginError = null;
                    } else {
                        // On failure the half-open connection is dropped and the machine returns
                        // to XMPP_INIT, which reads mLoginError. Example: a SASLErrorException
                        // gives ACCOUNT_ERROR and LOGOUT; an IOException during a call gives
                        // NETWORK_PROBLEM and another attempt.
                        mLoginError.printStackTrace();
                        mConnection.disconnect();
                        if (mXMPPState.canSwitchStateFrom(XMPP_CONNECTING, XMPP_RECONNECTING)) {
                            mXMPPState.stateSwitch(XMPP_INIT);
                        }
                    }
                }
            }
        });
    }

    public boolean isLogin() {
        // True in XMPP_CONNECTED, XMPP_CLOSING and XMPP_RECONNECTING. Reconnecting counts as
        // logged in because the app was never told of a logout.
        return !mXMPPState.inState(XMPP_INIT, XMPP_CONNECTING);
    }

    public boolean isCalling() {
        // Covers only outgoing setup before pickup: waiting for the probe result or for the Ack.
        return mCallState.inState(PROBE_RESULT_WAIT, ACK_WAIT);
    }

    public boolean isCaller() {
        return mIsCaller;
    }

    public boolean isRinging() {
        return mCallState.inState(RINGING);
    }

    public boolean isRemoteConnecting() {
        return mCallState.inState(REMOTE_CONNECTING, REMOTE_RETRYING);
    }

    public boolean isRemoteConnected() {
        // Tells whether the current call's link was ever built, not the live P2P state. It stays
        // true while a connected call is reconnecting.
        return mConnectionBuiltUp;
    }

    public boolean canRequest() {
        // A new request fits only when logged in with both the call and P2P machines idle.
        // connectRemote itself checks only the call machine.
        return mXMPPState.inState(XMPP_CONNECTED)
                && mCallState.inState(CALL_INIT)
                && mP2PState.inState(P2P_INIT);
    }

    /**
     * Nothing reconnects here. The new service name applies at the next connectToRoom, while
     * addresses built from mServerName change at once.
     */
    public void switchServer(String server, String address) {
        mServerName = server;
        mServerAddr = address;
    }

    /**
     * Both SMS steps are passed to XmppRegistration together with this client.
     */
    public void registerSMS(RTCClient.RoomConnectionParameters room) {
        XmppRegistration.registerSMS(room, this);
    }

    public void verifySMS(RTCClient.RoomConnectionParameters room) {
        XmppRegistration.verifySMS(room, this);
    }

    public boolean isMaster() {
        return mIsMaster;
    }

    /**
     * The equality check runs on the caller's thread before the update is posted. Re-entering
     * XMPP_CONNECTED re-runs its onEnter, so a change to LEAVE while idle arms the 20 s
     * auto-disconnect.
     */
    public void setUserStatus(final P2PManager.P2PManagerCallback.UserStatus status) {
        if (mUserStatus == status) {
            return;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mUserStatus = status;
                if (mXMPPState.inState(XMPP_CONNECTED) && mXMPPState.canSwitchStateFrom(XMPP_CONNECTED)) {
                    mXMPPState.stateSwitch(XMPP_CONNECTED);
                }
            }
        });
    }

    /**
     * synchronized so concurrent callers get distinct ids. Example: mProbeId is 7, so 8 is
     * returned at once. The probe is sent later on mExecutor, and if the call machine is no longer
     * idle by then nothing is sent although 8 was returned.
     */
    public synchronized int connectRemote(final String phoneNumber, final boolean isMaster) {
        final int probeId = mProbeId + 1;
        mProbeId = probeId;

        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (!mCallState.canSwitchStateFrom(CALL_INIT)) {
                    return;
                }
                // Entering PROBE_RESULT_WAIT starts the 30 s timer. The Probe asks with continue
                // true and our chosen master role and goes to phone@server/resource.
                mCallState.stateSwitch(PROBE_RESULT_WAIT);
                mIsCaller = true;
                mTo = phoneNumber;
                Probe probe = new Probe();
                probe.setType(IQ.Type.get);
                probe.setContinue(true);
                mIsMaster = isMaster;
                probe.setMaster(mIsMaster);
                probe.setProbe_id(probeId);
                probe.setTo(mTo + "@" + mServerName + "/" + mRes);
                try {
                    mConnection.sendStanza(probe);
                } catch (SmackException.NotConnectedException e) {
                    e.printStackTrace();
                }
            }
        });
        return probeId;
    }

    /**
     * Allowed while probing, waiting for the Ack, ringing or connecting. A REMOTE_CONNECTED call
     * is left alone here; notifyDisconnect ends it.
     */
    public void connectRemoteCancel() {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (!mCallState.canSwitchStateFrom(ACK_WAIT, RINGING, PROBE_RESULT_WAIT, REMOTE_CONNECTING)) {
                    return;
                }
                mCallState.stateSwitch(CALL_INIT);
                if (!mP2PState.inState(P2P_INIT)) {
                    if (mP2PState.canSwitchStateFrom(LOCAL_OFFER_WAIT, REMOTE_OFFER_WAIT, LOCAL_ANSWER_WAIT, REMOTE_ANSWER_WAIT, P2P_CONNECTING, P2P_CONNECTED)) {
                        mP2PState.stateSwitch(P2P_CLOSING);
                    }
                }

                ProbeCancel probeCancel = new ProbeCancel();
                probeCancel.setTo(mTo + "@" + mServerName + "/" + mRes);

                // Read after the switch: RINGING sends the remote's probe id, and any other state
                // sends our own.
                if (mCallState.previousState() == RINGING) {
                    probeCancel.setProbe_id(mRemoteProbeId);
                } else {
                    probeCancel.setProbe_id(mProbeId);
                }
                // While still probing, no connection name exists yet because it only arrives with
                // the probe result, so the field is left unset.
                if (mCallState.previousState() != PROBE_RESULT_WAIT) {
                    probeCancel.setConnection(mConnectionName);
                }
                try {
                    mConnection.sendStanza(probeCancel);
                } catch (SmackException.NotConnectedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Acts only in RINGING. Accepting enters REMOTE_CONNECTING, waits for the caller's offer
     * through prepareP2PConnection(false), sends an accepting Ack and then runs
     * checkP2PConnectionDone. Declining returns to idle, closes any negotiation and sends a
     * refusing Ack.
     */
    public void answerRemote(final boolean accept) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (!mCallState.canSwitchStateFrom(RINGING)) {
                    return;
                }
                Ack ack = new Ack();
                ack.setTo(mTo + "@" + mServerName + "/" + mRes);
                ack.setConnection(mConnectionName);
                if (accept) {
                    mCallState.stateSwitch(REMOTE_CONNECTING);
                    if (mP2PState.canSwitchStateFrom(P2P_INIT)) {
                        mP2PState.stateSwitch(REMOTE_OFFER_WAIT);
                        prepareP2PConnection(false);
                    } else {
                        logicError();
                    }
                    ack.setAccept(true);
                    try {
                        mConnection.sendStanza(ack);
                    } catch (SmackException.NotConnectedException e) {
                        e.printStackTrace();
                    }
                    checkP2PConnectionDone();
                } else {
                    mCallState.stateSwitch(CALL_INIT);
                    if (!mP2PState.inState(P2P_INIT)) {
                        if (mP2PState.canSwitchStateFrom(REMOTE_OFFER_WAIT, LOCAL_ANSWER_WAIT, P2P_CONNECTING, P2P_CONNECTED)) {
                            mP2PState.stateSwitch(P2P_CLOSING);
                        }
                    }
                    ack.setAccept(false);
                    try {
                        mConnection.sendStanza(ack);
                    } catch (SmackException.NotConnectedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public void sendOfferSdp(final SessionDescription sdp) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Only a caller waiting for its local offer forwards it. The state moves to
                // REMOTE_ANSWER_WAIT before the send so the Answer listener accepts the reply; an
                // offer given in any other state is dropped.
                if (mP2PState.canSwitchStateFrom(LOCAL_OFFER_WAIT)) {
                    mP2PState.stateSwitch(REMOTE_ANSWER_WAIT);
                    Offer offer = new Offer();
                    offer.setTo(mTo + "@" + mServerName + "/" + mRes);
                    offer.setConnection(mConnectionName);
                    offer.setSdp(sdp.description);
                    try {
                        mConnection.sendStanza(offer);
                    } catch (SmackException.NotConnectedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public void sendAnswerSdp(final SessionDescription sdp) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Callee side: only from LOCAL_ANSWER_WAIT, which the Offer listener entered. The
                // state moves to P2P_CONNECTING before the answer goes out.
                if (mP2PState.canSwitchStateFrom(LOCAL_ANSWER_WAIT)) {
                    mP2PState.stateSwitch(P2P_CONNECTING);
                    Answer answer = new Answer();
                    answer.setTo(mTo + "@" + mServerName + "/" + mRes);
                    answer.setConnection(mConnectionName);
                    answer.setSdp(sdp.description);
                    try {
                        mConnection.sendStanza(answer);
                    } catch (SmackException.NotConnectedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public void sendLocalIceCandidate(final IceCandidate candidate) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Nothing is sent while no negotiation is running or while it is closing.
                if (mP2PState.inState(P2P_INIT, P2P_CLOSING)) {
                    return;
                }
                // skip loopback host candidates
                if (candidate.sdp.contains("typ host")) {
                    if (candidate.sdp.contains(" ::1 ") || candidate.sdp.contains(" 127.0.0.1 ")) {
                        Log.d(TAG, "ignore candidate " + candidate.sdp);
                        return;
                    }
                }
                // Besides mid, line index and sdp, the stanza carries our master role and the
                // call's connection name.
                Candidate xmppCandidate = new Candidate();
                xmppCandidate.setConnection(mConnectionName);
                xmppCandidate.setMaster(mIsMaster);
                xmppCandidate.setSdp(candidate.sdp);
                xmppCandidate.setId(candidate.sdpMid);
                xmppCandidate.setLine(candidate.sdpMLineIndex);
                xmppCandidate.setTo(mTo + "@" + mServerName + "/" + mRes);
                try {
                    mConnection.sendStanza(xmppCandidate);
                } catch (SmackException.NotConnectedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs on the calling thread, not on mExecutor. A ringing call is declined through
     * answerRemote. Otherwise an active negotiation or link is closed, the call returns to idle
     * and a Disconnect stanza tells the peer; with P2P already idle nothing is sent.
     */
    public void notifyDisconnect() {
        if (mCallState.inState(RINGING)) {
            answerRemote(false);
        } else {
            if (!mP2PState.inState(P2P_INIT)) {
                if (mP2PState.canSwitchStateExcept(P2P_CLOSING)) {
                    mP2PState.stateSwitch(P2P_CLOSING);
                    if (mCallState.canSwitchStateFrom(REMOTE_CONNECTED, REMOTE_RETRYING, REMOTE_CONNECTING)) {
                        mCallState.stateSwitch(CALL_INIT);
                    } else {
                        logicError();
                    }

                    Disconnect disconnect = new Disconnect();
                    disconnect.setConnection(mConnectionName);
                    disconnect.setMaster(mIsMaster);
                    disconnect.setTo(mTo + "@" + mServerName + "/" + mRes);
                    try {
                        mConnection.sendStanza(disconnect);
                    } catch (SmackException.NotConnectedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public void onP2PConnected() {
        // Marks the link as up, then lets checkP2PConnectionDone finish the call if the remote has
        // already accepted.
        if (mP2PState.canSwitchStateFrom(P2P_CONNECTING)) {
            mP2PState.stateSwitch(P2P_CONNECTED);
            checkP2PConnectionDone();
        }
    }

    public void sendConnectionStatistic(final String bytesReceived, final String bytesSent,
                                        final String googLocalAddress, final String googRemoteAddress, final String googRemoteCandidateType) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ConnStat connStat = new ConnStat();
                connStat.setConnection(mConnectionName);
                connStat.setReceived(bytesReceived);
                connStat.setSent(bytesSent);
                connStat.setLocal(googLocalAddress);
                connStat.setRemote(googRemoteAddress);
                connStat.setConntype(googRemoteCandidateType);
                connStat.setTo(mServerName + "@" + mPlugin + "." + mServerName);
                try {
                    mConnection.sendStanza(connStat);
                } catch (SmackException.NotConnectedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The time is formatted as "HH:mm:ss" when the task runs, for example 14:05:09. A log built
     * while disconnected, or one that fails to send, is queued for the next authentication.
     */
    public void sendClientLog(final String tag, final String content, final int level) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                GregorianCalendar currentTime = new GregorianCalendar();
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
                String time = timeFormat.format(currentTime.getTime());
                ClientLog log = new ClientLog();
                log.setConnection(mConnectionName);
                log.setMaster(mIsMaster);
                log.setTag(tag);
                log.setLog(content);
                log.setTime(time);
                log.setLevel(level);
                log.setTo(mServerName + "@" + mPlugin + "." + mServerName);
                // mConnection is null before the first connectToRoom, so this check lets logs be
                // queued that early.
                if (mConnection == null || !mConnection.isConnected()) {
                    mPendingLog.add(log);
                    return;
                }
                try {
                    mConnection.sendStanza(log);
                } catch (SmackException.NotConnectedException e) {
                    e.printStackTrace();
                    mPendingLog.add(log);
                }
            }
        });
    }

    /**
     * isAck false marks our own request from REMOTE_RETRYING; true marks the reply to a peer's
     * Reconnect. It runs on the caller's thread, and every caller here is already on mExecutor or
     * a listener thread.
     */
    private void sendReconnect(boolean isAck) {
        Reconnect request = new Reconnect();
        request.setConnection(mConnectionName);
        request.setAck(isAck);
        request.setTo(mTo + "@" + mServerName + "/" + mRes);
        try {
            mConnection.sendStanza(request);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
    }

    public void reconnectRemote() {
        // Drops the current link or attempt and, for a connected call, enters REMOTE_RETRYING. The
        // Reconnect exchange then restarts negotiation on both ends.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mP2PState.canSwitchStateFrom(P2P_CONNECTED, P2P_CONNECTING)) {
                    mP2PState.stateSwitch(P2P_CLOSING);
                    if (mCallState.canSwitchStateFrom(REMOTE_CONNECTED)) {
                        mCallState.stateSwitch(REMOTE_RETRYING);
                    }
                }
            }
        });
    }

    /**
     * Runs after P2P_CLOSING, and the call state decides what follows. REMOTE_CONNECTING
     * renegotiates at once in the same role. REMOTE_RETRYING resets P2P to P2P_INIT so an incoming
     * Reconnect can restart it. CALL_INIT resets P2P and reports a lost link once.
     */
    public void onPeerConnectionClosed() {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mCallState.canSwitchStateFrom(REMOTE_CONNECTING, REMOTE_RETRYING, CALL_INIT)) {
                    mCallState.stateSwitch();
                    if (mCallState.inState(REMOTE_CONNECTING)) {
                        if (mP2PState.canSwitchStateFrom(P2P_CLOSING)) {
                            if (mIsCaller) {
                                mP2PState.stateSwitch(LOCAL_OFFER_WAIT);
                                prepareP2PConnection(true);
                            } else {
                                mP2PState.stateSwitch(REMOTE_OFFER_WAIT);
                                prepareP2PConnection(false);
                            }
                        }
                    } else if (mCallState.inState(REMOTE_RETRYING)) {
                        if (mP2PState.canSwitchStateFrom()) {
                            mP2PState.stateSwitch(P2P_INIT);
                        }
                    } else {
                        if (mP2PState.canSwitchStateFrom(P2P_CLOSING)) {
                            Log.d(TAG, "P2P_CLOSING -> P2P_INIT");
                            mP2PState.stateSwitch(P2P_INIT);
                        }
                        if (mConnectionBuiltUp) {
                            mConnectionBuiltUp = false;
                            mEvent.onRemoteDisconnected();
                        }
                    }
                }
                Log.d(TAG, "onPeerConnectionClosed");
            }
        });
    }

    /**
     * Applies in any state except XMPP_INIT. XMPP_CLOSING marks the close as requested; the
     * connectionClosed listener then returns to XMPP_INIT, which reports LOGOUT.
     */
    public void disconnectFromRoom() {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "disconnectFromRoom");
                if (mXMPPState.canSwitchStateExcept(XMPP_INIT)) {
                    mXMPPState.stateSwitch(XMPP_CLOSING);
                    mConnection.disconnect();
                }
            }
        });
    }

    /**
     * A SASL failure or a stream error gives ACCOUNT_ERROR. Any other exception gives
     * NETWORK_PROBLEM, and null gives NONE.
     */
    private P2PManager.P2PManagerCallback.LoginError parseLoginError(Exception e) {
        if (e instanceof SASLErrorException || e instanceof XMPPException.StreamErrorException) {
            return P2PManager.P2PManagerCallback.LoginError.ACCOUNT_ERROR;
        } else if (e != null) {
            return P2PManager.P2PManagerCallback.LoginError.NETWORK_PROBLEM;
        } else {
            return P2PManager.P2PManagerCallback.LoginError.NONE;
        }
    }

    /**
     * Interface for delivering callback and status changed event.
     */
    public interface SignalingEvents {
        /**
         * Callback for set up signal connection parameters.
         */
        public void onSignalConnectionReady(final RTCClient.SignalingParameters params, boolean isLocalOffer);

        /**
         * Callback for set up P2P connection parameters.
         */
        public void onRemoteDescription(final SessionDescription sdp);

        /**
         * Callback for set up P2P connection ice candidate.
         */
        public void onRemoteIceCandidate(final IceCandidate candidate);

        /**
         * Callback for signal connection opened.
         */
        public void onSignalConnectionOpen(boolean firstConnection);

        /**
         * Callback for signal connection closed.
         */
        public void onSignalConnectionClosed();

        /**
         * Callback for SMS pin verified.
         */
        public void onSMSVerified(RTCClient.RoomConnectionParameters room);

        /**
         * Callback for remote status changed.
         */
        public void onRemoteStatus(P2PManager.P2PManagerCallback.RemoteStatus status, int probeId);

        /**
         * Callback for remote call.
         */
        public void onRemoteCall(String remote, int probeId, boolean isMaster);

        /**
         * Callback for remote answer.
         */
        public void onRemoteAnswer(P2PManager.P2PManagerCallback.RemoteAnswer answer, int probeId, int probeRemoteId);

        /**
         * Callback for remote P2P disconnected
         */
        public void onRemoteDisconnected();

        public void onDisconnectedToRoom(int errorCode);

        /**
         * Callback for XMPP login state change.
         */
        public void onLoginStateChange(P2PManager.P2PManagerCallback.LoginState state, P2PManager.P2PManagerCallback.LoginError error);
    }
}
