/*
 * Checks the network settings screen, the home screen's warning banner and the dialogs shown
 * before a help request leaves the client screen. System network state is set up through
 * Robolectric shadows of the Wi-Fi, telephony and connectivity services and through the global
 * settings provider. The app then reacts the way it would to real system events. Whether a request
 * actually went out is read back from the log lines under the tracker tag.
 */
package com.mitara.handinhand.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;

import com.mitara.handinhand.R;
import com.mitara.handinhand.ScreenTests;
import com.mitara.handinhand.activity.ClientActivity;
import com.mitara.handinhand.activity.HomeActivity;
import com.mitara.handinhand.activity.NetworkSettingsActivity;
import com.mitara.handinhand.contentprovider.ContactMetaData;

import java.time.Duration;

import mitara.widget.SettingItemSwitch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowLog;

/**
 * The network screens: the settings screen's switches, the home screen's warning banner and
 * NetworkManager's dialogs before a request goes out.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkScreensTest {
    private Application mApp;

    @Before
    public void setUp() {
        // Login is left out here so the banner tests can choose it. The tests that need it call
        // loggedIn themselves before building an activity.
        mApp = RuntimeEnvironment.getApplication();
        ScreenTests.reset(mApp);
        ScreenTests.consented(mApp);
        ScreenTests.onWifi(mApp);
    }

    @After
    public void tearDown() {
        ScreenTests.reset(mApp);
    }

    @Test
    public void settingsSwitchWifiAndMobileDataAndMoreOpensTheSystemWifiSettings() {
        NetworkSettingsActivity settings = Robolectric.buildActivity(NetworkSettingsActivity.class)
                .setup().get();
        WifiManager wifi = mApp.getSystemService(WifiManager.class);
        TelephonyManager phone = mApp.getSystemService(TelephonyManager.class);
        SettingItemSwitch wlan = (SettingItemSwitch) settings.findViewById(R.id.settings_wlan);
        SettingItemSwitch cellular = (SettingItemSwitch) settings.findViewById(R.id.settings_cellular);
        // Each switch shows the state it stands for.
        assertTrue(wlan.getSwitch().isChecked());
        assertFalse(cellular.getSwitch().isChecked());

        wlan.performClick();
        // The click turns Wi-Fi off in the service right away, even though the switch does not
        // follow yet.
        assertFalse(wifi.isWifiEnabled());
        // The switch waits for the system to report the new state.
        assertFalse(wlan.getSwitch().isEnabled());
        // The broadcast carries WIFI_STATE_DISABLED, which is what re-enables the switch and sets
        // it to unchecked.
        mApp.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        ScreenTests.idle();
        assertTrue(wlan.getSwitch().isEnabled());
        assertFalse(wlan.getSwitch().isChecked());

        cellular.performClick();
        assertTrue(phone.isDataEnabled());

        settings.findViewById(R.id.settings_more).performClick();
        // The more item must start an activity whose action is the system Wi-Fi settings action,
        // not an activity inside the app.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
    }

    /**
     * on is 1 for airplane mode on and 0 for off. Writing the setting alone does not notify anyone
     * here, so the change is announced on the setting's URI and the looper is idled for the screen
     * to react.
     */
    private void setAirplaneMode(int on) {
        Settings.Global.putInt(mApp.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, on);
        // The settings provider tells its observers, as the system does.
        mApp.getContentResolver().notifyChange(Settings.Global.getUriFor(Settings.Global.AIRPLANE_MODE_ON), null);
        ScreenTests.idle();
    }

    @Test
    public void airplaneModeGreysTheMobileDataSwitchAndLeavesMobileDataOn() {
        TelephonyManager phone = mApp.getSystemService(TelephonyManager.class);
        // Data is turned on before the activity is built, so the switch reads it as on when the
        // screen first binds.
        phone.setDataEnabled(true);
        NetworkSettingsActivity settings = Robolectric.buildActivity(NetworkSettingsActivity.class)
                .setup().get();
        SettingItemSwitch cellular = (SettingItemSwitch) settings.findViewById(R.id.settings_cellular);
        assertTrue(cellular.getSwitch().isChecked());

        setAirplaneMode(1);
        // Airplane mode disables the switch but never writes to the data setting, so after it is
        // turned off again the switch shows data still on.
        assertFalse(cellular.getSwitch().isEnabled());
        assertTrue(phone.isDataEnabled());

        setAirplaneMode(0);
        assertTrue(cellular.getSwitch().isEnabled());
        assertTrue(cellular.getSwitch().isChecked());
        assertTrue(phone.isDataEnabled());
    }

    @Test
    public void homeWarnsWhenLoggedInButTheServerIsNotReached() {
        // No signalling server answers here.
        ScreenTests.loggedIn(mApp, "13700137000");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View banner = home.findViewById(R.id.network_warn_layout);

        // Three seconds of looper time lets the screen give up on reaching the server and show the
        // banner.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.network_warn_shadow).getVisibility());
        banner.performClick();
        assertEquals(NetworkSettingsActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeShowsNoBannerWhenLoggedOut() {
        // Without a login, no server connection is attempted, so after the same three seconds the
        // banner stays hidden.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertEquals(View.GONE, home.findViewById(R.id.network_warn_layout).getVisibility());
    }

    /**
     * Logs in, seeds one helper row and waits until child 1 of the list is a contact row; child 0
     * is not one. askForHelp relies on that index.
     */
    private ClientActivity clientWithOneHelper() {
        ScreenTests.loggedIn(mApp, "13700137000");
        ContentValues values = new ContentValues();
        values.put("cutecomm_id", "+86-13800138000");
        values.put("phone_number", "+86-13800138000");
        mApp.getContentResolver().insert(ContactMetaData.PROVIDER_URI, values);
        ClientActivity client = Robolectric.buildActivity(ClientActivity.class).setup().get();
        ListView list = (ListView) client.findViewById(R.id.contact_list);
        ScreenTests.idleUntil(() -> list.getChildCount() > 1 && list.getChildAt(1) instanceof ScrollView);
        return client;
    }

    private static void askForHelp(ClientActivity client) {
        ListView list = (ListView) client.findViewById(R.id.contact_list);
        list.getChildAt(1).findViewById(R.id.btn_help).performClick();
        ScreenTests.idle();
    }

    @Test
    public void withoutNetworkARequestShowsTheDialogThatLeadsToTheSettings() {
        ClientActivity client = clientWithOneHelper();
        // A null active network stands for no connection at all. It is set after the list has
        // loaded so that only the request sees it.
        shadowOf(mApp.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        askForHelp(client);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(mApp.getString(R.string.cc_network_dialog_message_disconnect),
                shadowOf(dialog).getMessage().toString());
        // The positive button leads to the app's network settings screen rather than the system
        // one.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenTests.idle();
        assertEquals(NetworkSettingsActivity.class.getName(),
                shadowOf(client).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void onMobileDataARequestGoesOutOnlyAfterContinue() {
        ClientActivity client = clientWithOneHelper();
        // A connected mobile network of LTE type is the case that gets the high-speed mobile-data
        // warning message.
        shadowOf(mApp.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true,
                        NetworkInfo.State.CONNECTED));
        shadowOf(mApp.getSystemService(TelephonyManager.class))
                .setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);

        askForHelp(client);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mApp.getString(R.string.cc_network_dialog_message_mobile_high_speed),
                shadowOf(dialog).getMessage().toString());
        // The request must not have been logged before the user continues, and must be logged once
        // they do.
        assertFalse(askedForHelp());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenTests.idle();
        assertTrue(askedForHelp());
    }

    /** INeedHelpFragment counts the request (the tracker stand-in logs it) as it goes out. */
    private static boolean askedForHelp() {
        // Scans all log lines under the Agent tag for the exact text logged for an ask-for-help
        // click.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Agent")) {
            if (item.msg.equals("click hand_in_hand/click_ask_help")) {
                return true;
            }
        }
        return false;
    }
}
