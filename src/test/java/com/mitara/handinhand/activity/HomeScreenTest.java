/*
 * Checks the home screen's request and offer buttons and its exit confirmation under Robolectric.
 * Every test starts with consent already given and the device on Wi-Fi, so HomeActivity opens with
 * no dialog in the way. Screens are not launched; each test reads the intent HomeActivity started
 * from its shadow. One test builds ClientActivity from that intent and waits until the helper
 * history shows in its contact list.
 */
package com.mitara.handinhand.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mitara.handinhand.R;
import com.mitara.handinhand.ScreenTests;
import com.mitara.handinhand.utils.UserUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The home screen: the two sides' buttons and leaving the app (its login/logout button is
 * LoginActivityTest's).
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        ScreenTests.reset(mApp);
        ScreenTests.consented(mApp);
        ScreenTests.onWifi(mApp);
    }

    @After
    public void tearDown() {
        ScreenTests.reset(mApp);
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call sees the next screen
     * started; with none left, the call on null throws.
     */
    private String startedScreen(HomeActivity home) {
        return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void theRequestAndOfferButtonsOpenTheTwoSides() {
        // Logged in, with a helper from an earlier session that the app recorded in its history.
        ScreenTests.loggedIn(mApp, "13700137000");
        // The history entry uses the formatted number for both of its arguments.
        UserUtils.addProvider(mApp, "+86-13800138000", "+86-13800138000");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        home.findViewById(R.id.btn_request_help).performClick();
        Intent request = shadowOf(home).getNextStartedActivity();
        assertEquals(ClientActivity.class.getName(), request.getComponent().getClassName());
        ClientActivity client = Robolectric.buildActivity(ClientActivity.class, request).setup().get();
        ListView list = (ListView) client.findViewById(R.id.contact_list);
        // Waits until row 1 of the list is a ScrollView whose contact_name shows the entry
        // formatted with spaces: "+86-13800138000" becomes "+86 138 0013 8000".
        ScreenTests.idleUntil(() -> list.getChildCount() > 1 && list.getChildAt(1) instanceof ScrollView
                && ((TextView) list.getChildAt(1).findViewById(R.id.contact_name)).getText().toString()
                        .equals("+86 138 0013 8000"));
        // Still on the same HomeActivity, the offer button must open the helping side.
        home.findViewById(R.id.btn_offer_help).performClick();
        assertEquals(HelperOtherActivity.class.getName(), startedScreen(home));
    }

    @Test
    public void backAsksBeforeTheAppExits() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        // Back does not finish the activity directly; it shows an exit dialog titled
        // dialog_exit_title.
        home.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mApp.getString(R.string.dialog_exit_title), shadowOf(exit).getTitle().toString());
        // The negative button dismisses the dialog and keeps the app running.
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ScreenTests.idle();
        assertFalse(home.isFinishing());

        home.onBackPressed();
        // A second back shows the dialog again, and its positive button finishes HomeActivity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenTests.idle();
        assertTrue(home.isFinishing());
    }
}
