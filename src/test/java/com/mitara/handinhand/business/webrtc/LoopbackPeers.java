/*
 * Connects two PeerConnectionClient instances inside the test process without XMPP. connect
 * creates the callee first and then the caller, and the caller makes the offer. The test's event
 * handlers hand each description to relay, and the callee answers an offer. connect and close
 * block through await, which idles the main looper until a client status holds or ten seconds
 * pass.
 */
package com.mitara.handinhand.business.webrtc;

import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Shadows;
import org.webrtc.SessionDescription;

/**
 * Two peer connections in this process, with the signalling done by hand instead of over XMPP:
 * each side's events pass its offer or answer straight to the other client. Candidates are not
 * relayed: XmppRTCClient drops loopback host candidates, and the descriptions carry them anyway.
 */
public final class LoopbackPeers {
    private LoopbackPeers() {
    }

    /**
     * A client other than the app's shared one, for the far phone.
     */
    public static PeerConnectionClient newClient() {
        // Each call returns a new client, separate from the one the app shares.
        return new PeerConnectionClient();
    }

    /**
     * The callee is set up before the caller makes its offer; returns once both are CONNECTED.
     */
    public static void connect(Context context,
            PeerConnectionClient caller, PeerConnectionClient.PeerConnectionEvents callerEvents,
            PeerConnectionClient callee, PeerConnectionClient.PeerConnectionEvents calleeEvents) {
        // An empty ICE server list: both peers are local, so no STUN or TURN server is needed.
        RTCClient.SignalingParameters signaling = new RTCClient.SignalingParameters();
        signaling.iceServers = new ArrayList<>();
        PeerConnectionClient.PeerConnectionParameters calleeParameters =
                new PeerConnectionClient.PeerConnectionParameters();
        // The callee's connection must exist before the caller's offer can be relayed to it.
        callee.createPeerConnectionFactory(context, calleeParameters, calleeEvents);
        callee.createPeerConnection(signaling);
        PeerConnectionClient.PeerConnectionParameters callerParameters =
                new PeerConnectionClient.PeerConnectionParameters();
        // Only the caller's parameters mark it as the caller.
        callerParameters.isCaller = true;
        caller.createPeerConnectionFactory(context, callerParameters, callerEvents);
        caller.createPeerConnection(signaling);
        // The offer starts the exchange: the caller's events relay it, the callee answers, and the
        // answer is relayed back.
        caller.createOffer();
        await("both sides connected", () -> caller.getStatus() == PeerConnectionClient.STATE.CONNECTED
                && callee.getStatus() == PeerConnectionClient.STATE.CONNECTED);
    }

    /**
     * Passes one side's offer or answer to the other client, which answers an offer.
     */
    static void relay(PeerConnectionClient remote, SessionDescription sdp) {
        // The remote description is set first because an answer can only be made once the offer is
        // applied.
        remote.setRemoteDescription(sdp);
        if (sdp.type == SessionDescription.Type.OFFER) {
            remote.createAnswer();
        }
    }

    /**
     * All clients are told to close before any wait, so they shut down together; each must reach
     * UNINIT.
     */
    public static void close(PeerConnectionClient... clients) {
        for (PeerConnectionClient client : clients) {
            client.close();
        }
        for (PeerConnectionClient client : clients) {
            await("closed", () -> client.getStatus() == PeerConnectionClient.STATE.UNINIT);
        }
    }

    /**
     * Waits up to 10 s, running what the main looper has meanwhile.
     */
    public static void await(String what, BooleanSupplier condition) {
        // Idling comes before each check so posted work can satisfy the condition, and a condition
        // met at the deadline still passes. Polls every 10 ms, and an interrupt becomes an
        // AssertionError because await declares no checked exception.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
