/*
 * Tests login and logout against an in-process SignalServer. setUp sets the network grant and
 * grants every permission the manifest requests, so no consent or permission step gets in the way.
 * Smack answers on its own threads, so waitFor polls a condition and idles the main looper until
 * it holds or 30 seconds pass. The login code reaches LoginActivity through the debug SMS
 * broadcast, and codeArrives sends that broadcast by hand. Server-backed tests stop the server in
 * finally so the port is freed even when an assertion fails.
 */
package com.mitara.handinhand.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.mitara.handinhand.LoginInfo;
import com.mitara.handinhand.R;
import com.mitara.handinhand.business.RemoteAssistanceManager;
import com.mitara.handinhand.stub.signal.SignalServer;
import com.mitara.handinhand.utils.Constants;
import com.mitara.handinhand.utils.NetworkUtils;
import com.mitara.handinhand.utils.Tracker;
import com.mitara.handinhand.widget.TitleBarOs;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import mitara.widget.editor.LabelEditor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Logging in with a phone number from the home screen's title bar, against the signalling server
 * stand-in (the code comes back in <captcha> and reaches LoginActivity through the debug SMS
 * broadcast), and logging out again from the title bar.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // The user has accepted the network notice and granted what the app asks for.
        NetworkUtils.setGrantStatus(mApp, true);
        // The permission list is this package's own requestedPermissions, read with
        // GET_PERMISSIONS.
        shadowOf(mApp).grantPermissions(mApp.getPackageManager().getPackageInfo(mApp.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    @Test
    public void logsInWithTheCodeAndLogsOutFromHome() throws Exception {
        SignalServer server = SignalServer.start();
        try {
            ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
            // The title bar's OK button is the login or logout button, and its text shows which.
            TextView titleButton = (TextView) ((TitleBarOs) home.get().findViewById(R.id.title_bar)).getOkButton();
            assertEquals(mApp.getString(R.string.cc_login), titleButton.getText().toString());
            titleButton.performClick();
            Intent toLogin = shadowOf(home.get()).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
            // Pausing and stopping home mimics LoginActivity covering it; the later restart and
            // resume make home read the login state again.
            home.pause().stop();

            ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup();
            ((LabelEditor) login.get().findViewById(R.id.cc_input_mobile_number_1)).getEditor().setText("13800138000");
            login.get().findViewById(R.id.login_btn).performClick();
            // The code comes back through a broadcast delivered on the main looper, which waitFor
            // idles, and LoginActivity finishes once verification succeeds.
            waitFor(() -> login.get().isFinishing());
            assertEquals(mApp.getString(R.string.login_success), ShadowToast.getTextOfLatestToast());
            // The stored phone gets the "+86-" prefix: "13800138000" becomes "+86-13800138000".
            assertEquals("+86-13800138000", LoginInfo.getInstance().getPhone());
            login.pause().stop().destroy();

            home.restart().resume();
            // Login finishes on Smack's threads, so the wait comes before the idle that lets the
            // title button update.
            waitFor(() -> RemoteAssistanceManager.getInstance().isLogin());
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(mApp.getString(R.string.btn_logout), titleButton.getText().toString());

            titleButton.performClick();
            // Logging out asks first; the positive button confirms.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor(() -> !RemoteAssistanceManager.getInstance().isLogin());
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(LoginInfo.getInstance().isLogin());
            assertEquals(mApp.getString(R.string.logout_success), ShadowToast.getTextOfLatestToast());
            assertEquals(mApp.getString(R.string.cc_login), titleButton.getText().toString());
        } finally {
            server.stop();
        }
    }

    @Test
    public void emptyOrWrongNumberShowsItsError() {
        // No server is started; these clicks fail in validation before any request.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View loginButton = login.findViewById(R.id.login_btn);
        loginButton.performClick();
        assertEquals(mApp.getString(R.string.cc_write_mobile_phone), ShadowToast.getTextOfLatestToast());

        // A code that arrives after a refused click must not change what the next click does.
        codeArrives(login);

        ((LabelEditor) login.findViewById(R.id.cc_input_mobile_number_1)).getEditor().setText("12345");
        loginButton.performClick();
        assertEquals(mApp.getString(R.string.cc_write_right_mobile_phone), ShadowToast.getTextOfLatestToast());
        // A refused number keeps the login button visible, so the user can try again.
        assertEquals(View.VISIBLE, loginButton.getVisibility());
        codeArrives(login);
        // No code is sent for verification (which the tracker stand-in logs) for a refused number.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Agent")) {
            // The tracker logs under the "Agent" tag; no login-result event may appear, because no
            // code was verified.
            assertFalse(item.msg, item.msg.startsWith("event " + Tracker.EVENT_ID_LOGIN_RESULT));
        }
    }

    @Test
    public void eachCaptchaErrorShowsItsOwnMessageUntilTheScreenGoes() {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        // The server's answers to a code request, as P2PManager passes them on.
        RemoteAssistanceManager.getInstance().onDisconnectedToRoom(12);
        // Idling delivers the error to LoginActivity, which sets the dialog's message.
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is the private mCaptchaDialog field, read by reflection; the same instance is
        // reused, so error 12 shows captcha_dialog_message and error 11 then shows
        // login_frequently.
        AlertDialog dialog = ReflectionHelpers.getField(login.get(), "mCaptchaDialog");
        assertEquals(mApp.getString(R.string.captcha_dialog_message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        RemoteAssistanceManager.getInstance().onDisconnectedToRoom(11);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(mApp.getString(R.string.login_frequently), shadowOf(dialog).getMessage().toString());

        // Destroying the activity must dismiss the dialog instead of leaving it attached to a dead
        // window.
        login.pause().stop().destroy();
        assertFalse(dialog.isShowing());
    }

    /** An SMS with a code comes in, as the signalling server's debug broadcast brings it. */
    private static void codeArrives(LoginActivity login) {
        // The extra carries the code "123456"; idling delivers the broadcast at once.
        login.sendBroadcast(new Intent(Constants.ACTION_DEBUG_RECEIVE_SMS).putExtra("captcha", "123456"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void leavingBeforeTheServerAnswersShowsNoLateTimeout() throws Exception {
        SignalServer server = SignalServer.start();
        try {
            ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
            ((LabelEditor) login.get().findViewById(R.id.cc_input_mobile_number_1)).getEditor().setText("13800138000");
            login.get().findViewById(R.id.login_btn).performClick();
            // The activity is destroyed right after the request is sent, before the server's
            // answer.
            login.pause().stop().destroy();

            // Two minutes of looper time run any delayed timeout; the confirm-error toast must not
            // appear for the screen that is gone.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
            assertNotEquals(mApp.getString(R.string.cc_write_mobile_phone_confirm),
                    ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop();
        }
    }

    @Test
    public void serverErrorsOnTheCodeOrTheVerificationShowTheLoginError() throws Exception {
        // A server whose registration service is not at the address the app asks answers with errors.
        SignalServer server = SignalServer.start(SignalServer.DEFAULT_PORT, SignalServer.DEFAULT_HOST, "signal-1");
        try {
            // The server started with "signal-1" answers both requests with errors.
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            ((LabelEditor) login.findViewById(R.id.cc_input_mobile_number_1)).getEditor().setText("13800138000");
            login.findViewById(R.id.login_btn).performClick();
            // The first error toast marks the failed code request.
            waitFor(() -> ShadowToast.shownToastCount() == 1);
            assertEquals(mApp.getString(R.string.cc_write_mobile_phone_confirm), ShadowToast.getTextOfLatestToast());

            // The code comes from a working server, for this app alone; the verification meets the error.
            server.stop();
            // The same default port is reused, so LoginActivity reaches the new server without any
            // change.
            server = SignalServer.start();
            login.findViewById(R.id.login_btn).performClick();
            // Waits for the code's broadcast without running the main looper, which would deliver it.
            Intent code = null;
            // Polls the recorded broadcasts without idling the looper, so the code stays
            // undelivered until the server is swapped.
            long deadline = System.currentTimeMillis() + 30000;
            while (code == null) {
                assertTrue("timed out", System.currentTimeMillis() < deadline);
                Thread.sleep(20);
                code = shadowOf(mApp).getBroadcastIntents().stream()
                        .filter(i -> Constants.ACTION_DEBUG_RECEIVE_SMS.equals(i.getAction())).findFirst().orElse(null);
            }
            // The code broadcast is limited to this app's package.
            assertEquals(mApp.getPackageName(), code.getPackage());
            server.stop();
            // The failing server is back before the code is delivered, so the verification that
            // the code triggers meets the error.
            server = SignalServer.start(SignalServer.DEFAULT_PORT, SignalServer.DEFAULT_HOST, "signal-1");
            // waitFor's idle delivers the code, verification fails, and a second toast follows.
            waitFor(() -> ShadowToast.shownToastCount() == 2);
            assertEquals(mApp.getString(R.string.cc_write_mobile_phone_confirm), ShadowToast.getTextOfLatestToast());
            assertFalse(LoginInfo.getInstance().isLogin());
        } finally {
            server.stop();
        }
    }

    /** Runs the main looper until the condition holds; Smack answers on its own threads. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A 30-second deadline with 20 ms sleeps between looper runs.
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
