package com.mitara.handinhand.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.mitara.handinhand.business.webrtc.LoopbackPeers;
import com.mitara.handinhand.business.webrtc.P2PManager;
import com.mitara.handinhand.business.webrtc.PeerConnectionClient;
import com.mitara.handinhand.business.webrtc.RecordingEvents;
import com.mitara.handinhand.business.webrtc.RelayingP2PManager;
import com.mitara.handinhand.fragment.helpother.IRemoteClientListener;
import com.mitara.handinhand.fragment.helpother.ServerPresenter;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteAssistanceManagerTest {
    private Context mContext;
    private RemoteAssistanceManager mManager;
    private final Screen mScreen = new Screen();

    /**
     * A screen's listener: what it hears, in order.
     */
    private static class Screen extends RemoteCallbacksWrapper {
        final List<String> heard = new CopyOnWriteArrayList<>();
        final List<MotionEvent> touches = new CopyOnWriteArrayList<>();

        @Override
        public void onReceivedString(String message) {
            heard.add(message);
        }

        @Override
        public void onRemoteDesktopRequest() {
            heard.add("desktop request");
        }

        @Override
        public void onReceiverMotionEventFromMaster(MotionEvent event) {
            touches.add(event);
        }

        @Override
        public void onConnectToRemoteSuccess(boolean initial) {
            heard.add("connected " + initial);
        }

        @Override
        public void onBrokerError(int errorType) {
            heard.add("broker error " + errorType);
        }

        @Override
        public void onRemoteDesktopDisconnected() {
            heard.add("desktop disconnected");
        }
    }

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mManager = RemoteAssistanceManager.getInstance();
        mManager.init(mContext);
        mManager.registerCallback(mScreen);
    }

    @Test
    public void turnsP2PManagerEventsIntoListenerCalls() {
        final List<String> master = new CopyOnWriteArrayList<>();
        ServerPresenter presenter = new ServerPresenter(mContext);
        presenter.setRemoteClientListener((IRemoteClientListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {IRemoteClientListener.class},
                (proxy, method, args) -> {
                    master.add(method.getName() + (args == null ? "" : Arrays.deepToString(args)));
                    return null;
                }));
        presenter.registerListener();

        mManager.onRemoteAnswer(P2PManager.P2PManagerCallback.RemoteAnswer.REMOTE_DENY, 3, 0);
        mManager.onConnectedToRemote(false);
        mManager.onRemoteData(new byte[] {1, 2, 3}, 7);
        mManager.onRemoteString("{\"message_type\":20,\"pre_exit\":true}");
        mManager.onDisconnectedToRoom(12);
        mManager.onDisconnectedToRemote();
        LoopbackPeers.await("events", () -> mScreen.heard.size() == 4);

        assertEquals(Arrays.asList(
                "onRemoteClientDenyHelpRequest[3, 0]",
                "onReceiveRemoteScreenRecorderH264Data[[1, 2, 3], 3]",
                "onRemoteClientWantToDisconnect"), master);
        // Not the master: ServerPresenter leaves the connection to ClientPresenter.
        assertEquals(Arrays.asList("connected false", "{\"message_type\":20,\"pre_exit\":true}", "broker error 12",
                "desktop disconnected"), mScreen.heard);

        presenter.unregisterListener();
        mManager.onRemoteAnswer(P2PManager.P2PManagerCallback.RemoteAnswer.REMOTE_DENY, 4, 0);
        LoopbackPeers.await("nothing more", () -> true);
        assertEquals(3, master.size());
    }

    @Test
    public void controlledSideAnswersTheDesktopRequestAndTakesTheMastersInput() throws Exception {
        // This phone is the controlled one; the far client is the master's.
        PeerConnectionClient near = PeerConnectionClient.getInstance();
        PeerConnectionClient far = LoopbackPeers.newClient();
        RecordingEvents masterPhone = new RecordingEvents(near);
        LoopbackPeers.connect(mContext, near, new RelayingP2PManager(mContext, mManager, far), far, masterPhone);
        try {
            far.sendString("{\"message_type\":12,\"mirror_width\":720,\"mirror_height\":1280}");
            LoopbackPeers.await("answer", () -> masterPhone.strings.size() == 1);
            assertEquals(15, new JSONObject(masterPhone.strings.get(0)).getInt("message_type"));
            assertEquals(Arrays.asList("desktop request"), mScreen.heard);

            // What the master's manager sends, played back from the master's phone.
            mManager.sendMotionEvent(MotionEvent.obtain(100, 150, MotionEvent.ACTION_MOVE, 10.5f, 20.25f, 0));
            mManager.sendKeyEvent((short) KeyEvent.KEYCODE_BACK);
            LoopbackPeers.await("master's input", () -> masterPhone.strings.size() == 3);
            JSONObject key = new JSONObject(masterPhone.strings.get(2));
            assertEquals(14, key.getInt("message_type"));
            assertEquals(KeyEvent.KEYCODE_BACK, key.getInt("key_code"));
            far.sendString(masterPhone.strings.get(1));
            far.sendString(masterPhone.strings.get(2));
            far.sendString("{\"message_type\":9}");

            LoopbackPeers.await("touch", () -> mScreen.touches.size() == 1 && mScreen.heard.size() == 2);
            MotionEvent touch = mScreen.touches.get(0);
            assertEquals(MotionEvent.ACTION_MOVE, touch.getAction());
            assertEquals(10.5f, touch.getX(), 0);
            assertEquals(20.25f, touch.getY(), 0);
            assertEquals(666, touch.getDeviceId());
            assertEquals(50, touch.getEventTime() - touch.getDownTime());
            // The key was injected, not passed on.
            assertEquals("{\"message_type\":9}", mScreen.heard.get(1));

            mManager.setClientPreExiting(true);
            LoopbackPeers.await("pre-exit", () -> masterPhone.strings.size() == 4);
            JSONObject preExit = new JSONObject(masterPhone.strings.get(3));
            assertEquals(20, preExit.getInt("message_type"));
            assertTrue(preExit.getBoolean("pre_exit"));
        } finally {
            LoopbackPeers.close(near, far);
        }
    }
}
