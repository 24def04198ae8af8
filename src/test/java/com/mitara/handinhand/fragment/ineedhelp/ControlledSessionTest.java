/*
 * Robolectric tests of how the controlled phone reacts to a helper over a loopback link. setUp
 * resets static state, connects the app's singleton client to a fresh far client through
 * RelayingP2PManager, starts the session and waits for its FloattingView window. tearDown ends the
 * session and waits for that window to go. The tests read what this phone reports from
 * mHelperPhone.strings. fromHelper runs the helper's own sending code, captures its output and
 * replays it from the far client so it arrives as incoming traffic. Assertions check shadows: wake
 * locks, reboot reasons, alert dialogs and injected input.
 */
package com.mitara.handinhand.fragment.ineedhelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.mitara.handinhand.HIHApp;
import com.mitara.handinhand.R;
import com.mitara.handinhand.business.RemoteAssistanceManager;
import com.mitara.handinhand.business.controlled.plugins.FloattingView;
import com.mitara.handinhand.business.controlled.plugins.TouchTraceWindow;
import com.mitara.handinhand.business.webrtc.LoopbackPeers;
import com.mitara.handinhand.business.webrtc.P2PManager;
import com.mitara.handinhand.business.webrtc.PeerConnectionClient;
import com.mitara.handinhand.business.webrtc.RecordingEvents;
import com.mitara.handinhand.business.webrtc.RelayingP2PManager;
import com.mitara.handinhand.phone.RecordingInputManager;
import com.mitara.handinhand.utils.Contact;
import com.mitara.handinhand.utils.HandInHandSecureUtils;
import com.mitara.handinhand.utils.OtherUtils;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadow.api.Shadow;

/**
 * The controlled phone's side of a session beyond SessionTest's: screen off and the helper's
 * wake-up, the helper's reboot, the secure-app guard. This process is that phone: the session
 * starts as the accepted call starts it (HIHApp.onControlStart), and the far client plays the
 * helper. What the helper sends is made by the project's own sending code here, then played back
 * from the far phone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingInputManager.class)
public class ControlledSessionTest {
    private Context mContext;
    private RemoteAssistanceManager mManager;
    private PeerConnectionClient mNear;
    private PeerConnectionClient mFar;
    /**
     * Built on mNear; its strings list is read in order as the messages this phone sent, and
     * fromHelper removes what it replays so tests count only this phone's own reports.
     */
    private RecordingEvents mHelperPhone;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mManager = RemoteAssistanceManager.getInstance();
        // Cleared so each test counts injections from zero; the secure-app test expects exactly
        // one.
        RecordingInputManager.injected.clear();
        // Each test is a fresh process: no guard helper nor injected touch from an earlier one.
        ReflectionHelpers.setStaticField(HandInHandSecureUtils.class, "mHandInHandSecureUtils", null);
        ReflectionHelpers.setStaticField(TouchTraceWindow.class, "sLastInjectTime", -1L);
        // The near side is the app's singleton client, reused across tests, while the far side is
        // created fresh for each test.
        mNear = PeerConnectionClient.getInstance();
        mFar = LoopbackPeers.newClient();
        mHelperPhone = new RecordingEvents(mNear);
        LoopbackPeers.connect(mContext, mNear, new RelayingP2PManager(mContext, mManager, mFar), mFar, mHelperPhone);
        // Starts the session as an accepted call would; the link must already be connected here,
        // since the session's traffic goes through it.
        HIHApp.getInstance().onControlStart(Contact.create("1", "13800000001"));
        // The floating window is the sign the session is up; tests and tearDown rely on its
        // presence and absence.
        LoopbackPeers.await("session started", () -> windowOf(FloattingView.class) != null);
    }

    @After
    public void tearDown() {
        // A session still on ends as when the helper hangs up, so none outlives its test.
        mManager.onRemoteAnswer(P2PManager.P2PManagerCallback.RemoteAnswer.REMOTE_DISCONNECTED_BY_OTHER, 0, 0);
        LoopbackPeers.await("stopped", () -> windowOf(FloattingView.class) == null);
        // Closed only after the window is gone, so the stop has run before the link is torn down.
        LoopbackPeers.close(mNear, mFar);
    }

    /**
     * Runs what the helper's code sends, and plays it back from the helper's phone.
     */
    private JSONObject fromHelper(Runnable send) throws Exception {
        // The helper's message is appended after whatever this phone has already reported. In
        // helperCancelsTheSecureAppGuard, for example, the list holds 1 entry, the new one lands
        // at index 1, and removing it brings the size back to 1.
        int before = mHelperPhone.strings.size();
        send.run();
        LoopbackPeers.await("sent", () -> mHelperPhone.strings.size() > before);
        String message = mHelperPhone.strings.remove(before);
        // Sent from the far client, so this phone receives it as if the helper's phone had sent
        // it.
        mFar.sendString(message);
        return new JSONObject(message);
    }

    /**
     * Walks the views added through the window manager's shadow and returns the first instance of
     * the type, or null when none is attached.
     */
    private View windowOf(Class<? extends View> type) {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (type.isInstance(view)) {
                return view;
            }
        }
        return null;
    }


    @Test
    public void screenOffIsReportedAndTheHelperWakesThePhone() throws Exception {
        mContext.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Exactly one report is expected from the broadcast, with no other traffic before it.
        LoopbackPeers.await("screen off", () -> mHelperPhone.strings.size() == 1);
        assertEquals(4, new JSONObject(mHelperPhone.strings.get(0)).getInt("message_type"));

        // Code 6 is produced by the helper's sending path; the check that follows expects it to
        // make this phone take a wake lock tagged HandInHand.
        fromHelper(() -> OtherUtils.sendMessageToControlled(6));
        LoopbackPeers.await("woken", () -> "HandInHand".equals(
                shadowOf(ShadowPowerManager.getLatestWakeLock()).getTag()));
        // The lock is held exactly once, so a duplicate acquire would fail the test.
        assertEquals(1, shadowOf(ShadowPowerManager.getLatestWakeLock()).getTimesHeld());
    }

    @Test
    public void helperRebootsThePhone() throws Exception {
        // After code 3 the session must stop (its window goes) and exactly one reboot with this
        // reason must be recorded.
        fromHelper(() -> OtherUtils.sendMessageToControlled(3));
        LoopbackPeers.await("stopped", () -> windowOf(FloattingView.class) == null);
        assertEquals(java.util.Arrays.asList("Master_Reboot_From_Remote"),
                shadowOf((PowerManager) mContext.getSystemService(Context.POWER_SERVICE)).getRebootReasons());
    }

    private AlertDialog openSecureApp() {
        // Bringing up an activity whose component is the guarded package's launcher is what makes
        // the guard dialog appear.
        Robolectric.buildActivity(Activity.class, new Intent().setComponent(
                new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI"))).setup();
        LoopbackPeers.await("guard shown", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void tap(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the click posted to the main looper, so the dialog's new state can be checked
        // right after.
        ShadowLooper.idleMainLooper();
    }

    private static CharSequence messageOf(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText();
    }

    @Test
    public void secureAppIsGuardedAndOnlyThisPhonesUserOpensIt() throws Exception {
        // An ACTION_UP at (10, 10) sent through the helper path; once injected here, it makes the
        // helper's touch recent for the guard's check.
        fromHelper(() -> mManager.sendMotionEvent(MotionEvent.obtain(100, 100, MotionEvent.ACTION_UP, 10, 10, 0)));
        LoopbackPeers.await("injected", () -> RecordingInputManager.injected.size() == 1);
        AlertDialog guard = openSecureApp();
        LoopbackPeers.await("helper told", () -> mHelperPhone.strings.size() == 1);
        JSONObject shown = new JSONObject(mHelperPhone.strings.get(0));
        assertEquals(16, shown.getInt("message_type"));
        // The report names the guarded package that was opened.
        assertEquals("com.tencent.mm", shown.getString("app_name"));

        // Right after the helper's touch, a tap on OK counts as the helper's and is ignored.
        CharSequence first = messageOf(guard);
        tap(guard);
        assertEquals(first, messageOf(guard));
        // Advances the main looper's clock by one second, moving the next tap out of the window
        // that follows the helper's touch.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The helper is a stranger here, so this phone's user confirms twice.
        tap(guard);
        // A changed message means the first confirmation was taken and a second one is asked.
        assertFalse(first.equals(messageOf(guard)));
        tap(guard);
        // The second confirmation both closes the guard and sends one more report.
        LoopbackPeers.await("helper told", () -> mHelperPhone.strings.size() == 2 && !guard.isShowing());
        JSONObject dismissed = new JSONObject(mHelperPhone.strings.get(1));
        assertEquals(17, dismissed.getInt("message_type"));
        // The closing report says the app was let open.
        assertTrue(dismissed.getBoolean("is_open"));
    }

    @Test
    public void helperCancelsTheSecureAppGuard() throws Exception {
        AlertDialog guard = openSecureApp();
        LoopbackPeers.await("helper told", () -> mHelperPhone.strings.size() == 1);
        // Sent while the guard is showing, after its shown report has been counted.
        fromHelper(() -> OtherUtils.sendMessageToControlled(18));
        // The guard closes half a second after the helper's cancel.
        LoopbackPeers.await("guard closed", () -> {
            // Each poll advances the looper by 100 ms, so the half-second close is reached in
            // about five polls.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return !guard.isShowing();
        });
    }
}
