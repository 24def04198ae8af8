/*
 * Robolectric tests that reach the app from outside its own screens. Each test starts from
 * ScreenTests.reset with the consent, the permissions and Wi-Fi in place, and resets again
 * afterwards. The tests send broadcasts, start ForegroundService and fire its notification's
 * PendingIntent, and call ContactProvider through the content resolver. They then check which
 * activity was started and with which extras, which dialog appeared, or what the provider
 * answered.
 */
package com.mitara.handinhand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.mitara.handinhand.activity.ClientActivity;
import com.mitara.handinhand.activity.ForegroundService;
import com.mitara.handinhand.activity.HelperOtherActivity;
import com.mitara.handinhand.activity.HomeActivity;
import com.mitara.handinhand.activity.LoginActivity;
import com.mitara.handinhand.activity.NetworkSettingsActivity;
import com.mitara.handinhand.contentprovider.ContactMetaData;
import com.mitara.handinhand.fragment.ineedhelp.ExitDialog;
import com.mitara.handinhand.utils.Contact;
import com.mitara.handinhand.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The ways in from outside the app's own screens: the launch and update broadcasts, the
 * foreground service's notification and ContactProvider for other apps.
 */
@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest {
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Reset comes first, so the consent and network state are set on the fresh singletons
        // rather than overwritten by them.
        ScreenTests.reset(mApp);
        ScreenTests.consented(mApp);
        ScreenTests.onWifi(mApp);
    }

    @After
    public void tearDown() {
        ScreenTests.reset(mApp);
    }

    /**
     * The main looper is idled first because the receiver runs there and starts the activity only
     * then. Each call takes one intent off the started-activity queue.
     */
    private Intent nextStartedActivity() {
        ScreenTests.idle();
        return shadowOf(mApp).getNextStartedActivity();
    }

    @Test
    public void theLaunchBroadcastOpensTheRequestScreenOrTheLogin() {
        Intent launch = new Intent("com.mitara.action.LAUNCH_HANDINHAND");

        mApp.sendBroadcast(launch);
        Intent toLogin = nextStartedActivity();
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        // Without a stored account the broadcast leads to the login screen, and the launch_from
        // extra must be 5.
        assertEquals(5, toLogin.getIntExtra("launch_from", 0));

        // Once the account is stored, the same broadcast opens ClientActivity. A start from a
        // receiver's non-activity context needs FLAG_ACTIVITY_NEW_TASK.
        ScreenTests.loggedIn(mApp, "13700137000");
        mApp.sendBroadcast(launch);
        Intent toClient = nextStartedActivity();
        assertEquals(ClientActivity.class.getName(), toClient.getComponent().getClassName());
        assertTrue((toClient.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // With a forward animation and still no launch_from, the screen is told 5 as well.
        mApp.sendBroadcast(new Intent(launch)
                .putExtra("mitara.intent.extra.FORWARD_ANIM_RESOURCE_ID", new int[] {1, 2}));
        assertEquals(5, nextStartedActivity().getIntExtra("launch_from", 0));
    }

    @Test
    public void theUpdateBroadcastOpensHomeWhileTheAppIsInTheBackground() {
        // An updated system app runs from /data/app; here the package sits in target/.
        Object loadedApk = ReflectionHelpers.getField(mApp.getBaseContext(), "mPackageInfo");
        // The real resource path is saved so the finally block can restore it. Later tests in the
        // same JVM then see the original path even if the broadcast throws.
        String path = ReflectionHelpers.getField(loadedApk, "mResDir");
        ReflectionHelpers.setField(loadedApk, "mResDir", "/data/app/com.mitara.handinhand-2/base.apk");
        try {
            // Robolectric registers manifest receivers without their <data> scheme, so the
            // system's broadcast is addressed to the receiver here.
            mApp.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED,
                    Uri.parse("package:" + mApp.getPackageName())).setClass(mApp, UpdatedReceiver.class));
            ScreenTests.idle();
        } finally {
            ReflectionHelpers.setField(loadedApk, "mResDir", path);
        }

        Intent toHome = nextStartedActivity();
        assertEquals(HomeActivity.class.getName(), toHome.getComponent().getClassName());
        assertTrue(toHome.getBooleanExtra("update_success", false));

        // Started that way, home tells the user the update is done.
        Robolectric.buildActivity(HomeActivity.class, toHome).setup();
        assertEquals(mApp.getString(R.string.update_success_tip), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Builds the service with the given start intent, runs onCreate and one onStartCommand, and
     * returns the tap intent of the notification it last put in the foreground.
     */
    private PendingIntent notificationTap(Intent serviceStart) {
        ForegroundService service = Robolectric.buildService(ForegroundService.class, serviceStart)
                .create().startCommand(0, 1).get();
        return shadowOf(service).getLastForegroundNotification().contentIntent;
    }

    @Test
    public void theNotificationReturnsToTheScreenItsTypeNames() {
        // Indexed by notification type. Slots 0 and 4 are null because those types are not in the
        // loop: type 3, for example, must lead to ClientActivity.
        Class<?>[] screens = {null, HelperOtherActivity.class, HomeActivity.class, ClientActivity.class,
                null, NetworkSettingsActivity.class};
        for (int type : new int[] {1, 2, 3, 5}) {
            // Each call queues one service start, and the next line consumes it, so every round
            // reads its own intent.
            Utils.startForegroundService(mApp, type, "HandInHand", "running");
            PendingIntent tap = notificationTap(shadowOf(mApp).getNextStartedService());
            assertEquals(screens[type].getName(),
                    shadowOf(tap).getSavedIntent().getComponent().getClassName());
        }
    }

    @Test
    public void onTheControlledSideTheNotificationOpensTheExitDialog() throws Exception {
        // The session is handed to the controlled side's manager as AbsBaseFragmentActivity does.
        HIHApp.getInstance().onControlStart(Contact.create("+86-13800138000", "+86-13800138000"));
        ScreenTests.idle();
        Intent serviceStart = shadowOf(mApp).getNextStartedService();
        // The controlled side's start intent must carry the exit type before its notification is
        // tapped.
        assertEquals(ForegroundService.PENDING_TYPE_CONTROLLED_EXIT,
                serviceStart.getIntExtra(ForegroundService.DATA_KEY_PENDING_TYPE, 0));

        // send() fires the intent as a tap on the notification would, and the idle lets the
        // resulting dialog appear.
        notificationTap(serviceStart).send();
        ScreenTests.idle();

        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(exit instanceof ExitDialog);
        assertTrue(exit.isShowing());
        assertEquals(mApp.getString(R.string.cc_stop_service), shadowOf(exit).getMessage().toString());
    }

    /**
     * Calls the provider's "getState" method. A missing key yields -1, which matches none of the
     * expected values 0, 1 and 2.
     */
    private int state() {
        Bundle result = mApp.getContentResolver().call(ContactMetaData.CONTENT_URI, "getState", null, null);
        return result.getInt("state", -1);
    }

    @Test
    public void theProviderTellsOtherAppsTheStateAndTheHistory() {
        // The state climbs from 0 to 1 after the account is stored, and to 2 once the system
        // setting on_hand_in_hand is 1.
        assertEquals(0, state());
        ScreenTests.loggedIn(mApp, "13700137000");
        assertEquals(1, state());
        Settings.System.putInt(mApp.getContentResolver(), "on_hand_in_hand", 1);
        assertEquals(2, state());

        ContentValues values = new ContentValues();
        values.put("cutecomm_id", "+86-13800138000");
        values.put("phone_number", "+86-13800138000");
        // A history row inserted through USER_URI must be the only row the query returns, sorted
        // newest contact_time first.
        mApp.getContentResolver().insert(ContactMetaData.USER_URI, values);
        try (Cursor c = mApp.getContentResolver().query(ContactMetaData.USER_URI,
                new String[] {"phone_number"}, null, null, "contact_time DESC")) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("+86-13800138000", c.getString(0));
        }
    }
}
