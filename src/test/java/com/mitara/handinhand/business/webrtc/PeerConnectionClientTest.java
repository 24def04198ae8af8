package com.mitara.handinhand.business.webrtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.nio.ByteBuffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PeerConnectionClientTest {
    private final PeerConnectionClient mCaller = LoopbackPeers.newClient();
    private final PeerConnectionClient mCallee = LoopbackPeers.newClient();
    private final RecordingEvents mCallerEvents = new RecordingEvents(mCallee);
    private final RecordingEvents mCalleeEvents = new RecordingEvents(mCaller);

    @After
    public void tearDown() {
        LoopbackPeers.close(mCaller, mCallee);
    }

    @Test
    public void carriesFramesInChunksAndStringsBothWays() {
        Context context = RuntimeEnvironment.getApplication();
        LoopbackPeers.connect(context, mCaller, mCallerEvents, mCallee, mCalleeEvents);

        byte[] frame = new byte[40000];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (byte) (i * 31);
        }
        assertTrue(mCaller.send(ByteBuffer.wrap(frame), 1) >= 0);
        mCallee.sendString("{\"message_type\":15}");
        mCaller.sendString(new byte[] {1, 2, 3});

        LoopbackPeers.await("frame", () -> mCalleeEvents.data().length == frame.length);
        assertArrayEquals(frame, mCalleeEvents.data());
        for (int size : mCalleeEvents.chunkSizes) {
            assertTrue(size <= 16 * 1024);
        }
        LoopbackPeers.await("string", () -> mCallerEvents.strings.size() == 1);
        assertEquals("{\"message_type\":15}", mCallerEvents.strings.get(0));
        LoopbackPeers.await("bytes", () -> mCalleeEvents.bytes.size() == 1);
        assertArrayEquals(new byte[] {1, 2, 3}, mCalleeEvents.bytes.get(0));
        // Each side reports the loopback pair it connected over.
        LoopbackPeers.await("statistics", () -> mCallerEvents.statistics.size() == 1);
        assertTrue(mCallerEvents.statistics.get(0).startsWith("127.0.0.1:"));
    }
}
