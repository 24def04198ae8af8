/*
 * Stands in for the maker's XMPP sign-in/signalling server, which the app reaches in
 * business/webrtc/xmpp/XmppRTCClient and XmppRegistration (host signal-server.example, XMPP domain
 * signal-0) and which cannot be had. Worked out from the protocol the client speaks:
 * - XMPP over TCP with STARTTLS (required; certificate stubs/signal/server.p12, issued by the CA in
 *   stubs/signal/ca.pem, which XmppRTCClient.SERVER_CRT pins), SASL PLAIN and ANONYMOUS, resource
 *   binding, and what Smack 4.1 asks after login (session, roster, presence, ping, disco). A second
 *   login of an account ends the first stream with a conflict stream error.
 * - The component <domain>@handinhand.<domain> (custom IQs in namespace smartisan:webrtc):
 *   register sends a fresh code for a number (returned in <captcha>, as a development server does,
 *   and logged) and answers too many requests with the texts XmppRegistration checks;
 *   register-verify checks the code, creates the account and returns its password token in <pwd>;
 *   conn-stat and client-log are accepted and logged.
 * - IQs between peers are routed to full JIDs <phone>@<domain>/hih. A probe (type get) gets a fresh
 *   <connection>, a <credential> and the <turn> servers (';'-separated) added on its way to the
 *   callee; a probe to a number that is not online is answered with a service-unavailable error.
 * Accounts and codes live in memory only. Listens on the loopback interface only.
 *
 * Start: main(port, host, domain) (defaults 5222 signal-server.example signal-0), or in-process
 * with start() / stop().
 */
package com.mitara.handinhand.stub.signal;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SignalServer {
    private static final Logger LOG = Logger.getLogger("SignalServer");

    public static final int DEFAULT_PORT = 5222;
    public static final String DEFAULT_HOST = "signal-server.example";
    public static final String DEFAULT_DOMAIN = "signal-0";
    /** The server's key and certificate chain (PKCS12), relative to the project directory. */
    public static final String KEYSTORE = "stubs/signal/server.p12";
    private static final char[] KEYSTORE_PASSWORD = "signal".toCharArray();

    /** Codes one number may be sent within ten minutes, and within a day. */
    public static final int MAX_CODES_PER_10_MINUTES = 5;
    public static final int MAX_CODES_PER_DAY = 10;
    private static final long TEN_MINUTES = 10 * 60 * 1000L;
    private static final long ONE_DAY = 24 * 60 * 60 * 1000L;
    /** How long a code stays valid. */
    private static final long CODE_LIFETIME = TEN_MINUTES;

    static final String NS_WEBRTC = "smartisan:webrtc";
    private static final String NS_STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";

    final String host;
    final String domain;
    /** The component JID the client addresses: <domain>@handinhand.<domain>. */
    final String component;
    private final String mTurn;
    private final SSLContext mSslContext;
    private final ServerSocket mServerSocket;
    private final Thread mAcceptThread;
    private final SecureRandom mRandom = new SecureRandom();

    /** Bound streams by full JID (bare part lower-cased). */
    private final Map<String, XmppSession> mSessions = new ConcurrentHashMap<>();
    /** Password tokens by account (the phone number). */
    private final Map<String, String> mAccounts = new ConcurrentHashMap<>();
    /** Pending codes by phone number, and when each number was sent a code. */
    private final Map<String, PendingCode> mCodes = new HashMap<>();
    private final Map<String, Deque<Long>> mCodeTimes = new HashMap<>();

    private static final class PendingCode {
        final String code;
        final long expires;

        PendingCode(String code, long expires) {
            this.code = code;
            this.expires = expires;
        }
    }

    private SignalServer(int port, String host, String domain) throws IOException, GeneralSecurityException {
        this.host = host;
        this.domain = domain;
        this.component = domain + "@handinhand." + domain;
        mTurn = "turn:" + host + ":3478?transport=udp;turn:" + host + ":3478?transport=tcp";
        mSslContext = loadSslContext();
        mServerSocket = new ServerSocket();
        mServerSocket.setReuseAddress(true);
        mServerSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        mAcceptThread = new Thread(this::acceptLoop, "SignalServer:" + port);
    }

    /** Starts a server on port 5222 with the default names. */
    public static SignalServer start() throws IOException, GeneralSecurityException {
        return start(DEFAULT_PORT, DEFAULT_HOST, DEFAULT_DOMAIN);
    }

    public static SignalServer start(int port, String host, String domain) throws IOException, GeneralSecurityException {
        SignalServer server = new SignalServer(port, host, domain);
        server.mAcceptThread.start();
        LOG.info("XMPP signalling stand-in on " + server.mServerSocket.getLocalSocketAddress()
                + ", host " + host + ", domain " + domain);
        return server;
    }

    /** Closes the listening socket and every stream. */
    public void stop() {
        try {
            mServerSocket.close();
        } catch (IOException ignored) {
            // already closed
        }
        for (XmppSession session : new ArrayList<>(mSessions.values())) {
            session.close();
        }
        try {
            mAcceptThread.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Arguments: [port [host [domain]]]. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        String host = args.length > 1 ? args[1] : DEFAULT_HOST;
        String domain = args.length > 2 ? args[2] : DEFAULT_DOMAIN;
        SignalServer server = start(port, host, domain);
        server.mAcceptThread.join();
    }

    private static SSLContext loadSslContext() throws IOException, GeneralSecurityException {
        File file = new File(KEYSTORE);
        if (!file.exists() && System.getProperty("basedir") != null) {
            file = new File(System.getProperty("basedir"), KEYSTORE);
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private void acceptLoop() {
        while (!mServerSocket.isClosed()) {
            try {
                Socket socket = mServerSocket.accept();
                Thread thread = new Thread(new XmppSession(this, socket), "SignalServer-client");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                if (!mServerSocket.isClosed()) {
                    LOG.log(Level.WARNING, "accept failed", e);
                }
            }
        }
    }

    SSLContext sslContext() {
        return mSslContext;
    }

    String newId() {
        return Long.toHexString(mRandom.nextLong() & Long.MAX_VALUE);
    }

    /** Whether a stream 'to' or stanza 'to' names this server. */
    boolean serves(String name) {
        return name.equalsIgnoreCase(host) || name.equalsIgnoreCase(domain);
    }

    boolean checkPassword(String user, String password) {
        String token = mAccounts.get(user);
        return token != null && token.equals(password);
    }

    static String jid(String localpart, String domain) {
        return localpart + "@" + domain.toLowerCase(Locale.ROOT);
    }

    static String bare(String jid) {
        int slash = jid.indexOf('/');
        return (slash < 0 ? jid : jid.substring(0, slash)).toLowerCase(Locale.ROOT);
    }

    private static String key(String jid) {
        int slash = jid.indexOf('/');
        return slash < 0 ? bare(jid) : bare(jid) + jid.substring(slash);
    }

    /** Records a newly bound stream; an older stream of the same account ends with a conflict. */
    void bind(XmppSession session) {
        String bare = bare(session.jid());
        List<XmppSession> replaced = new ArrayList<>();
        synchronized (mSessions) {
            for (XmppSession other : mSessions.values()) {
                if (bare(other.jid()).equals(bare)) {
                    replaced.add(other);
                }
            }
            for (XmppSession other : replaced) {
                mSessions.remove(key(other.jid()), other);
            }
            mSessions.put(key(session.jid()), session);
        }
        for (XmppSession other : replaced) {
            LOG.info("conflict: " + other.jid() + " replaced by a new login");
            other.streamError("conflict");
        }
    }

    void unbind(XmppSession session) {
        if (session.jid() != null) {
            mSessions.remove(key(session.jid()), session);
        }
    }

    private List<XmppSession> sessionsOf(String bareJid) {
        List<XmppSession> list = new ArrayList<>();
        for (XmppSession s : mSessions.values()) {
            if (bare(s.jid()).equals(bareJid)) {
                list.add(s);
            }
        }
        return list;
    }

    /** Handles or routes a stanza from a bound stream. */
    void handle(XmppSession from, XmlElement stanza) {
        stanza.attr("from", from.jid());
        String to = stanza.attr("to");
        if (to == null || serves(to) || bare(to).equals(bare(from.jid()))) {
            handleForServer(from, stanza);
        } else if (bare(to).equals(bare(component))) {
            handleForComponent(from, stanza);
        } else {
            deliver(from, stanza, to);
        }
    }

    private static boolean isRequest(XmlElement stanza) {
        String type = stanza.attr("type");
        return "iq".equals(stanza.name) && ("get".equals(type) || "set".equals(type));
    }

    /** Stanzas for the server itself or for the sender's own account. */
    private void handleForServer(XmppSession from, XmlElement stanza) {
        if ("presence".equals(stanza.name)) {
            // Broadcast to the account's own available resources (RFC 6121 4.2.2, 4.5.2);
            // rosters are kept empty, so there are no contacts to tell.
            for (XmppSession s : sessionsOf(bare(from.jid()))) {
                s.send(stanza.toXml());
            }
            return;
        }
        if (!isRequest(stanza)) {
            return;
        }
        XmlElement query = stanza.firstChild();
        String ns = query == null ? "" : query.namespace;
        switch (ns) {
            case "jabber:iq:roster":
                from.send(result(stanza).add(new XmlElement("query", ns)).toXml());
                break;
            case XmppSession.NS_SESSION:
            case "urn:xmpp:ping":
                from.send(result(stanza).toXml());
                break;
            case "http://jabber.org/protocol/disco#info":
                XmlElement info = new XmlElement("query", ns)
                        .add(new XmlElement("identity", ns).attr("category", "server").attr("type", "im"))
                        .add(new XmlElement("feature", ns).attr("var", ns))
                        .add(new XmlElement("feature", ns).attr("var", "urn:xmpp:ping"));
                from.send(result(stanza).add(info).toXml());
                break;
            case "http://jabber.org/protocol/disco#items":
                from.send(result(stanza).add(new XmlElement("query", ns)).toXml());
                break;
            default:
                from.send(error(stanza, "service-unavailable").toXml());
        }
    }

    /** Stanzas for <domain>@handinhand.<domain>. */
    private void handleForComponent(XmppSession from, XmlElement stanza) {
        XmlElement payload = stanza.firstChild();
        if (!"iq".equals(stanza.name) || payload == null || !NS_WEBRTC.equals(payload.namespace)) {
            if (isRequest(stanza)) {
                from.send(error(stanza, "service-unavailable").toXml());
            }
            return;
        }
        XmlElement answer;
        switch (payload.name) {
            case "register":
                answer = isRequest(stanza) ? register(payload.childText("mobile")) : null;
                break;
            case "register-verify":
                answer = isRequest(stanza)
                        ? verify(payload.childText("mobile"), payload.childText("captcha")) : null;
                break;
            case "conn-stat":
            case "client-log":
                // Sent as type result by the client: recorded, and answered only if asked.
                LOG.info(payload.name + " from " + from.jid() + ": " + payload.toXml());
                if (isRequest(stanza)) {
                    from.send(result(stanza).toXml());
                }
                return;
            default:
                if (isRequest(stanza)) {
                    from.send(error(stanza, "service-unavailable").toXml());
                }
                return;
        }
        if (answer == null) {
            if (isRequest(stanza)) {
                from.send(error(stanza, "bad-request").toXml());
            }
            return;
        }
        from.send(result(stanza).add(answer).toXml());
    }

    private static boolean isPhoneNumber(String mobile) {
        return mobile != null && mobile.length() >= 5 && mobile.length() <= 24
                && mobile.matches("\\+?[0-9]+(-[0-9]+)?");
    }

    /** A fresh code for the number, unless it was sent too many lately. */
    private synchronized XmlElement register(String mobile) {
        if (mobile == null) {
            return null;
        }
        XmlElement answer = new XmlElement("register", NS_WEBRTC);
        if (!isPhoneNumber(mobile)) {
            return answer.setChildText("result", "error: invalid mobile number");
        }
        long now = System.currentTimeMillis();
        Deque<Long> times = mCodeTimes.computeIfAbsent(mobile, m -> new ArrayDeque<>());
        while (!times.isEmpty() && times.peekFirst() <= now - ONE_DAY) {
            times.removeFirst();
        }
        int lastTenMinutes = 0;
        for (long t : times) {
            if (t > now - TEN_MINUTES) {
                lastTenMinutes++;
            }
        }
        if (lastTenMinutes >= MAX_CODES_PER_10_MINUTES) {
            return answer.setChildText("result", "error: SMS exceed max times in 10m");
        }
        if (times.size() >= MAX_CODES_PER_DAY) {
            return answer.setChildText("result", "error: SMS exceed max times");
        }
        times.addLast(now);
        String code = String.format(Locale.ROOT, "%06d", mRandom.nextInt(1000000));
        mCodes.put(mobile, new PendingCode(code, now + CODE_LIFETIME));
        LOG.info("code for " + mobile + ": " + code);
        return answer.setChildText("result", "success").setChildText("captcha", code);
    }

    /** Checks the number's code; on success creates the account and returns its password token. */
    private synchronized XmlElement verify(String mobile, String captcha) {
        if (mobile == null || captcha == null) {
            return null;
        }
        XmlElement answer = new XmlElement("register-verify", NS_WEBRTC);
        PendingCode pending = mCodes.get(mobile);
        if (pending == null || pending.expires < System.currentTimeMillis()) {
            mCodes.remove(mobile);
            return answer.setChildText("result", "error: no valid captcha, request a new one");
        }
        if (!pending.code.equals(captcha.trim())) {
            return answer.setChildText("result", "error: captcha mismatch");
        }
        mCodes.remove(mobile);
        String token = newId() + newId();
        mAccounts.put(mobile, token);
        LOG.info("account " + jid(mobile, domain) + " verified");
        return answer.setChildText("result", "success").setChildText("pwd", token);
    }

    /** Routes a stanza to another account's stream(s). */
    private void deliver(XmppSession from, XmlElement stanza, String to) {
        List<XmppSession> targets;
        if (to.indexOf('/') >= 0) {
            XmppSession target = mSessions.get(key(to));
            targets = new ArrayList<>();
            if (target != null) {
                targets.add(target);
            }
        } else if ("iq".equals(stanza.name)) {
            targets = new ArrayList<>(); // an IQ to a bare JID is the server's to answer
        } else {
            targets = sessionsOf(bare(to));
        }
        if (targets.isEmpty()) {
            String type = stanza.attr("type");
            if (isRequest(stanza) || ("message".equals(stanza.name) && !"error".equals(type))) {
                from.send(error(stanza, "service-unavailable").toXml());
            }
            return;
        }
        XmlElement probe = stanza.firstChild();
        if (isRequest(stanza) && probe != null && "probe".equals(probe.name) && NS_WEBRTC.equals(probe.namespace)) {
            // The connection name is the TURN user name, the credential its password.
            probe.setChildText("connection", newId());
            probe.setChildText("credential", newId() + newId());
            probe.setChildText("turn", mTurn);
        }
        for (XmppSession target : targets) {
            target.send(stanza.toXml());
        }
    }

    /** An empty result for an IQ request, addressed back to its sender. */
    static XmlElement result(XmlElement request) {
        return new XmlElement("iq", XmppSession.NS_CLIENT).attr("type", "result")
                .attr("id", request.attr("id")).attr("from", request.attr("to")).attr("to", request.attr("from"));
    }

    /** An error for a stanza, carrying the original payload back to its sender (RFC 6120 8.3). */
    static XmlElement error(XmlElement stanza, String condition) {
        String type;
        switch (condition) {
            case "bad-request":
                type = "modify";
                break;
            case "not-authorized":
                type = "auth";
                break;
            default:
                type = "cancel";
        }
        XmlElement error = new XmlElement("error", XmppSession.NS_CLIENT).attr("type", type)
                .add(new XmlElement(condition, NS_STANZAS));
        return stanza.copyContent(stanza.name, XmppSession.NS_CLIENT).attr("type", "error")
                .attr("id", stanza.attr("id")).attr("from", stanza.attr("to")).attr("to", stanza.attr("from"))
                .add(error);
    }
}
