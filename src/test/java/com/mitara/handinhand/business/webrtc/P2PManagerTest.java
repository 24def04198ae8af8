/*
 * Checks that a frame sent by P2PManager through the shared PeerConnectionClient arrives whole at
 * a second client that LoopbackPeers joins to it in a loop. Each side's RelayingP2PManager hands
 * its local description straight to the opposite client. One proxy callback records the arguments
 * of every onRemoteData call on either side. The sender must be the shared instance, because
 * P2PManager sends only through it, so the receiver is a separately created client. tearDown
 * closes both clients after every test.
 */
package com.mitara.handinhand.business.webrtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class P2PManagerTest {
    // P2PManager always sends through the shared client.
    private final PeerConnectionClient mSender = PeerConnectionClient.getInstance();
    private final PeerConnectionClient mReceiver = LoopbackPeers.newClient();

    @After
    public void tearDown() {
        LoopbackPeers.close(mSender, mReceiver);
    }

    @Test
    public void reassemblesFramesSentInChunks() {
        Context context = RuntimeEnvironment.getApplication();
        // Copy-on-write because onRemoteData can run on the client's thread while the test thread
        // polls the size.
        final List<Object[]> frames = new CopyOnWriteArrayList<>();
        // The proxy stands for the whole callback interface but records only onRemoteData. Each
        // entry is that call's raw argument array: the frame bytes first, then the frame index.
        P2PManager.P2PManagerCallback frameRecorder = (P2PManager.P2PManagerCallback) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {P2PManager.P2PManagerCallback.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("onRemoteData")) {
                        frames.add(args);
                    }
                    return null;
                });
        // Each manager relays to the client on the opposite side: sending points at mReceiver, and
        // receiving points at mSender.
        P2PManager sending = new RelayingP2PManager(context, frameRecorder, mReceiver);
        P2PManager receiving = new RelayingP2PManager(context, frameRecorder, mSender);
        LoopbackPeers.connect(context, mSender, sending, mReceiver, receiving);

        // 40000 bytes go as three chunks, the first opening with the length.
        byte[] keyFrame = new byte[40000];
        // Casting i * 7 to byte wraps, which gives a pattern that varies from byte to byte, so a
        // dropped or reordered chunk changes the array. For example, i = 40 gives 280, which is
        // stored as 24.
        for (int i = 0; i < keyFrame.length; i++) {
            keyFrame[i] = (byte) (i * 7);
        }
        byte[] smallFrame = {9, 8, 7};
        // Only a non-negative return counts as sent. The key frame goes first, so it is expected
        // first on the far side.
        assertTrue(sending.sendH264DataControlled(keyFrame, 0) >= 0);
        assertTrue(sending.sendH264DataControlled(smallFrame, 1) >= 0);

        // Delivery over the data channel is asynchronous, so the test polls instead of asserting
        // at once. The index checks below rely on frame 0 being recorded before frame 1.
        LoopbackPeers.await("two frames", () -> frames.size() == 2);
        assertArrayEquals(keyFrame, (byte[]) frames.get(0)[0]);
        assertEquals(0, frames.get(0)[1]);
        assertArrayEquals(smallFrame, (byte[]) frames.get(1)[0]);
        assertEquals(1, frames.get(1)[1]);
    }
}
