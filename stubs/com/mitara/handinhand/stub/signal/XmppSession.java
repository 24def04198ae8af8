/*
 * Part of the stand-in for the maker's XMPP sign-in/signalling server (see SignalServer): one
 * client's XMPP stream over TCP (RFC 6120): STARTTLS (required), SASL PLAIN or ANONYMOUS, resource
 * binding, then stanzas handed to the server for handling and routing.
 */
package com.mitara.handinhand.stub.signal;

import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLSocket;

final class XmppSession implements Runnable {
    private static final Logger LOG = Logger.getLogger("SignalServer");

    static final String NS_CLIENT = "jabber:client";
    static final String NS_STREAM = "http://etherx.jabber.org/streams";
    static final String NS_STREAM_ERRORS = "urn:ietf:params:xml:ns:xmpp-streams";
    static final String NS_TLS = "urn:ietf:params:xml:ns:xmpp-tls";
    static final String NS_SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
    static final String NS_BIND = "urn:ietf:params:xml:ns:xmpp-bind";
    static final String NS_SESSION = "urn:ietf:params:xml:ns:xmpp-session";

    private final SignalServer mServer;
    private Socket mSocket;
    private Reader mReader;
    private Writer mWriter;
    private boolean mTls;
    /** Localpart of the authenticated account, or a generated one for ANONYMOUS. */
    private String mUser;
    private volatile String mJid;
    private boolean mClosed;

    XmppSession(SignalServer server, Socket socket) {
        mServer = server;
        mSocket = socket;
    }

    /** The bound full JID, or null before resource binding. */
    String jid() {
        return mJid;
    }

    @Override
    public void run() {
        try {
            openReaderAndWriter();
            // Each pass reads one stream; STARTTLS and SASL success restart it.
            while (true) {
                XmlPullParser parser = new MXParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                parser.setInput(mReader);
                if (!openStream(parser) || !readElements(parser)) {
                    break;
                }
            }
        } catch (IOException | XmlPullParserException e) {
            LOG.log(Level.FINE, "stream of " + mJid + " ended", e);
        } finally {
            close();
        }
    }

    private void openReaderAndWriter() throws IOException {
        mReader = new InputStreamReader(mSocket.getInputStream(), StandardCharsets.UTF_8);
        mWriter = new OutputStreamWriter(mSocket.getOutputStream(), StandardCharsets.UTF_8);
    }

    /** Reads the client's stream header and answers with ours and the stream features. */
    private boolean openStream(XmlPullParser parser) throws IOException, XmlPullParserException {
        int event = parser.next();
        while (event != XmlPullParser.START_TAG) {
            if (event == XmlPullParser.END_DOCUMENT) {
                return false;
            }
            event = parser.next();
        }
        String to = parser.getAttributeValue(null, "to");
        String header = "<?xml version='1.0' encoding='UTF-8'?><stream:stream xmlns='" + NS_CLIENT
                + "' xmlns:stream='" + NS_STREAM + "' id='" + mServer.newId() + "' version='1.0'"
                + (to != null ? " from='" + XmlElement.escape(to) + "'" : "") + ">";
        if (!"stream".equals(parser.getName()) || !NS_STREAM.equals(parser.getNamespace())) {
            send(header);
            streamError("invalid-namespace");
            return false;
        }
        if (to != null && !mServer.serves(to)) {
            send(header);
            streamError("host-unknown");
            return false;
        }
        String features;
        if (!mTls) {
            features = "<starttls xmlns='" + NS_TLS + "'><required/></starttls>";
        } else if (mUser == null) {
            features = "<mechanisms xmlns='" + NS_SASL + "'><mechanism>PLAIN</mechanism>"
                    + "<mechanism>ANONYMOUS</mechanism></mechanisms>";
        } else {
            features = "<bind xmlns='" + NS_BIND + "'/><session xmlns='" + NS_SESSION + "'><optional/></session>";
        }
        send(header + "<stream:features>" + features + "</stream:features>");
        return true;
    }

    /**
     * Reads top-level elements until the stream ends (false) or has to be restarted (true).
     */
    private boolean readElements(XmlPullParser parser) throws IOException, XmlPullParserException {
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.END_TAG || event == XmlPullParser.END_DOCUMENT) {
                return false; // </stream:stream> or the socket closed
            }
            if (event != XmlPullParser.START_TAG) {
                continue; // whitespace between stanzas
            }
            XmlElement element = XmlElement.parse(parser);
            if (!mTls) {
                if (!"starttls".equals(element.name) || !NS_TLS.equals(element.namespace)) {
                    streamError("policy-violation");
                    return false;
                }
                send("<proceed xmlns='" + NS_TLS + "'/>");
                startTls();
                return true;
            }
            if (mUser == null) {
                if (!"auth".equals(element.name) || !NS_SASL.equals(element.namespace)) {
                    streamError("not-authorized");
                    return false;
                }
                String failure = authenticate(element);
                if (failure == null) {
                    send("<success xmlns='" + NS_SASL + "'/>");
                    return true;
                }
                send("<failure xmlns='" + NS_SASL + "'><" + failure + "/></failure>");
                continue;
            }
            if (!NS_CLIENT.equals(element.namespace)
                    || !("iq".equals(element.name) || "message".equals(element.name) || "presence".equals(element.name))) {
                streamError("unsupported-stanza-type");
                return false;
            }
            if (mJid == null) {
                bind(element);
            } else {
                mServer.handle(this, element);
            }
        }
    }

    private void startTls() throws IOException {
        SSLSocket ssl = (SSLSocket) mServer.sslContext().getSocketFactory().createSocket(
                mSocket, mSocket.getInetAddress().getHostAddress(), mSocket.getPort(), true);
        ssl.setUseClientMode(false);
        ssl.startHandshake();
        synchronized (this) {
            mSocket = ssl;
            openReaderAndWriter();
        }
        mTls = true;
    }

    /** Checks a SASL auth element; returns null on success, else the SASL failure condition. */
    private String authenticate(XmlElement auth) {
        String mechanism = auth.attr("mechanism");
        String text = auth.text().trim();
        byte[] data;
        try {
            data = text.isEmpty() || "=".equals(text) ? new byte[0] : Base64.getDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            return "incorrect-encoding";
        }
        if ("ANONYMOUS".equals(mechanism)) {
            mUser = "anon-" + mServer.newId();
            return null;
        }
        if (!"PLAIN".equals(mechanism)) {
            return "invalid-mechanism";
        }
        // authzid NUL authcid NUL password (RFC 4616)
        String[] parts = new String(data, StandardCharsets.UTF_8).split("\u0000", -1);
        if (parts.length != 3) {
            return "malformed-request";
        }
        String authzid = parts[0];
        String user = parts[1];
        if (!authzid.isEmpty() && !authzid.equals(user) && !authzid.equals(user + "@" + mServer.domain)) {
            return "invalid-authzid";
        }
        if (!mServer.checkPassword(user, parts[2])) {
            LOG.info("login refused for " + user);
            return "not-authorized";
        }
        mUser = user;
        return null;
    }

    private void bind(XmlElement iq) {
        XmlElement bind = iq.child("bind");
        if (!"iq".equals(iq.name) || !"set".equals(iq.attr("type")) || bind == null || !NS_BIND.equals(bind.namespace)) {
            if ("iq".equals(iq.name)) {
                send(SignalServer.error(iq, "not-authorized").toXml());
            }
            return;
        }
        String resource = bind.childText("resource");
        if (resource == null || resource.trim().isEmpty()) {
            resource = mServer.newId();
        }
        mJid = SignalServer.jid(mUser, mServer.domain) + "/" + resource.trim();
        mServer.bind(this);
        XmlElement jid = new XmlElement("jid", NS_BIND).addText(mJid);
        send(SignalServer.result(iq).add(new XmlElement("bind", NS_BIND).add(jid)).toXml());
        LOG.info("bound " + mJid);
    }

    /** Writes raw XML to the client; a write failure ends the stream. */
    void send(String xml) {
        synchronized (this) {
            if (mClosed) {
                return;
            }
            try {
                mWriter.write(xml);
                mWriter.flush();
                return;
            } catch (IOException e) {
                LOG.log(Level.FINE, "write to " + mJid + " failed", e);
            }
        }
        close();
    }

    void streamError(String condition) {
        send("<stream:error><" + condition + " xmlns='" + NS_STREAM_ERRORS + "'/></stream:error>");
        close();
    }

    /** Ends the stream; safe to call more than once and from any thread. */
    void close() {
        synchronized (this) {
            if (mClosed) {
                return;
            }
            try {
                mWriter.write("</stream:stream>");
                mWriter.flush();
            } catch (IOException | RuntimeException ignored) {
                // the peer is gone already
            }
            mClosed = true;
            try {
                mSocket.close();
            } catch (IOException ignored) {
                // nothing left to release
            }
        }
        mServer.unbind(this);
    }
}
