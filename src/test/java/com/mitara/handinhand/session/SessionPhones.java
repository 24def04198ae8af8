/*
 * Holds the scripts for the two sides of a remote-help session; each test method is one phone's
 * part and is paired with the other side's method by SessionTest. The sides keep step through
 * Phone.signal and Phone.awaitSignal on the peer's name, and each signal one side sends is awaited
 * by the other in the same order, so a script that leaves one out leaves its partner waiting.
 * askForHelp and acceptTheCall bring each phone into the session, and awaitTheStream and
 * awaitTheEnd check its start and end. The remaining helpers drive taps, menus, dialogs and
 * windows through Robolectric shadows, and every wait is a named condition given to Phone.await.
 */
package com.mitara.handinhand.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;

import com.mitara.handinhand.DisplayHelper;
import com.mitara.handinhand.R;
import com.mitara.handinhand.activity.ClientActivity;
import com.mitara.handinhand.activity.HomeActivity;
import com.mitara.handinhand.business.MuteManager;
import com.mitara.handinhand.business.controlled.plugins.FloattingView;
import com.mitara.handinhand.business.controlled.plugins.TouchTraceWindow;
import com.mitara.handinhand.fragment.RingingFragment;
import com.mitara.handinhand.fragment.helpother.ControlOtherLocalFragment;
import com.mitara.handinhand.phone.HostCodecs;
import com.mitara.handinhand.phone.Phone;
import com.mitara.handinhand.phone.RecordingInputManager;
import com.mitara.handinhand.utils.UserUtils;
import com.mitara.handinhand.widget.TouchViewGroup;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The phones of SessionTest, each played in a process of its own. The asker (OSBORN) calls its
 * earlier helper (T2), who accepts; the session then runs as each script says. Settings: number,
 * other (the account of the other phone), peer (its name, for signals). On the asker the platform
 * keeps the input it is asked to inject (RecordingInputManager).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingInputManager.class)
public class SessionPhones {
    /** The screens of the two models: 1080x2160 and 1080x1920 pixels. */
    private static final String OSBORN_SCREEN = "w360dp-h720dp-xxhdpi";
    private static final String T2_SCREEN = "w360dp-h640dp-xxhdpi";

    static {
        // Sends Robolectric's captured log output to standard output, so the app's log calls
        // appear in each phone process's console.
        ShadowLog.stream = System.out;
    }

    /**
     * The helper's touch and key reach this phone as injected input, at the same place on its
     * screen; voice and doodle follow the helper's menu; the helper's hang-up ends the session.
     */
    @Test
    @Config(qualifiers = OSBORN_SCREEN)
    public void isControlled() {
        // Nothing shown clears the injected list, so the indices below count from the first event
        // injected in this process.
        Phone phone = askForHelp();
        List<InputEvent> injected = RecordingInputManager.injected;
        // The helper's one centre tap arrives as a down and an up, at indices 0 and 1.
        phone.await("the helper's touch", () -> injected.size() == 2);
        // The expected point is the centre of the display size DisplayHelper reports. With
        // 1080x2160, as the asker's qualifiers give, both events must sit at (540, 1080), although
        // the helper tapped the centre of its own view.
        Point display = DisplayHelper.getInstance().getDisplaySize(phone.app());
        assertTouch((MotionEvent) injected.get(0), MotionEvent.ACTION_DOWN, display.x / 2f, display.y / 2f);
        assertTouch((MotionEvent) injected.get(1), MotionEvent.ACTION_UP, display.x / 2f, display.y / 2f);
        // Releases the matching awaitSignal in controlsAndHangsUp; without it the helper never
        // moves on to its next action.
        Phone.signal("touched");

        // The helper's home button arrives as a HOME key down and up, at indices 2 and 3.
        phone.await("the helper's key", () -> injected.size() == 4);
        assertEquals(KeyEvent.KEYCODE_HOME, ((KeyEvent) injected.get(2)).getKeyCode());
        assertEquals(KeyEvent.ACTION_DOWN, ((KeyEvent) injected.get(2)).getAction());
        assertEquals(KeyEvent.ACTION_UP, ((KeyEvent) injected.get(3)).getAction());
        Phone.signal("pressed");

        // Voice off must show both ways: the global voice flag clears and a toast with the stop
        // text appears.
        phone.await("voice off", () -> !MuteManager.getInstance().isGlobalVoiceOn());
        assertEquals(phone.app().getString(R.string.controlled_audio_stop), phone.latestToast());
        Phone.signal("muted");

        // The trace window is looked up before any wait, so it must already be added once the
        // session is on; otherwise window returns null and the cast call throws. Its second child
        // is the layer whose visibility is checked.
        View doodle = ((ViewGroup) window(phone, TouchTraceWindow.class)).getChildAt(1);
        phone.await("doodle on", () -> doodle.getVisibility() == View.VISIBLE);
        Phone.signal("doodling");
        // The touch made while doodling is drawn only; the next one, after doodling, is injected.
        phone.await("the touch after doodling", () -> injected.size() == 6);
        assertTouch((MotionEvent) injected.get(4), MotionEvent.ACTION_DOWN, display.x / 2f, display.y / 2f);
        // Switching doodling off again hides that layer.
        assertEquals(View.GONE, doodle.getVisibility());

        // The helper hangs up next; awaitTheEnd then signals "ended", which controlsAndHangsUp
        // waits for last.
        awaitTheEnd(phone);
    }

    /**
     * The helper sees this phone's screen, touches it, presses home, turns voice off, doodles,
     * opens and cancels the exit dialog (pause, then resume: the stream starts again), and hangs
     * up.
     */
    @Test
    @Config(qualifiers = T2_SCREEN)
    public void controlsAndHangsUp() {
        // HostCodecs.install comes before the call so that the decoders the session creates appear
        // in decoderFormats and decoderSurfaces.
        Phone phone = new Phone("t2");
        HostCodecs.install();
        HomeActivity home = acceptTheCall(phone);
        ControlOtherLocalFragment control = awaitTheStream(phone, home);
        View screen = control.getView();
        // This is the format of the first decoder configured. csd-0 is MediaFormat's key for
        // codec-specific data, so the decoder was set up with the stream's codec config.
        MediaFormat stream = HostCodecs.decoderFormats.get(0);
        assertEquals(360, stream.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(640, stream.getInteger(MediaFormat.KEY_HEIGHT));
        assertTrue(stream.containsKey("csd-0"));

        TouchViewGroup touch = (TouchViewGroup) screen.findViewById(R.id.touch_view);
        // isControlled expects this centre tap as two injected events at the centre of its own
        // display.
        tapAt(phone, touch, touch.getWidth() / 2f, touch.getHeight() / 2f);
        phone.awaitSignal(Phone.arg("peer"), "touched");
        // isControlled expects this button as a HOME key down and up on the other phone.
        phone.tap(screen.findViewById(R.id.home));
        phone.awaitSignal(Phone.arg("peer"), "pressed");

        // Entry 1 turns the other phone's voice off and entry 2 switches doodling. isControlled
        // checks voice after the first call and the doodle layer after the second.
        chooseFromMenu(phone, screen, 1);
        phone.awaitSignal(Phone.arg("peer"), "muted");
        chooseFromMenu(phone, screen, 2);
        phone.awaitSignal(Phone.arg("peer"), "doodling");
        // This quarter-point tap is made while doodling. isControlled's count goes straight from 4
        // to 6 with a centre down at index 4, so this tap adds no injected events.
        tapAt(phone, touch, touch.getWidth() / 4f, touch.getHeight() / 4f);
        chooseFromMenu(phone, screen, 2);
        // Doodling is off again, so this centre tap becomes events 4 and 5 on the other phone.
        tapAt(phone, touch, touch.getWidth() / 2f, touch.getHeight() / 2f);

        // The exit dialog pauses the other phone's stream; cancelling it resumes, which restarts
        // the stream with its codec config.
        phone.tap(screen.findViewById(R.id.exit));
        // button searches the dialog's views for this exact text, so the label must match the
        // shown button text.
        phone.tap(button(awaitMenuDialog(phone), phone.app().getString(android.R.string.cancel)));
        // awaitTheStream left one surface; a second means the decoder was configured again after
        // the resume.
        phone.await("the stream restarted", () -> HostCodecs.decoderSurfaces.size() == 2);

        phone.tap(screen.findViewById(R.id.exit));
        // This time the disconnect button confirms the exit instead of cancelling it.
        phone.tap(button(awaitMenuDialog(phone), phone.app().getString(R.string.cc_disconnect)));
        // A finished session puts the home activity back on its "main" fragment with no "control"
        // fragment left.
        phone.awaitFragment(home, "main");
        assertNull(home.getSupportFragmentManager().findFragmentByTag("control"));
        // Waits for awaitTheEnd on the other phone, so the test ends only after both sides have
        // seen the session close.
        phone.awaitSignal(Phone.arg("peer"), "ended");
    }

    /**
     * This phone's user taps the floating button: the exit dialog tells the helper the session is
     * about to end, and confirming ends it.
     */
    @Test
    @Config(qualifiers = OSBORN_SCREEN)
    public void endsTheSession() {
        // The helper sends "streaming" only after its decoder surface is set, so the exit happens
        // during a live stream.
        Phone phone = askForHelp();
        phone.awaitSignal(Phone.arg("peer"), "streaming");
        // The floating window must be present here, or window returns null and findViewById
        // throws.
        phone.tap(window(phone, FloattingView.class).findViewById(R.id.btn_exit));
        AlertDialog exit = phone.awaitDialog("the exit dialog");
        // The helper sends "told" after seeing the wait dialog; confirming only then makes sure it
        // saw the warning before the end.
        phone.awaitSignal(Phone.arg("peer"), "told");
        phone.tap(exit, DialogInterface.BUTTON_POSITIVE);
        awaitTheEnd(phone);
    }

    /** The helper is told the other phone is about to end the session, then that it has. */
    @Test
    @Config(qualifiers = T2_SCREEN)
    public void waitsWhileTheOtherEnds() {
        Phone phone = new Phone("t2");
        HostCodecs.install();
        HomeActivity home = acceptTheCall(phone);
        awaitTheStream(phone, home);
        // Lets endsTheSession press its exit button, now that the stream is up.
        Phone.signal("streaming");
        String waiting = phone.app().getString(R.string.wait_controlled_stop);
        // The dialog is checked on each poll because it may not exist yet. contentEquals compares
        // against the CharSequence message, including styled text.
        phone.await("the wait for the other phone", () -> phone.latestDialog() != null
                && waiting.contentEquals(shadowOf(phone.latestDialog()).getMessage()));
        Phone.signal("told");
        phone.awaitFragment(home, "main");
        assertNull(home.getSupportFragmentManager().findFragmentByTag("control"));
        // Only the end of the toast is checked, so any text in front of the remote-disconnect
        // string is accepted.
        assertTrue(phone.latestToast().endsWith(phone.app().getString(R.string.disconnected_by_remote)));
    }

    /** The controlled phone, whose session the helper's countdown ends. */
    @Test
    @Config(qualifiers = OSBORN_SCREEN)
    public void waitsForTheHelperToLeave() {
        // Only the end is checked on this side; leavesTheSessionIdle drives the inactivity.
        awaitTheEnd(askForHelp());
    }

    /** The helper leaves the screen untouched for ten minutes, then lets the countdown run out. */
    @Test
    @Config(qualifiers = T2_SCREEN)
    public void leavesTheSessionIdle() {
        Phone phone = new Phone("t2");
        HostCodecs.install();
        HomeActivity home = acceptTheCall(phone);
        awaitTheStream(phone, home);
        // Advances the main looper's clock by ten minutes in one step and runs everything due in
        // that span, so the inactivity timer fires with no real waiting.
        ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES);
        // The countdown from 10 seconds has begun.
        String[] prompt = phone.app().getString(R.string.timeout_prompt).split("%d");
        String message = shadowOf(phone.awaitDialog("the timeout prompt")).getMessage().toString();
        // Any run of digits is accepted, since only the shape of the prompt is checked and not the
        // count.
        assertTrue(message, message.matches(Pattern.quote(prompt[0]) + "\\d+" + Pattern.quote(prompt[1])));
        // With no tap on the prompt, the countdown running out alone must end the session.
        phone.awaitFragment(home, "main");
        assertNull(home.getSupportFragmentManager().findFragmentByTag("control"));
        phone.awaitSignal(Phone.arg("peer"), "ended");
    }

    /** Signs in, asks the earlier helper from "I need help" and goes home once controlled. */
    private static Phone askForHelp() {
        Phone phone = new Phone("osborn");
        HostCodecs.install();
        // The helper's number is passed to addProvider twice and is later matched against the ask
        // button's tag in askButton.
        String helper = Phone.arg("other");
        phone.signUp(Phone.arg("number"));
        UserUtils.addProvider(phone.app(), helper, helper);
        HomeActivity home = phone.open(HomeActivity.class, new Intent());
        // The request screen is opened only after the app reports being online.
        phone.await("online", phone::isOnline);
        phone.tap(home.findViewById(R.id.btn_request_help));
        // The tap starts ClientActivity, and openStarted takes that started activity to drive.
        ClientActivity client = phone.openStarted(ClientActivity.class);
        phone.awaitFragment(client, "main");
        phone.await("the helper's row", () -> askButton(client, helper) != null);
        // The helper sends "online" from acceptTheCall after its own online check. Asking earlier
        // could target a number not yet bound, which the signalling server answers with
        // service-unavailable.
        phone.awaitSignal(Phone.arg("peer"), "online");
        phone.tap(askButton(client, helper));
        // A nonzero on_hand_in_hand setting marks the controlled session as started.
        phone.await("the controlled session", () -> handInHand(phone) != 0);
        phone.goHome();
        return phone;
    }

    /** The session ends here: its windows go, the phone may sleep, the setting is cleared. */
    private static void awaitTheEnd(Phone phone) {
        // The setting returns to 0. A setting that was never written also reads as 0.
        phone.await("the end of the session", () -> handInHand(phone) == 0);
        // Both session windows must be gone from the window manager's views.
        assertNull(window(phone, FloattingView.class));
        assertNull(window(phone, TouchTraceWindow.class));
        // controlsAndHangsUp and leavesTheSessionIdle wait for this signal as their last step.
        Phone.signal("ended");
    }

    /**
     * Reads the system setting on_hand_in_hand with a default of 0, so a phone that never started
     * a session reads as not in one.
     */
    private static int handInHand(Phone phone) {
        return Settings.System.getInt(phone.app().getContentResolver(), "on_hand_in_hand", 0);
    }

    /** Signs in and, on the home screen, accepts the asker's call. */
    private static HomeActivity acceptTheCall(Phone phone) {
        phone.signUp(Phone.arg("number"));
        HomeActivity home = phone.open(HomeActivity.class, new Intent());
        phone.await("online", phone::isOnline);
        // Tells the asker it may ask now; askForHelp waits for this before tapping the ask button.
        Phone.signal("online");
        // The incoming call shows up as the home activity's fragment tagged "request".
        RingingFragment ringing = (RingingFragment) phone.awaitFragment(home, "request");
        phone.tap(ringing.getView().findViewById(R.id.btn_accept));
        return home;
    }

    /**
     * The control screen's desktop gets its surface (from the window's hardware rendering, which
     * is the host's part), the other phone's screen is asked for and its stream configures the
     * decoder on that surface.
     */
    private static ControlOtherLocalFragment awaitTheStream(Phone phone, HomeActivity home) {
        ControlOtherLocalFragment control = (ControlOtherLocalFragment) phone.awaitFragment(home, "control");
        // The desktop view can appear after the fragment itself, so it is awaited before it is
        // cast and used.
        phone.await("the desktop", () -> control.getView().findViewById(R.id.cc_desktop) != null);
        TextureView desktop = (TextureView) control.getView().findViewById(R.id.cc_desktop);
        // Calls the listener directly with a new SurfaceTexture and the view's current size, as no
        // real draw here would call it.
        desktop.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0),
                desktop.getWidth(), desktop.getHeight());
        // Exactly one decoder surface marks the first stream; controlsAndHangsUp later waits for a
        // second one.
        phone.await("the stream", () -> HostCodecs.decoderSurfaces.size() == 1);
        // The decoder must render onto the very surface object held by the control fragment.
        assertSame(control.getSurface().getSurface(), HostCodecs.decoderSurfaces.get(0));
        return control;
    }

    /** A finger down and up at (x, y) of the view. */
    private static void tapAt(Phone phone, View view, float x, float y) {
        // Both events share one down time, and the up is stamped 50 ms after it. A metaState of 0
        // means no modifier keys.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Runs whatever the touch queued before the caller goes on.
        phone.idle();
    }

    /** Opens the "more" menu and picks its entry at this position. */
    private static void chooseFromMenu(Phone phone, View screen, int position) {
        phone.tap(screen.findViewById(R.id.more));
        // The menu is the latest popup window the app showed. Its list rows must already exist,
        // since getChildAt returns only rows that have been created.
        ListView list = (ListView) shadowOf(phone.app()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.menu_popup_list);
        // Passes the row view, its position and its id, as a tap on that row would.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        phone.idle();
    }

    /**
     * isShowing is checked as well because after a cancel the old dismissed dialog stays the
     * latest until a new one is shown.
     */
    private static Dialog awaitMenuDialog(Phone phone) {
        phone.await("the exit dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The dialog's button showing this text. */
    private static View button(Dialog dialog, String text) {
        return find(dialog.getWindow().getDecorView(), text);
    }

    /**
     * Searches the view tree depth-first and returns the first Button whose text equals the given
     * text, or null when none matches. contentEquals also accepts styled text.
     */
    private static View find(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void assertTouch(MotionEvent touch, int action, float x, float y) {
        assertEquals(action, touch.getAction());
        // Positions may differ by up to one pixel either way from the expected point.
        assertEquals(x, touch.getX(), 1);
        assertEquals(y, touch.getY(), 1);
        assertEquals(666, touch.getDeviceId());
    }

    /** A window the app added to this phone's screen, of that class; else null. */
    private static View window(Phone phone, Class<? extends View> type) {
        WindowManager wm = (WindowManager) phone.app().getSystemService(Context.WINDOW_SERVICE);
        // The views come from Robolectric's shadow window manager, which holds the windows added
        // and not yet removed. With several windows of one class, only the first one is returned.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (type.isInstance(view)) {
                return view;
            }
        }
        return null;
    }

    /** The ask button of the helper history's row for this number, once on screen. */
    private static View askButton(FragmentActivity activity, String number) {
        // The main fragment must already be attached, or findFragmentByTag gives null and this
        // throws; askForHelp awaits it first.
        ListView list = (ListView) activity.getSupportFragmentManager().findFragmentByTag("main").getView()
                .findViewById(R.id.contact_list);
        // Only rows the ListView has created are searched, so a row that is not on screen is not
        // found.
        for (int i = 0; i < list.getChildCount(); i++) {
            View button = list.getChildAt(i).findViewById(R.id.btn_help);
            // The tag must equal the number, and isShown skips a button that exists but is hidden.
            if (button != null && number.equals(button.getTag()) && button.isShown()) {
                return button;
            }
        }
        return null;
    }
}
