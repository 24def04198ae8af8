/*
 * Runs two one-shot XMPP exchanges for phone sign-up: registerSMS asks the server to send a
 * verification code, and verifySMS submits that code and receives a password. Each call builds its
 * own connection that requires TLS, registers a parser for its reply element, and hooks an
 * authenticated callback that sends the request IQ and a stanza listener that reads the reply.
 * Connect and login run on client.mExecutor, and the request goes out only once login
 * authenticates. The reply listener reports to client.mEvent and then disconnects; every failure
 * ends in an onDisconnectedToRoom code.
 */
package com.mitara.handinhand.business.webrtc.xmpp;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.mitara.handinhand.business.webrtc.RTCClient;
import com.mitara.handinhand.business.webrtc.xmpp.packet.Register;
import com.mitara.handinhand.business.webrtc.xmpp.packet.RegisterVerify;
import com.mitara.handinhand.utils.TrackerUtils;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

public class XmppRegistration {

    /**
     * Returns at once. The outcome arrives later through client.mEvent: a numeric
     * onDisconnectedToRoom code on failure, or only a tracker event and an optional debug
     * broadcast on success.
     */
    public static void registerSMS(final RTCClient.RoomConnectionParameters connectionParameters, final XmppRTCClient client) {
        final String phoneNumber = connectionParameters.mPhoneNumber;

        XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder();
        builder.setServiceName(client.mServerAddr);
        builder.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        // Presence is not sent, because the connection only carries one request and its reply.
        builder.setSendPresence(false);

        // NoSuchAlgorithmException and KeyManagementException abort the call as
        // IllegalStateException. Any other exception is only printed, and setup continues.
        try {
            // verify the host name with the platform default verifier
            HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();

            builder.setCustomSSLContext(XmppRTCClient.createSSLContext());
            builder.setHostnameVerifier(verifier);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (KeyManagementException e) {
            throw new IllegalStateException(e);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // These are static Smack settings, so they change the mechanism choice for every
        // connection built afterward in the process, not just this one.
        SASLAuthentication.unBlacklistSASLMechanism("PLAIN");
        SASLAuthentication.blacklistSASLMechanism("DIGEST-MD5");

        // Final so that the listeners and the runnable below all capture and work on the same
        // connection.
        final XMPPTCPConnection loginTCPConnection = new XMPPTCPConnection(builder.build());
        loginTCPConnection.addConnectionListener(new ConnectionListener() {
            @Override
            public void connected(XMPPConnection connection) {
                Log.d("XMPP", "connected");
            }

            @Override
            public void authenticated(XMPPConnection connection, boolean resumed) {
                Log.d("XMPP", "authenticated " + resumed);
                // The request is sent from the authenticated callback, so it can only go out after
                // login() succeeds.
                Register registerRequest = new Register();
                registerRequest.setMobile(phoneNumber);
                // Joins device fields with pipes, giving a form like M|X|B for manufacturer M,
                // model X and board B.
                registerRequest.setModel(Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.BOARD);
                // The recipient is built from mServerName twice, placed around a fixed domain
                // part.
                registerRequest.setTo(client.mServerName + "@handinhand." + client.mServerName);
                // A send failure closes the connection and reports code 30, the same code as a
                // connect or login failure.
                try{loginTCPConnection.sendStanza(registerRequest);}catch (SmackException.NotConnectedException e){
                    e.printStackTrace();
                    loginTCPConnection.disconnect();
                    client.mEvent.onDisconnectedToRoom(30);
                }
            }

            // Close and reconnect events are only logged and passed to no one, so they never reach
            // client.mEvent.
            @Override
            public void connectionClosed() {
                Log.d("XMPP", "connectionClosed");
            }

            @Override
            public void connectionClosedOnError(Exception e) {
                Log.d("XMPP", "connectionClosedOnError " + e);
            }

            @Override
            public void reconnectionSuccessful() {
                Log.d("XMPP", "reconnectionSuccessful");
            }

            @Override
            public void reconnectingIn(int seconds) {
                Log.d("XMPP", "reconnectingIn");
            }

            @Override
            public void reconnectionFailed(Exception e) {
                Log.d("XMPP", "reconnectionFailed");
            }
        });

        // Registers a parser for the register reply element so that incoming replies are built as
        // Register objects, which is what the type filter below matches.
        ProviderManager.addIQProvider(
                "register", "smartisan:webrtc", new Register.Provider());

        loginTCPConnection.addAsyncStanzaListener(new StanzaListener() {
            @Override
            public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
                // The cast relies on the StanzaTypeFilter(Register.class) passed with this
                // listener, which only lets Register instances through.
                Register registerResponse = (Register) packet;
                IQ.Type type = registerResponse.getType();
                if (type == IQ.Type.error) {
                    TrackerUtils.onClickOncePerDayByPhone("get_verification_code_fail");
                    client.mEvent.onDisconnectedToRoom(10);
                } else if (type == IQ.Type.result) {
                    String result = registerResponse.getResult();
                    // The longer message must be tested first, because it contains the shorter
                    // one. Example: "error: SMS exceed max times in 10m" matches the first test
                    // and gives 11; checked the other way round it would give 12.
                    if (!result.equals("success")) {
                        if (result.contains("error: SMS exceed max times in 10m")) {
                            client.mEvent.onDisconnectedToRoom(11);
                        } else if (result.contains("error: SMS exceed max times")) {
                            client.mEvent.onDisconnectedToRoom(12);
                        } else {
                            // Any other non-success text falls back to 10, the same code as an IQ
                            // error.
                            client.mEvent.onDisconnectedToRoom(10);
                        }
                    } else {
                        TrackerUtils.onClickOncePerDayByPhone("get_verification_code_success");
                        String captcha = registerResponse.getCaptcha();
                        // The code is broadcast only when the server returns a non-empty captcha.
                        // setPackage limits delivery to receivers in this app.
                        if (captcha != null && !captcha.isEmpty()) {
                            Intent intent = new Intent("com.mitara.handinhand.DEBUG_RECEIVE_SMS");
                            intent.putExtra("captcha", captcha);
                            intent.setPackage(client.getContext().getPackageName());
                            client.getContext().sendBroadcast(intent);
                        }
                    }
                }
                // Runs for every reply type, so each connection handles exactly one reply and then
                // closes.
                loginTCPConnection.disconnect();
            }
        }, new StanzaTypeFilter(Register.class));

        // Blocking network work runs on the client's executor. This method only builds the
        // connection and registers the listeners.
        client.mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    loginTCPConnection.connect();
                    // A successful login() fires authenticated above, which sends the request.
                    loginTCPConnection.login();
                } catch (SmackException connectFail) {
                    connectFail.printStackTrace();
                    loginTCPConnection.disconnect();
                    client.mEvent.onDisconnectedToRoom(30);
                } catch (IOException e) {
                    e.printStackTrace();
                    loginTCPConnection.disconnect();
                    client.mEvent.onDisconnectedToRoom(30);
                } catch (XMPPException e) {
                    e.printStackTrace();
                    loginTCPConnection.disconnect();
                    client.mEvent.onDisconnectedToRoom(30);
                }
            }
        });
    }

    /**
     * Same setup as registerSMS, but it sends the code the user entered and, on success, hands
     * back a password through onSMSVerified.
     */
    public static void verifySMS(final RTCClient.RoomConnectionParameters connectionParameters, final XmppRTCClient client) {
        final String phoneNumber = connectionParameters.mPhoneNumber;
        // loginPass carries the entered code on input. On success it is overwritten with the
        // server's password.
        final String captcha = connectionParameters.loginPass;
        XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder();
        builder.setServiceName(client.mServerAddr);
        builder.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        builder.setSendPresence(false);

        try {
            // verify the host name with the platform default verifier
            HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();

            builder.setCustomSSLContext(XmppRTCClient.createSSLContext());
            builder.setHostnameVerifier(verifier);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (KeyManagementException e) {
            throw new IllegalStateException(e);
        } catch (Exception e) {
            e.printStackTrace();
        }

        SASLAuthentication.unBlacklistSASLMechanism("PLAIN");
        SASLAuthentication.blacklistSASLMechanism("DIGEST-MD5");

        // Final so that the listeners and the runnable below all capture and work on the same
        // connection.
        final XMPPTCPConnection registerConnection = new XMPPTCPConnection(builder.build());
        registerConnection.addConnectionListener(new ConnectionListener() {
            @Override
            public void connected(XMPPConnection connection) {
                Log.d("XMPP", "connected");
            }

            @Override
            public void authenticated(XMPPConnection connection, boolean resumed) {
                Log.d("XMPP", "authenticated " + resumed);
                // The verify request goes out only after login authenticates, and carries the
                // mobile number and the entered code.
                RegisterVerify registerVerify = new RegisterVerify();
                registerVerify.setMobile(phoneNumber);
                registerVerify.setCaptcha(captcha);
                registerVerify.setTo(client.mServerName + "@handinhand." + client.mServerName);
                try{
                    registerConnection.sendStanza(registerVerify);
                }catch (SmackException.NotConnectedException e){
                    e.printStackTrace();
                    registerConnection.disconnect();
                    client.mEvent.onDisconnectedToRoom(30);
                }
            }

            @Override
            public void connectionClosed() {
                Log.d("XMPP", "connectionClosed");
            }

            @Override
            public void connectionClosedOnError(Exception e) {
                Log.d("XMPP", "connectionClosedOnError " + e);
            }

            @Override
            public void reconnectionSuccessful() {
                Log.d("XMPP", "reconnectionSuccessful");
            }

            @Override
            public void reconnectingIn(int seconds) {
                Log.d("XMPP", "reconnectingIn");
            }

            @Override
            public void reconnectionFailed(Exception e) {
                Log.d("XMPP", "reconnectionFailed");
            }
        });

        // Registers a parser for the register-verify reply element, so replies are built as
        // RegisterVerify objects and match the filter below.
        ProviderManager.addIQProvider(
                "register-verify", "smartisan:webrtc", new RegisterVerify.Provider());

        registerConnection.addAsyncStanzaListener(new StanzaListener() {
            @Override
            public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
                RegisterVerify verifyResponse = (RegisterVerify) packet;
                IQ.Type type = verifyResponse.getType();
                if (type == IQ.Type.result) {
                    String result = verifyResponse.getResult();
                    // A non-success result and an IQ error both report 21. Reply types other than
                    // result and error report nothing, but the connection still closes.
                    if (!result.equals("success")) {
                        client.mEvent.onDisconnectedToRoom(21);
                    } else {
                        // Mutates the caller's parameters object, so the same instance passed to
                        // onSMSVerified now holds the returned password in loginPass.
                        connectionParameters.loginPass = verifyResponse.getPwd();
                        client.mEvent.onSMSVerified(connectionParameters);
                    }
                } else if (type == IQ.Type.error) {
                    client.mEvent.onDisconnectedToRoom(21);
                }
                // Closes after any reply, so each verifySMS call handles a single reply.
                registerConnection.disconnect();
            }
        }, new StanzaTypeFilter(RegisterVerify.class));

        // Connect and login run off the calling thread; any failure disconnects and reports code
        // 30.
        client.mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    registerConnection.connect();
                    registerConnection.login();
                } catch (SmackException connectFail) {
                    connectFail.printStackTrace();
                    registerConnection.disconnect();
                    client.mEvent.onDisconnectedToRoom(30);
                } catch (IOException e) {
                    e.printStackTrace();
                    registerConnection.disconnect();
                    client.mEvent.onDisconnectedToRoom(30);
                } catch (XMPPException e) {
                    e.printStackTrace();
                    registerConnection.disconnect();
                    client.mEvent.onDisconnectedToRoom(30);
                }
            }
        });
    }
}
