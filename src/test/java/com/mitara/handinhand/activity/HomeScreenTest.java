package com.mitara.handinhand.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.widget.TextView;

import com.mitara.handinhand.LoginInfo;
import com.mitara.handinhand.R;
import com.mitara.handinhand.ScreenTests;
import com.mitara.handinhand.widget.TitleBarOs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The home screen: the two sides' buttons, the login/logout button and leaving the app. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        ScreenTests.start(mApp);
        ScreenTests.consented(mApp);
        ScreenTests.onWifi(mApp);
    }

    private String startedScreen(HomeActivity home) {
        return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
    }

    private static TextView loginButton(HomeActivity home) {
        return (TextView) ((TitleBarOs) home.findViewById(R.id.title_bar)).getOkButton();
    }

    @Test
    public void theRequestAndOfferButtonsOpenTheTwoSides() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        home.findViewById(R.id.btn_request_help).performClick();
        assertEquals(ClientActivity.class.getName(), startedScreen(home));
        home.findViewById(R.id.btn_offer_help).performClick();
        assertEquals(HelperOtherActivity.class.getName(), startedScreen(home));
    }

    @Test
    public void loggedOutTheTitleButtonOpensTheLogin() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(mApp.getString(R.string.cc_login), loginButton(home).getText().toString());

        loginButton(home).performClick();

        assertEquals(LoginActivity.class.getName(), startedScreen(home));
    }

    @Test
    public void loggedInTheTitleButtonLogsOutAfterConfirmation() {
        ScreenTests.loggedIn(mApp, "13700137000");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ScreenTests.idle();
        assertEquals(mApp.getString(R.string.btn_logout), loginButton(home).getText().toString());

        loginButton(home).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mApp.getString(R.string.message_logout), shadowOf(confirm).getMessage().toString());
        assertTrue(LoginInfo.getInstance().isLogin());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenTests.idle();

        assertFalse(LoginInfo.getInstance().isLogin());
        assertFalse(LoginInfo.getInstance().canAutoLogin(mApp));
        assertEquals(mApp.getString(R.string.cc_login), loginButton(home).getText().toString());
        assertEquals(mApp.getString(R.string.logout_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backAsksBeforeTheAppExits() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        home.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mApp.getString(R.string.dialog_exit_title), shadowOf(exit).getTitle().toString());
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ScreenTests.idle();
        assertFalse(home.isFinishing());

        home.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenTests.idle();
        assertTrue(home.isFinishing());
    }
}
