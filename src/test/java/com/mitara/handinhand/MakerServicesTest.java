/*
 * Checks the app's calls to analytics, the update check and caller ID through what they log and
 * show. Each test starts from ScreenTests.reset on Wi-Fi, and without the consent unless the test
 * gives it. logged() scans ShadowLog for an exact tag and message, and the caller ID test reads
 * the numbers and caller ID fields off the rows of the client's contact list.
 */
package com.mitara.handinhand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import com.mitara.handinhand.activity.ClientActivity;
import com.mitara.handinhand.activity.HomeActivity;
import com.mitara.handinhand.contentprovider.ContactMetaData;
import com.mitara.handinhand.utils.TrackerUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The maker's services that are not rebuilt, reached the way the app reaches them: analytics on
 * launch, the app store's update check once the consent is given, and caller ID for names that
 * two history rows share.
 */
@RunWith(RobolectricTestRunner.class)
public class MakerServicesTest {
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        ScreenTests.reset(mApp);
        // The consent is deliberately not given here, so the first test meets the consent dialog.
        ScreenTests.onWifi(mApp);
    }

    @After
    public void tearDown() {
        ScreenTests.reset(mApp);
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.contact_name)).getText().toString();
    }

    /**
     * Only an exact message counts; a message that merely starts the same way does not.
     */
    private static boolean logged(String tag, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void launchIsCountedAndTheConsentStartsTheUpdateCheck() {
        // The permissions are held (a system app's grants); only the consent is missing.
        shadowOf(mApp).grantPermissions(ScreenTests.MUST_HAVE);

        Robolectric.buildActivity(HomeActivity.class).setup();
        // Launch counting is logged during setup, before any consent is given.
        assertTrue(logged("Agent", "launch " + mApp.getPackageName()));
        assertTrue(logged("Agent", "click hand_in_hand/launch_app_logut"));
        // The update check must not have run while the consent is still missing.
        assertFalse(logged("AutoUpdateUtils", "no update for " + mApp.getPackageName()));

        // Pressing the positive button of the latest dialog gives the consent, and the idle lets
        // the update check run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenTests.idle();

        assertTrue(logged("AutoUpdateUtils", "no update for " + mApp.getPackageName()));
    }

    @Test
    public void theDeviceInfoIsSentOnceADay() {
        shadowOf(mApp).grantPermissions(ScreenTests.MUST_HAVE);
        // TrackerUtils keeps the JVM's first Application; its daily marks are this test's.
        ReflectionHelpers.setStaticField(TrackerUtils.class, "mApp", mApp);

        // Two launches in a row fall on the same day, so exactly one send_info event must appear.
        Robolectric.buildActivity(HomeActivity.class).setup();
        Robolectric.buildActivity(HomeActivity.class).setup();

        int sent = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Agent")) {
            if (item.msg.startsWith("event hand_in_hand/send_info ")) {
                sent++;
            }
        }
        assertEquals(1, sent);
    }

    @Test
    public void rowsSharingANameShowTheirNumbersWithCallerId() {
        ScreenTests.consented(mApp);
        ScreenTests.loggedIn(mApp, "13700137000");
        // The caller ID records (stubs/callerid) name the first number "Shenzhen ExampleBank".
        PhoneContacts.install().add("Sam", "138 0013 8000").add("Sam", "139 0013 9000");
        for (String number : new String[] {"+86-13800138000", "+86-13900139000"}) {
            ContentValues values = new ContentValues();
            values.put("cutecomm_id", number);
            values.put("phone_number", number);
            // Each history row is stored in the international form that the contacts' spaced
            // numbers must be matched against.
            mApp.getContentResolver().insert(ContactMetaData.PROVIDER_URI, values);
        }

        ClientActivity client = Robolectric.buildActivity(ClientActivity.class).setup().get();
        ListView list = (ListView) client.findViewById(R.id.contact_list);
        // The rows come from background loaders, so the test waits until three children exist, the
        // third is a ScrollView and children 1 and 2 both show the shared name. Child 0 is not
        // checked.
        ScreenTests.idleUntil(() -> list.getChildCount() > 2 && list.getChildAt(2) instanceof ScrollView
                && name(list.getChildAt(1)).equals("Sam") && name(list.getChildAt(2)).equals("Sam"));

        Map<String, String> shown = new HashMap<>();
        for (int i = 1; i <= 2; i++) {
            View row = list.getChildAt(i);
            assertEquals(View.VISIBLE, row.findViewById(R.id.phone_number_info_layout).getVisibility());
            // The map is keyed by the displayed number with the value "location|company", so the
            // assertions do not depend on row order.
            shown.put(text(row, R.id.phone_number), text(row, R.id.location) + "|" + text(row, R.id.company));
        }
        assertEquals("Shenzhen|ExampleBank", shown.get("+86 138 0013 8000"));
        // The second number has no caller ID record, so both fields stay empty and only the
        // separator remains.
        assertEquals("|", shown.get("+86 139 0013 9000"));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
