/*
 * Runs a whole help session on the helper's side, with a loopback peer standing in for the
 * controlled phone. setUp wires the manager's P2PManager to a far client that records what reaches
 * it. session() then drives the call, forces the connection flags by reflection and sends the
 * device info, then waits for the control fragment. Depending on what the local config server
 * serves, or what was stored earlier, the fragment is built from the cloud layout or falls back to
 * the local screen. The tests check the laid-out sizes, the key messages sent back and the fetch
 * counts.
 */
package com.mitara.handinhand.fragment.helpother;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mitara.handinhand.R;
import com.mitara.handinhand.ScreenTests;
import com.mitara.handinhand.activity.HelperOtherActivity;
import com.mitara.handinhand.business.RemoteAssistanceManager;
import com.mitara.handinhand.business.webrtc.LoopbackPeers;
import com.mitara.handinhand.business.webrtc.P2PManager;
import com.mitara.handinhand.business.webrtc.PeerConnectionClient;
import com.mitara.handinhand.business.webrtc.RecordingEvents;
import com.mitara.handinhand.business.webrtc.RelayingP2PManager;
import com.mitara.handinhand.contentprovider.ContactMetaData;
import com.mitara.handinhand.piece.util.ScreenUtil;
import com.mitara.handinhand.widget.TouchViewGroup;

import configserver.ConfigServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The helper's control screen when the phones are OCEAN ones, this process being the helper
 * (HelperOtherActivity): the controlled phone calls for help, the session connects and the
 * controlled phone sends its device info (message type 0), from which the activity loads the cloud
 * layout from the config server stand-in and shows the control fragment. The controlled phone's
 * part comes through RemoteAssistanceManager's P2PManager callback and a loopback data channel.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudControlScreenTest {
    /**
     * The number the remote call comes from.
     */
    private static final String CONTROLLED_PHONE = "13800138000";
    /** What a white OCEAN phone sends as the session opens (sendMessageToMasterViaRtc). */
    private static final String OCEAN_DEVICE_INFO =
            "{\"message_type\":0,\"device_color\":1,\"device_type\":10,\"screen_off\":false}";

    private Application mApp;
    private RemoteAssistanceManager mManager;
    private PeerConnectionClient mNear;
    private PeerConnectionClient mFar;
    private RecordingEvents mControlledPhone;
    private ConfigServer mServer;
    /**
     * The device type in place before setUp, restored in tearDown so later tests in the same
     * process are unaffected.
     */
    private mitara.util.DeviceType mModel;

    @Rule
    public TemporaryFolder mData = new TemporaryFolder();

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        ScreenTests.reset(mApp);
        ScreenTests.consented(mApp);
        ScreenTests.loggedIn(mApp, "13700137000");
        ScreenTests.onWifi(mApp);
        // This phone is an OCEAN one. The maker's DeviceType stand-in reads THIS from Build as it
        // loads, which in this shared sandbox has happened before, so the model is assigned.
        mModel = mitara.util.DeviceType.THIS;
        // The device model is swapped in on the shared static field, so tearDown must put the
        // saved value back.
        mitara.util.DeviceType.THIS = mitara.util.DeviceType.OCEAN;
        // Clears any stored layouts so that every test starts without a cached cloud layout and
        // must fetch one or fall back.
        mApp.getContentResolver().delete(ContactMetaData.LAYOUT_URI, null, null);
        mManager = RemoteAssistanceManager.getInstance();
        mNear = PeerConnectionClient.getInstance();
        mFar = LoopbackPeers.newClient();
        mControlledPhone = new RecordingEvents(mNear);
        // Connects the near and far clients in a loop. Anything the manager sends reaches mFar,
        // and mControlledPhone records what arrives there.
        LoopbackPeers.connect(mApp, mNear, new RelayingP2PManager(mApp, mManager, mFar), mFar, mControlledPhone);
    }

    @After
    public void tearDown() {
        LoopbackPeers.close(mNear, mFar);
        if (mServer != null) {
            mServer.stop();
        }
        mitara.util.DeviceType.THIS = mModel;
        ScreenTests.reset(mApp);
    }

    /**
     * A session as the helper sees it: the controlled phone's call, the call put through (what
     * XmppRTCClient holds once the helper has accepted and the peers connected), the connection
     * and the device info. Returns the control fragment once its entrance animation is over.
     */
    private Fragment session(HelperOtherActivity helper) {
        // The arguments after the number are passed as the code gives them.
        mManager.onRemoteCall(CONTROLLED_PHONE, 7, true);
        // The two fields are set by reflection, so renaming mP2PManager, mXmppRTCClient, mIsMaster
        // or mConnectionBuiltUp breaks this at run time, not at compile time.
        Object xmpp = ReflectionHelpers.getField(ReflectionHelpers.getField(mManager, "mP2PManager"), "mXmppRTCClient");
        ReflectionHelpers.setField(xmpp, "mIsMaster", true);
        ReflectionHelpers.setField(xmpp, "mConnectionBuiltUp", true);
        mManager.onConnectedToRemote(true);
        mFar.sendString(OCEAN_DEVICE_INFO);
        // The first wait is for the fragment to exist and be resumed; the fixed two seconds after
        // it let its entrance animation finish before the view is measured.
        ScreenTests.idleUntil(() -> control(helper) != null && control(helper).isResumed());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        return control(helper);
    }

    private static Fragment control(HelperOtherActivity helper) {
        // The activity adds the control fragment under the tag control, and null means no session
        // screen is shown.
        return helper.getSupportFragmentManager().findFragmentByTag("control");
    }

    private static HelperOtherActivity helper() {
        return Robolectric.buildActivity(HelperOtherActivity.class).setup().get();
    }

    private void serve() throws Exception {
        // Serves the layout files as they are in the shared data folder, on the fixed port the app
        // fetches from.
        mServer = ConfigServer.start(ConfigServer.PORT, Paths.get(ConfigServer.DATA_DIR));
    }

    /** The served layout file, for a case that serves it changed. */
    private static String servedXml() throws Exception {
        return new String(Files.readAllBytes(Paths.get(ConfigServer.DATA_DIR, "handinhand_10_10_0.xml")), StandardCharsets.UTF_8);
    }

    private void serve(String xml) throws Exception {
        Path data = mData.getRoot().toPath();
        // The changed file keeps the served file name so the app asks for it the same way; the
        // server then serves this folder instead of the shared one.
        Files.write(data.resolve("handinhand_10_10_0.xml"), xml.getBytes(StandardCharsets.UTF_8));
        mServer = ConfigServer.start(ConfigServer.PORT, data);
    }

    /** The served layout: touch area, desktop and the keys it adds, at their sizes. */
    private static void assertServedLayout(Fragment control) {
        assertTrue(control instanceof ControlOtherCloudFragment);
        View root = control.getView();
        TouchViewGroup touch = (TouchViewGroup) root.findViewById(R.id.touch_view);
        // Sizes are compared in pixels after the same dp conversion the app uses, so they hold on
        // any screen density.
        assertEquals(ScreenUtil.dip2px(252), touch.getLayoutParams().width);
        assertEquals(ScreenUtil.dip2px(524), touch.getLayoutParams().height);
        RelativeLayout.LayoutParams desktop =
                (RelativeLayout.LayoutParams) root.findViewById(R.id.cc_desktop).getLayoutParams();
        assertEquals(ScreenUtil.dip2px(234), desktop.width);
        assertEquals(ScreenUtil.dip2px(468), desktop.height);
        assertEquals(ScreenUtil.dip2px(88), desktop.topMargin);
        // Volume up and down, power, menu, home and back.
        assertEquals(6, touch.getChildCount());
        assertEquals(ScreenUtil.dip2px(24), homeKey(touch).getLayoutParams().width);
    }

    /** The key the layout centres at the bottom of the touch area. */
    private static View homeKey(ViewGroup touch) {
        for (int i = 0; i < touch.getChildCount(); i++) {
            View key = touch.getChildAt(i);
            // getRule returns 0 when the rule is not set, so the first key with a non-zero
            // CENTER_HORIZONTAL rule counts as the home key.
            if (((RelativeLayout.LayoutParams) key.getLayoutParams()).getRule(RelativeLayout.CENTER_HORIZONTAL) != 0) {
                return key;
            }
        }
        throw new AssertionError("no home key");
    }

    @Test
    public void servedLayoutBuildsTheControlScreenAndItsKeysSendKeys() throws Exception {
        serve();
        HelperOtherActivity helper = helper();

        Fragment control = session(helper);

        assertServedLayout(control);
        View home = homeKey((ViewGroup) control.getView().findViewById(R.id.touch_view));
        // Its normal and pressed images, served by the config server.
        ScreenTests.idleUntil(() -> home.getBackground() instanceof StateListDrawable);
        long now = SystemClock.uptimeMillis();
        // DOWN and UP share a down time and are 50 ms apart, at a point inside the key.
        home.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        home.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        // A single tap is confirmed once the double-tap time is over.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Messages travel the loopback channel off the main thread, so this polls instead of
        // asserting right away.
        LoopbackPeers.await("key sent", () -> keySent() != null);
        assertEquals(3, keySent().getInt("key_code"));
    }

    @Test
    public void hexValuesHiddenAndMirroredKeysAreLaidOutAndACancelledPressEnds() throws Exception {
        // The device type and colour in hex, as ResourceParse documents them; the menu key hidden
        // and the home key mirrored.
        serve(servedXml().replace("<deviceType value=\"10\"", "<deviceType value=\"0xa\"")
                .replace("<deviceColor value=\"1\"", "<deviceColor value=\"0x1\"")
                .replace("background=\"rs/menu\"", "background=\"rs/menu\" visibility=\"s/gone\"")
                .replace("background=\"rs/home\"", "background=\"rs/home\" scaleX=\"-1\""));

        Fragment control = session(helper());

        assertServedLayout(control);
        ViewGroup touch = (ViewGroup) control.getView().findViewById(R.id.touch_view);
        int gone = 0;
        for (int i = 0; i < touch.getChildCount(); i++) {
            gone += touch.getChildAt(i).getVisibility() == View.GONE ? 1 : 0;
        }
        assertEquals(1, gone);
        View home = homeKey(touch);
        // scaleX of -1 mirrors the key horizontally while scaleY stays at its default of 1.
        assertEquals(-1f, home.getScaleX(), 0f);
        assertEquals(1f, home.getScaleY(), 0f);
        // A press that a parent takes over (ACTION_CANCEL) ends like a release.
        long now = SystemClock.uptimeMillis();
        home.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        home.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_CANCEL, 5, 5, 0));
        // After the cancel the key is no longer selected, just as after a release.
        assertFalse(home.isSelected());
    }

    @Test
    public void truncatedLayoutDownloadShowsTheLocalScreen() throws Exception {
        String xml = servedXml();
        // cut is where that tag starts; cut plus 10 ends inside its tag name, which leaves a tag
        // the parser cannot finish.
        int cut = xml.indexOf("<deviceColor value=\"2\"");
        // Cut inside a tag, where the parser fails, then between tags, where it just ends.
        serve(xml.substring(0, cut + 10));
        HelperOtherActivity helper = helper();
        assertTrue(session(helper) instanceof ControlOtherLocalFragment);
        // Hanging up ends the first session so a second one can start in the same activity.
        mManager.onRemoteAnswer(P2PManager.P2PManagerCallback.RemoteAnswer.REMOTE_DISCONNECTED_BY_OTHER, 0, 7);
        ScreenTests.idleUntil(() -> control(helper) == null);
        // The server reads this folder on each request, so rewriting the file changes what the
        // next session downloads without restarting the server.
        Files.write(mData.getRoot().toPath().resolve("handinhand_10_10_0.xml"),
                xml.substring(0, cut).getBytes(StandardCharsets.UTF_8));

        // Cut right before the tag, the file is well formed but stops early, and that still gives
        // the local screen.
        assertTrue(session(helper) instanceof ControlOtherLocalFragment);
    }

    /** The key message (type 14) this phone has sent the controlled one, if any. */
    private JSONObject keySent() {
        try {
            // Returns the first sent message of type 14. A string that is not JSON fails the test
            // instead of being skipped.
            for (String sent : mControlledPhone.strings) {
                JSONObject message = new JSONObject(sent);
                if (message.getInt("message_type") == 14) {
                    return message;
                }
            }
            return null;
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void secondSessionWithTheSameMd5UsesTheStoredLayout() throws Exception {
        serve();
        HelperOtherActivity helper = helper();
        session(helper);
        // The layout must be stored before hanging up, or the second session would not find it and
        // would fetch the XML again.
        waitForBackgroundSave();
        // The controlled phone hangs up.
        mManager.onRemoteAnswer(P2PManager.P2PManagerCallback.RemoteAnswer.REMOTE_DISCONNECTED_BY_OTHER, 0, 7);
        ScreenTests.idleUntil(() -> control(helper) == null);

        Fragment control = session(helper);

        // The descriptor is fetched once per session, so twice, but the XML only once, because the
        // second session's MD5 matches the stored layout.
        assertEquals(2, mServer.descriptorFetches());
        assertEquals(1, mServer.xmlFetches());
        assertServedLayout(control);
    }

    @Test
    public void withoutServerOrStoredLayoutTheLocalScreenIsShown() {
        // No server is started and setUp cleared stored layouts, so nothing can be fetched or
        // loaded and mServer stays null for tearDown.
        Fragment control = session(helper());

        assertTrue(control instanceof ControlOtherLocalFragment);
    }

    /** The engine stores a server result on AsyncTask's serial executor: wait for the task after it. */
    private static void waitForBackgroundSave() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // AsyncTask.execute queues on the serial executor, so this countdown runs only after every
        // task queued before it, the save included.
        AsyncTask.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }
}
