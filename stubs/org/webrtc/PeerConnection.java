/*
 * Stand-in for org.webrtc.PeerConnection (the WebRTC Android library, whose native code does not
 * run on this JVM). It does the job for real on this machine, over loopback TCP instead of
 * ICE/DTLS/SCTP over UDP:
 * - The offerer gathers one host candidate, a listening TCP socket on the loopback address
 *   ("tcptype passive"); the answerer gathers an active TCP candidate (port 9, RFC 6544). Gathering
 *   happens before the description is made, so the SDP carries the candidates (a=candidate lines,
 *   and the default candidate in its m=/c= lines); setLocalDescription then also trickles them
 *   through Observer.onIceCandidate.
 * - After its answer is set, the answerer connects to the offerer's passive candidates, from the
 *   remote SDP and from addIceCandidate. The two sides prove they hold each other's ice-ufrag and
 *   ice-pwd (a hello and a welcome), then the ICE state goes CONNECTED and the data channels OPEN.
 * - Negotiated data channels are carried as framed messages on that connection, reliable and in
 *   order, binary and string messages kept apart.
 * - No STUN or TURN client: the ICE servers are not used, and with any transport policy but
 *   ALL no candidate is gathered, so no connection can form. Audio is not carried: an audio track
 *   only adds an m=audio section.
 * - A remote close (its BYE) takes the ICE state to DISCONNECTED; a connection lost without one
 *   goes on to FAILED.
 */
package org.webrtc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

public class PeerConnection {
    /**
     * None of the arguments is kept, whereas the WebRTC library's IceServer holds the urls,
     * username and password as fields.
     */
    public static class IceServer {
        public IceServer(String uri, String username, String password) {
        }
    }

    /**
     * The WebRTC library's enum also has NONE, which is absent here.
     */
    public enum IceTransportsType {
        RELAY,
        NOHOST,
        ALL
    }

    /**
     * The WebRTC library's enum also has NEW and COMPLETED; here a connection is never reported in
     * either state.
     */
    public enum IceConnectionState {
        CHECKING,
        CONNECTED,
        FAILED,
        DISCONNECTED,
        CLOSED
    }

    /**
     * Only iceTransportsType is read here; the WebRTC library's configuration carries many more
     * fields, such as bundlePolicy and sdpSemantics.
     */
    public static class RTCConfiguration {
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;

        public RTCConfiguration(List<IceServer> iceServers) {
        }
    }

    /**
     * The WebRTC library's Observer has many more callbacks, among them onSignalingChange,
     * onIceGatheringChange and onDataChannel, so here a channel the remote side creates is never
     * announced and only the two calls below are made.
     */
    public interface Observer {
        void onIceConnectionChange(IceConnectionState newState);

        void onIceCandidate(IceCandidate candidate);
    }

    private static final String DATA_MID = "0";
    private static final String AUDIO_MID = "1";
    private static final int DISCARD_PORT = 9;
    private static final byte FRAME_HELLO = 1;
    private static final byte FRAME_WELCOME = 2;
    private static final byte FRAME_TEXT = 3;
    private static final byte FRAME_BINARY = 4;
    private static final byte FRAME_BYE = 5;
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int HANDSHAKE_TIMEOUT_MS = 5000;
    private static final int CLOSE_WAIT_MS = 1000;
    private static final int MAX_MESSAGE_SIZE = 16 * 1024 * 1024;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final AtomicLong THREAD_COUNT = new AtomicLong();

    private final RTCConfiguration config;
    private final Observer observer;
    private final ExecutorService signalingThread;
    private final Map<Integer, DataChannel> channels = new ConcurrentHashMap<>();
    private final List<MediaStreamTrack> localTracks = new ArrayList<>();
    private final String localUfrag = randomString(8);
    private final String localPwd = randomString(24);
    private final long sessionId = Math.abs(RANDOM.nextLong());
    private final List<String> localCandidates = new ArrayList<>();
    private final List<InetSocketAddress> remoteCandidates = new ArrayList<>();

    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private boolean isOfferer;
    private String remoteUfrag;
    private String remotePwd;
    private boolean remoteHasAudio;
    private ServerSocket listener;
    private Handshake pending;
    private Transport transport;
    private boolean checking;
    private volatile boolean closed;
    private volatile boolean disposed;

    PeerConnection(RTCConfiguration config, Observer observer) {
        this.config = config;
        this.observer = observer;
        signalingThread = Executors.newSingleThreadExecutor(r -> newThread(r, "pc-signaling"));
    }

    // ---- public API ----

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        // A channel that is not negotiated, or has no id, throws here, whereas the WebRTC library
        // opens it in-band and assigns an id itself.
        if (!init.negotiated || init.id < 0) {
            throw new UnsupportedOperationException(
                    "the stand-in carries negotiated data channels only (Init.negotiated and Init.id)");
        }
        DataChannel channel = new DataChannel(this, label, init.id);
        synchronized (this) {
            if (closed || channels.containsKey(init.id)) {
                return null;
            }
            channels.put(init.id, channel);
            if (transport != null) {
                channel.setState(DataChannel.State.OPEN);
            }
        }
        return channel;
    }

    /**
     * The track is recorded only so that buildSdp can add an m=audio section; streamIds is
     * ignored, and a sender is returned even after close or for a track that was already added.
     */
    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        synchronized (this) {
            localTracks.add(track);
        }
        return new RtpSender(track);
    }

    public void createOffer(final SdpObserver sdpObserver, final MediaConstraints constraints) {
        post(() -> {
            String sdp;
            synchronized (this) {
                if (closed) {
                    sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed.");
                    return;
                }
                if (remoteDescription != null) {
                    sdpObserver.onCreateFailure("Renegotiation is not supported by the stand-in.");
                    return;
                }
                try {
                    gatherPassive();
                } catch (IOException e) {
                    sdpObserver.onCreateFailure("Failed to gather a host candidate: " + e);
                    return;
                }
                boolean audio = hasLocalAudio()
                        || "true".equals(constraints == null ? null : constraints.getMandatory("OfferToReceiveAudio"));
                sdp = buildSdp("actpass", audio);
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp));
        });
    }

    public void createAnswer(final SdpObserver sdpObserver, final MediaConstraints constraints) {
        post(() -> {
            String sdp;
            synchronized (this) {
                if (closed) {
                    sdpObserver.onCreateFailure("CreateAnswer called when PeerConnection is closed.");
                    return;
                }
                if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
                    sdpObserver.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription.");
                    return;
                }
                if (localCandidates.isEmpty() && config.iceTransportsType == IceTransportsType.ALL) {
                    localCandidates.add(candidateLine(InetAddress.getLoopbackAddress().getHostAddress(),
                            DISCARD_PORT, "active"));
                }
                sdp = buildSdp("active", remoteHasAudio);
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp));
        });
    }

    public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        post(() -> {
            List<String> trickle;
            synchronized (this) {
                if (closed) {
                    sdpObserver.onSetFailure("SetLocalDescription called when PeerConnection is closed.");
                    return;
                }
                if (localDescription != null) {
                    sdpObserver.onSetFailure("Renegotiation is not supported by the stand-in.");
                    return;
                }
                if (sdp.type == SessionDescription.Type.ANSWER && remoteDescription == null) {
                    sdpObserver.onSetFailure("Called in wrong state: no remote offer");
                    return;
                }
                // The description's text is stored but never read: this side keeps using the
                // ufrag, pwd and candidates it generated itself, whereas the WebRTC library
                // applies the description it is given, so an edited SDP changes nothing here.
                localDescription = sdp;
                isOfferer = sdp.type == SessionDescription.Type.OFFER;
                trickle = new ArrayList<>(localCandidates);
            }
            sdpObserver.onSetSuccess();
            for (String candidate : trickle) {
                fireIceCandidate(new IceCandidate(DATA_MID, 0, candidate));
            }
            if (sdp.type == SessionDescription.Type.ANSWER) {
                startChecking();
            }
        });
    }

    public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        post(() -> {
            synchronized (this) {
                if (closed) {
                    sdpObserver.onSetFailure("SetRemoteDescription called when PeerConnection is closed.");
                    return;
                }
                if (remoteDescription != null) {
                    sdpObserver.onSetFailure("Renegotiation is not supported by the stand-in.");
                    return;
                }
                if (sdp.type == SessionDescription.Type.ANSWER && !isOfferer) {
                    sdpObserver.onSetFailure("Called in wrong state: no local offer");
                    return;
                }
                if (sdp.type == SessionDescription.Type.OFFER && localDescription != null) {
                    sdpObserver.onSetFailure("Called in wrong state: have-local-offer");
                    return;
                }
                // Only ice-ufrag, ice-pwd, the media kinds and the candidates are read, so a
                // description with no a=fingerprint line is accepted, unlike in the WebRTC
                // library, which requires a DTLS fingerprint; the descriptions built here carry
                // none.
                String error = parseRemote(sdp.description);
                if (error != null) {
                    sdpObserver.onSetFailure("Failed to parse SessionDescription. " + error);
                    return;
                }
                remoteDescription = sdp;
            }
            sdpObserver.onSetSuccess();
            if (sdp.type == SessionDescription.Type.ANSWER) {
                fireIceState(IceConnectionState.CHECKING);
                synchronized (this) {
                    completeHandshake();
                }
            }
        });
    }

    /**
     * False until a remote description is set, or for a line that is not a candidate.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        // The candidate's sdpMid and sdpMLineIndex are not checked, and any well-formed line
        // returns true, but only TCP candidates with tcptype passive are ever dialled; UDP and
        // active candidates are accepted and never tried, whereas the WebRTC library uses UDP
        // candidates.
        synchronized (this) {
            if (closed || remoteDescription == null) {
                return false;
            }
            String[] tokens = candidate.sdp.trim().split(" ");
            if (tokens.length < 8 || !tokens[0].startsWith("candidate:") || !"typ".equals(tokens[6])) {
                return false;
            }
            addRemoteCandidate(tokens);
            notifyAll();
            return true;
        }
    }

    /**
     * The track argument is ignored and at most one candidate-pair report is produced, while the
     * WebRTC library's legacy stats give many report types; true is always returned.
     */
    public boolean getStats(final StatsObserver statsObserver, MediaStreamTrack track) {
        post(() -> {
            List<StatsReport> reports = new ArrayList<>();
            Transport t;
            synchronized (this) {
                t = transport;
            }
            if (t != null) {
                Socket s = t.socket;
                String local = s.getLocalAddress().getHostAddress() + ":" + s.getLocalPort();
                String remote = s.getInetAddress().getHostAddress() + ":" + s.getPort();
                reports.add(new StatsReport("googCandidatePair", new StatsReport.Value[] {
                        new StatsReport.Value("googActiveConnection", "true"),
                        new StatsReport.Value("bytesReceived", String.valueOf(t.bytesReceived.get())),
                        new StatsReport.Value("bytesSent", String.valueOf(t.bytesSent.get())),
                        new StatsReport.Value("googLocalAddress", local),
                        new StatsReport.Value("googRemoteAddress", remote),
                        new StatsReport.Value("googRemoteCandidateType", "local")}));
            }
            statsObserver.onComplete(reports.toArray(new StatsReport[0]));
        });
        return true;
    }

    public void close() {
        Transport t;
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            notifyAll();
            closeQuietly(listener);
            if (pending != null) {
                closeQuietly(pending.socket);
                pending = null;
            }
            t = transport;
            transport = null;
        }
        if (t != null) {
            t.close();
        }
        for (DataChannel channel : channels.values()) {
            channel.setState(DataChannel.State.CLOSED);
        }
        fireIceState(IceConnectionState.CLOSED);
    }

    public void dispose() {
        close();
        disposed = true;
        channels.clear();
        signalingThread.shutdown();
    }

    // ---- data channel transport ----

    boolean sendOnTransport(DataChannel channel, byte[] bytes, boolean binary) {
        Transport t;
        synchronized (this) {
            t = transport;
        }
        return t != null && t.send(channel, bytes, binary);
    }

    // ---- gathering and description ----

    private void gatherPassive() throws IOException {
        if (listener != null || config.iceTransportsType != IceTransportsType.ALL) {
            return;
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        listener = new ServerSocket(0, 4, loopback);
        localCandidates.add(candidateLine(loopback.getHostAddress(), listener.getLocalPort(), "passive"));
        final ServerSocket server = listener;
        newThread(() -> acceptLoop(server), "pc-accept").start();
    }

    private String candidateLine(String address, int port, String tcpType) {
        int priority = "passive".equals(tcpType) ? 1518280447 : 1518214911;
        return "candidate:" + (localCandidates.size() + 1) + " 1 tcp " + priority + " " + address + " "
                + port + " typ host tcptype " + tcpType + " generation 0 ufrag " + localUfrag;
    }

    private String buildSdp(String setup, boolean audio) {
        String address = "0.0.0.0";
        int port = DISCARD_PORT;
        if (listener != null) {
            address = listener.getInetAddress().getHostAddress();
            port = listener.getLocalPort();
        }
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\n")
                .append("o=- ").append(sessionId).append(" 2 IN IP4 127.0.0.1\r\n")
                .append("s=-\r\n")
                .append("t=0 0\r\n")
                .append("a=group:BUNDLE ").append(DATA_MID).append(audio ? " " + AUDIO_MID : "").append("\r\n")
                .append("m=application ").append(port).append(" TCP/DTLS/SCTP webrtc-datachannel\r\n")
                .append("c=IN IP4 ").append(address).append("\r\n")
                .append("a=mid:").append(DATA_MID).append("\r\n")
                .append("a=ice-ufrag:").append(localUfrag).append("\r\n")
                .append("a=ice-pwd:").append(localPwd).append("\r\n")
                .append("a=setup:").append(setup).append("\r\n")
                .append("a=sctp-port:5000\r\n");
        for (String candidate : localCandidates) {
            sdp.append("a=").append(candidate).append("\r\n");
        }
        if (audio) {
            sdp.append("m=audio ").append(DISCARD_PORT).append(" TCP/DTLS/SAVPF 111\r\n")
                    .append("c=IN IP4 0.0.0.0\r\n")
                    .append("a=mid:").append(AUDIO_MID).append("\r\n")
                    .append(hasLocalAudio() ? "a=sendrecv\r\n" : "a=recvonly\r\n")
                    .append("a=rtpmap:111 opus/48000/2\r\n");
        }
        return sdp.toString();
    }

    private boolean hasLocalAudio() {
        for (MediaStreamTrack track : localTracks) {
            if ("audio".equals(track.kind())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an error, or null once ufrag, pwd, audio and candidates are taken from the text.
     */
    private String parseRemote(String description) {
        String ufrag = null;
        String pwd = null;
        String media = null;
        String defaultAddress = null;
        int defaultPort = -1;
        boolean audio = false;
        List<String[]> candidates = new ArrayList<>();
        for (String line : description.split("\r?\n")) {
            if (line.startsWith("m=")) {
                String[] tokens = line.substring(2).split(" ");
                media = tokens[0];
                if ("audio".equals(media)) {
                    audio = true;
                } else if ("application".equals(media) && tokens.length > 1) {
                    try {
                        defaultPort = Integer.parseInt(tokens[1]);
                    } catch (NumberFormatException e) {
                        return "Invalid m= line: " + line;
                    }
                }
            } else if (line.startsWith("c=IN IP4 ") && "application".equals(media)) {
                defaultAddress = line.substring("c=IN IP4 ".length()).trim();
            } else if (line.startsWith("a=ice-ufrag:")) {
                ufrag = line.substring("a=ice-ufrag:".length()).trim();
            } else if (line.startsWith("a=ice-pwd:")) {
                pwd = line.substring("a=ice-pwd:".length()).trim();
            } else if (line.startsWith("a=candidate:")) {
                String[] tokens = line.substring(2).trim().split(" ");
                if (tokens.length >= 8 && "typ".equals(tokens[6])) {
                    candidates.add(tokens);
                }
            }
        }
        if (ufrag == null || pwd == null) {
            return "Missing ice-ufrag or ice-pwd.";
        }
        remoteUfrag = ufrag;
        remotePwd = pwd;
        remoteHasAudio = audio;
        for (String[] tokens : candidates) {
            addRemoteCandidate(tokens);
        }
        if (defaultAddress != null && defaultPort > 0 && defaultPort != DISCARD_PORT
                && !"0.0.0.0".equals(defaultAddress)) {
            addRemoteTarget(new InetSocketAddress(defaultAddress, defaultPort));
        }
        return null;
    }

    private void addRemoteCandidate(String[] tokens) {
        if (!"tcp".equalsIgnoreCase(tokens[2])) {
            return;
        }
        for (int i = 8; i + 1 < tokens.length; i += 2) {
            if ("tcptype".equals(tokens[i]) && "passive".equals(tokens[i + 1])) {
                try {
                    addRemoteTarget(new InetSocketAddress(tokens[4], Integer.parseInt(tokens[5])));
                } catch (IllegalArgumentException e) {
                    // not a usable address or port; the candidate is skipped
                }
                return;
            }
        }
    }

    private void addRemoteTarget(InetSocketAddress address) {
        if (!remoteCandidates.contains(address)) {
            remoteCandidates.add(address);
        }
    }

    // ---- connectivity ----

    /**
     * Offerer side: each incoming connection must say hello with this side's ufrag and pwd. It
     * then waits for the remote answer, whose ufrag it must also name.
     */
    private void acceptLoop(ServerSocket server) {
        while (true) {
            Socket socket;
            try {
                socket = server.accept();
            } catch (IOException e) {
                return;
            }
            try {
                socket.setSoTimeout(HANDSHAKE_TIMEOUT_MS);
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                Frame hello = Frame.read(in);
                String[] parts = hello.type == FRAME_HELLO ? hello.text().split("\n", 2) : new String[0];
                if (parts.length != 2 || !parts[0].startsWith(localUfrag + ":") || !parts[1].equals(localPwd)) {
                    closeQuietly(socket);
                    continue;
                }
                synchronized (this) {
                    if (closed || transport != null) {
                        closeQuietly(socket);
                        return;
                    }
                    if (pending != null) {
                        closeQuietly(pending.socket);
                    }
                    pending = new Handshake(socket, in, out, parts[0].substring(localUfrag.length() + 1));
                    completeHandshake();
                }
            } catch (IOException e) {
                closeQuietly(socket);
            }
        }
    }

    // Offerer side, under the lock: welcome the pending connection once the answer is known.
    private void completeHandshake() {
        if (pending == null || remoteDescription == null || transport != null || closed) {
            return;
        }
        Handshake h = pending;
        pending = null;
        if (!h.remoteUfrag.equals(remoteUfrag)) {
            closeQuietly(h.socket);
            return;
        }
        try {
            new Frame(FRAME_WELCOME, 0, (remoteUfrag + ":" + localUfrag + "\n" + remotePwd)
                    .getBytes(StandardCharsets.UTF_8)).write(h.out);
            h.out.flush();
            h.socket.setSoTimeout(0);
        } catch (IOException e) {
            closeQuietly(h.socket);
            return;
        }
        onConnected(h);
    }

    /**
     * Answerer side: tries the offerer's passive candidates in turn, waiting for more when all
     * have failed.
     */
    private void startChecking() {
        synchronized (this) {
            if (checking || closed || config.iceTransportsType != IceTransportsType.ALL) {
                return;
            }
            checking = true;
        }
        fireIceState(IceConnectionState.CHECKING);
        newThread(this::checkLoop, "pc-check").start();
    }

    private void checkLoop() {
        Set<InetSocketAddress> tried = new HashSet<>();
        while (true) {
            InetSocketAddress target = null;
            String username;
            String password;
            synchronized (this) {
                while (!closed && transport == null && target == null) {
                    for (InetSocketAddress address : remoteCandidates) {
                        if (!tried.contains(address)) {
                            target = address;
                            break;
                        }
                    }
                    if (target == null) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
                if (closed || transport != null) {
                    return;
                }
                tried.add(target);
                username = remoteUfrag + ":" + localUfrag;
                password = remotePwd;
            }
            Socket socket = new Socket();
            try {
                socket.connect(target, CONNECT_TIMEOUT_MS);
                socket.setSoTimeout(HANDSHAKE_TIMEOUT_MS);
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                new Frame(FRAME_HELLO, 0, (username + "\n" + password).getBytes(StandardCharsets.UTF_8)).write(out);
                out.flush();
                Frame welcome = Frame.read(in);
                String expected = localUfrag + ":" + remoteUfrag + "\n" + localPwd;
                if (welcome.type == FRAME_WELCOME && expected.equals(welcome.text())) {
                    socket.setSoTimeout(0);
                    synchronized (this) {
                        if (!closed && transport == null) {
                            onConnected(new Handshake(socket, in, out, remoteUfrag));
                            return;
                        }
                    }
                }
            } catch (IOException e) {
                // this candidate does not answer; the next one is tried
            }
            closeQuietly(socket);
        }
    }

    // Under the lock, once per connection: ICE goes CONNECTED, then the channels open, then
    // messages are read.
    private void onConnected(Handshake h) {
        final Transport t = new Transport(h);
        transport = t;
        closeQuietly(listener);
        t.startWriter();
        post(() -> {
            fireIceStateNow(IceConnectionState.CONNECTED);
            synchronized (this) {
                if (transport != t) {
                    return;
                }
                for (DataChannel channel : channels.values()) {
                    channel.setState(DataChannel.State.OPEN);
                }
            }
            t.startReader();
        });
    }

    private void onTransportEnded(Transport t, boolean byRemote) {
        synchronized (this) {
            if (transport != t) {
                return;
            }
            transport = null;
        }
        t.close();
        for (DataChannel channel : channels.values()) {
            channel.setState(DataChannel.State.CLOSED);
        }
        fireIceState(IceConnectionState.DISCONNECTED);
        if (!byRemote) {
            fireIceState(IceConnectionState.FAILED);
        }
    }

    // ---- callbacks ----

    private void post(Runnable task) {
        if (!disposed) {
            signalingThread.execute(task);
        }
    }

    private void fireIceCandidate(IceCandidate candidate) {
        if (!disposed && !closed) {
            observer.onIceCandidate(candidate);
        }
    }

    private void fireIceState(final IceConnectionState state) {
        post(() -> fireIceStateNow(state));
    }

    private void fireIceStateNow(IceConnectionState state) {
        if (!disposed && (!closed || state == IceConnectionState.CLOSED)) {
            observer.onIceConnectionChange(state);
        }
    }

    // ---- helpers ----

    private static Thread newThread(Runnable r, String name) {
        Thread thread = new Thread(r, name + "-" + THREAD_COUNT.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }

    private static String randomString(int length) {
        String alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+/";
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return builder.toString();
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing more to release
            }
        }
    }

    private static final class Handshake {
        final Socket socket;
        final DataInputStream in;
        final DataOutputStream out;
        final String remoteUfrag;

        Handshake(Socket socket, DataInputStream in, DataOutputStream out, String remoteUfrag) {
            this.socket = socket;
            this.in = in;
            this.out = out;
            this.remoteUfrag = remoteUfrag;
        }
    }

    /**
     * [type:1][channel id:4][length:4][payload]
     */
    private static final class Frame {
        final byte type;
        final int channelId;
        final byte[] payload;
        final DataChannel channel;

        Frame(byte type, int channelId, byte[] payload) {
            this(type, channelId, payload, null);
        }

        Frame(byte type, int channelId, byte[] payload, DataChannel channel) {
            this.type = type;
            this.channelId = channelId;
            this.payload = payload;
            this.channel = channel;
        }

        String text() {
            return new String(payload, StandardCharsets.UTF_8);
        }

        void write(DataOutputStream out) throws IOException {
            out.writeByte(type);
            out.writeInt(channelId);
            out.writeInt(payload.length);
            out.write(payload);
        }

        static Frame read(DataInputStream in) throws IOException {
            byte type = in.readByte();
            int channelId = in.readInt();
            int length = in.readInt();
            if (length < 0 || length > MAX_MESSAGE_SIZE) {
                throw new IOException("bad frame length " + length);
            }
            byte[] payload = new byte[length];
            in.readFully(payload);
            return new Frame(type, channelId, payload);
        }
    }

    private final class Transport {
        final Socket socket;
        final DataInputStream in;
        final DataOutputStream out;
        final LinkedBlockingQueue<Frame> queue = new LinkedBlockingQueue<>();
        final AtomicLong bytesSent = new AtomicLong();
        final AtomicLong bytesReceived = new AtomicLong();
        volatile boolean closing;
        Thread writer;

        Transport(Handshake h) {
            socket = h.socket;
            in = h.in;
            out = h.out;
        }

        boolean send(DataChannel channel, byte[] bytes, boolean binary) {
            if (closing || bytes.length > MAX_MESSAGE_SIZE) {
                return false;
            }
            queue.add(new Frame(binary ? FRAME_BINARY : FRAME_TEXT, channel.id(), bytes, channel));
            return true;
        }

        void startWriter() {
            writer = newThread(this::writeLoop, "pc-write");
            writer.start();
        }

        void startReader() {
            newThread(this::readLoop, "pc-read").start();
        }

        private void writeLoop() {
            try {
                while (true) {
                    Frame frame = queue.take();
                    frame.write(out);
                    if (queue.isEmpty() || frame.type == FRAME_BYE) {
                        out.flush();
                    }
                    bytesSent.addAndGet(9 + frame.payload.length);
                    if (frame.type == FRAME_BYE) {
                        return;
                    }
                    frame.channel.onWritten(frame.payload.length);
                }
            } catch (InterruptedException e) {
                // closing
            } catch (IOException e) {
                if (!closing) {
                    onTransportEnded(this, false);
                }
            }
        }

        private void readLoop() {
            try {
                while (true) {
                    Frame frame = Frame.read(in);
                    bytesReceived.addAndGet(9 + frame.payload.length);
                    if (frame.type == FRAME_BYE) {
                        onTransportEnded(this, true);
                        return;
                    }
                    DataChannel channel = channels.get(frame.channelId);
                    if (channel != null && (frame.type == FRAME_TEXT || frame.type == FRAME_BINARY)) {
                        channel.onReceived(frame.payload, frame.type == FRAME_BINARY);
                    }
                }
            } catch (IOException e) {
                if (!closing) {
                    onTransportEnded(this, false);
                }
            }
        }

        // Sends BYE after what is queued, then closes the socket.
        void close() {
            if (closing) {
                return;
            }
            closing = true;
            queue.add(new Frame(FRAME_BYE, 0, new byte[0]));
            if (writer != null && writer != Thread.currentThread()) {
                try {
                    writer.join(CLOSE_WAIT_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                writer.interrupt();
            }
            closeQuietly(socket);
        }
    }
}
