/*
 * Checks how RemoteAssistanceManager passes P2PManager callbacks on. The singleton is initialised
 * with the application, and a Screen callback records what it hears. A ServerPresenter with a
 * proxy listener records each listener method it receives as name plus arguments. The test calls
 * the manager's P2PManager callback methods directly and waits through LoopbackPeers.await until
 * the screen has heard four events. It then compares both recordings and checks that unregistering
 * stops the presenter's calls.
 */
package com.mitara.handinhand.business;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.mitara.handinhand.business.webrtc.LoopbackPeers;
import com.mitara.handinhand.business.webrtc.P2PManager;
import com.mitara.handinhand.fragment.helpother.IRemoteClientListener;
import com.mitara.handinhand.fragment.helpother.ServerPresenter;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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
        /**
         * A copy-on-write list, so it can be read while events are still being added.
         */
        final List<String> heard = new CopyOnWriteArrayList<>();

        @Override
        public void onReceivedString(String message) {
            heard.add(message);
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
        // The manager is a shared singleton, so init and registerCallback run again before every
        // test.
        mManager.init(mContext);
        mManager.registerCallback(mScreen);
    }

    @Test
    public void turnsP2PManagerEventsIntoListenerCalls() {
        final List<String> master = new CopyOnWriteArrayList<>();
        ServerPresenter presenter = new ServerPresenter(mContext);
        // The proxy stores "method[args]", using deepToString so byte arrays print their contents;
        // with no arguments, the name alone is stored.
        presenter.setRemoteClientListener((IRemoteClientListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {IRemoteClientListener.class},
                (proxy, method, args) -> {
                    master.add(method.getName() + (args == null ? "" : Arrays.deepToString(args)));
                    return null;
                }));
        presenter.registerListener();

        mManager.onRemoteAnswer(P2PManager.P2PManagerCallback.RemoteAnswer.REMOTE_DENY, 3, 0);
        mManager.onConnectedToRemote(false);
        // The presenter is called with the array and 3, the array's length, not the 7 passed here.
        mManager.onRemoteData(new byte[] {1, 2, 3}, 7);
        mManager.onRemoteString("{\"message_type\":20,\"pre_exit\":true}");
        // Error 12 reaches the screen as "broker error 12" and reaches nothing on the presenter's
        // side.
        mManager.onDisconnectedToRoom(12);
        mManager.onDisconnectedToRemote();
        // Only four of the six events reach Screen; the deny and the data go to the presenter
        // alone.
        LoopbackPeers.await("events", () -> mScreen.heard.size() == 4);

        assertEquals(Arrays.asList(
                "onRemoteClientDenyHelpRequest[3, 0]",
                "onReceiveRemoteScreenRecorderH264Data[[1, 2, 3], 3]",
                "onRemoteClientWantToDisconnect"), master);
        // Not the master: ServerPresenter leaves the connection to ClientPresenter.
        assertEquals(Arrays.asList("connected false", "{\"message_type\":20,\"pre_exit\":true}", "broker error 12",
                "desktop disconnected"), mScreen.heard);

        // After unregistering, a further deny must leave the presenter's record at three entries.
        presenter.unregisterListener();
        mManager.onRemoteAnswer(P2PManager.P2PManagerCallback.RemoteAnswer.REMOTE_DENY, 4, 0);
        // A condition that always holds makes await idle the looper once, flushing anything
        // posted.
        LoopbackPeers.await("nothing more", () -> true);
        assertEquals(3, master.size());
    }
}
