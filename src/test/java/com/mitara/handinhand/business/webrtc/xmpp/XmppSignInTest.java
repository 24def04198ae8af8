package com.mitara.handinhand.business.webrtc.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mitara.handinhand.business.webrtc.xmpp.packet.Probe;
import com.mitara.handinhand.business.webrtc.xmpp.packet.Register;
import com.mitara.handinhand.business.webrtc.xmpp.packet.RegisterVerify;
import com.mitara.handinhand.stub.signal.SignalServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import java.security.cert.CertificateFactory;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Signs up and logs in against the signalling server stand-in the way XmppRegistration and
 * XmppRTCClient do (same connection settings, the project's own packet classes).
 */
@RunWith(RobolectricTestRunner.class)
public class XmppSignInTest {
    private static final String SERVER_ADDR = "signal-server.example";
    private static final String SERVER_NAME = "signal-0";
    private static final String COMPONENT = SERVER_NAME + "@handinhand." + SERVER_NAME;

    private SignalServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = SignalServer.start();
        ProviderManager.addIQProvider("register", "smartisan:webrtc", new Register.Provider());
        ProviderManager.addIQProvider("register-verify", "smartisan:webrtc", new RegisterVerify.Provider());
        ProviderManager.addIQProvider("probe", "smartisan:webrtc", new Probe.Provider());
        SASLAuthentication.unBlacklistSASLMechanism("PLAIN");
        SASLAuthentication.blacklistSASLMechanism("DIGEST-MD5");
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** Trusts only the stand-in's CA, the certificate XmppRTCClient.SERVER_CRT carries. */
    private static SSLContext sslContext() throws Exception {
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null, null);
        try (InputStream in = new FileInputStream("stubs/signal/ca.pem")) {
            trust.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        return context;
    }

    private static XMPPTCPConnection connection(String login, String pass) throws Exception {
        XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder();
        if (login != null) {
            builder.setUsernameAndPassword(login, pass);
            builder.setResource("hih");
        } else {
            builder.setSendPresence(false);
        }
        builder.setServiceName(SERVER_ADDR);
        builder.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        builder.setCustomSSLContext(sslContext());
        builder.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
        XMPPTCPConnection connection = new XMPPTCPConnection(builder.build());
        connection.connect();
        connection.login();
        return connection;
    }

    /** Anonymous register and register-verify, as XmppRegistration sends them; returns <pwd>. */
    private static String signUp(String phone) throws Exception {
        XMPPTCPConnection anonymous = connection(null, null);
        try {
            Register register = new Register();
            register.setMobile(phone);
            register.setModel("robolectric");
            register.setTo(COMPONENT);
            Register sent = anonymous.createPacketCollectorAndSend(register).nextResultOrThrow();
            assertEquals("success", sent.getResult());

            RegisterVerify verify = new RegisterVerify();
            verify.setMobile(phone);
            verify.setCaptcha(sent.getCaptcha());
            verify.setTo(COMPONENT);
            RegisterVerify verified = anonymous.createPacketCollectorAndSend(verify).nextResultOrThrow();
            assertEquals("success", verified.getResult());
            return verified.getPwd();
        } finally {
            anonymous.disconnect();
        }
    }

    @Test
    public void registersVerifiesAndLogsIn() throws Exception {
        String phone = "+86-13800138000";
        XMPPTCPConnection connection = connection(phone, signUp(phone));
        assertEquals(phone + "@" + SERVER_NAME + "/hih", connection.getUser());
        connection.disconnect();
    }

    @Test
    public void probeToOfflineNumberErrors() throws Exception {
        String phone = "+86-13800138001";
        XMPPTCPConnection connection = connection(phone, signUp(phone));
        PacketCollector answers = connection.createPacketCollector(new StanzaTypeFilter(Probe.class));
        Probe probe = new Probe();
        probe.setType(IQ.Type.get);
        probe.setContinue(true);
        probe.setMaster(true);
        probe.setProbe_id(1);
        probe.setTo("+86-13900139000@" + SERVER_NAME + "/hih");
        connection.sendStanza(probe);

        Probe answer = answers.nextResult(5000);
        assertEquals(IQ.Type.error, answer.getType());
        assertEquals(XMPPError.Condition.service_unavailable, answer.getError().getCondition());
        assertTrue(answer.getFrom().startsWith("+86-13900139000@"));
        connection.disconnect();
    }
}
