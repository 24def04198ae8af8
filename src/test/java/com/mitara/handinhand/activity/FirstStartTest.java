/*
 * Drives HomeActivity through the first start under Robolectric: the consent dialog, the must-have
 * permissions, and the pages the consent text links to. ScreenTests.reset runs before and after
 * every test, and setUp puts the device on Wi-Fi, so each test begins with no consent given.
 * Agreeing grants network use. Each permission in ScreenTests.MUST_HAVE is then requested alone
 * and answered through ScreenTests.answerPermissionRequest. A refusal shows a dialog whose
 * positive button starts a package-detail screen for result, and the check resumes only when that
 * result comes back. The check ends by watching contacts and re-reading the network, which the
 * tests prove by dropping the network beforehand.
 */
package com.mitara.handinhand.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.provider.ContactsContract;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mitara.handinhand.R;
import com.mitara.handinhand.ScreenTests;
import com.mitara.handinhand.business.NetworkManager;
import com.mitara.handinhand.utils.NetworkUtils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The first start: the consent dialog every PermissionCheckActivity shows until it is answered,
 * the must-have permissions asked one at a time, and the pages its links open.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {
    /**
     * Robolectric's application, fetched anew in each setUp.
     */
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Reset comes before the Wi-Fi setting so that this test's own network state is not
        // cleared.
        ScreenTests.reset(mApp);
        ScreenTests.onWifi(mApp);
    }

    @After
    public void tearDown() {
        ScreenTests.reset(mApp);
    }

    /**
     * setup() runs create, start and resume, so the consent dialog must already be the latest
     * dialog showing when it returns.
     */
    private HomeActivity startWithConsentDialog() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(consent.isShowing());
        return home;
    }

    /**
     * Idling after the click lets the work the click posts to the main looper run before the
     * caller asserts.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ScreenTests.idle();
    }

    @Test
    public void agreeingAsksThePermissionsOneByOneThenStartsContactsAndNetwork() {
        // With the network info nulled after the dialog is up, the NETWORK_TYPE_UNAVAILABLE
        // asserted at the end can only come from a read made once the check finished.
        HomeActivity home = startWithConsentDialog();
        // The network drops while the dialog is up; nothing tells NetworkManager.
        shadowOf(mApp.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        // The positive button is the agreement; it records the network grant checked on the next
        // line.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);

        assertTrue(NetworkUtils.isNetworkGranted(mApp));
        // Each request must hold exactly one permission, in MUST_HAVE order; answering true grants
        // it, and the next request follows.
        for (String permission : ScreenTests.MUST_HAVE) {
            assertArrayEquals(new String[] {permission}, ScreenTests.answerPermissionRequest(home, true));
        }
        // With every permission granted, no settings screen was started for a result.
        assertEquals(null, shadowOf(home).getNextStartedActivityForResult());
        assertFalse(home.isFinishing());
        // ContactCache now watches the phone's contacts, and NetworkManager read the network anew.
        assertFalse(shadowOf(mApp.getContentResolver())
                .getContentObservers(ContactsContract.Contacts.CONTENT_URI).isEmpty());
        // NetworkManager is a singleton, so this reads the value it holds after the finished check
        // re-read the dropped network.
        assertEquals(NetworkUtils.NETWORK_TYPE_UNAVAILABLE, NetworkManager.getInstance().getNetworkType());
    }

    @Test
    public void disagreeingExitsTheApp() {
        HomeActivity home = startWithConsentDialog();

        // The negative button finishes HomeActivity before any permission is requested and leaves
        // the grant unset.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);

        assertTrue(home.isFinishing());
        assertFalse(NetworkUtils.isNetworkGranted(mApp));
        assertEquals(null, shadowOf(home).getLastRequestedPermission());
    }

    @Test
    public void aRefusedPermissionSendsToSettingsAndTheCheckGoesOnFromThere() {
        HomeActivity home = startWithConsentDialog();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // Refusing MUST_HAVE[0] brings up the settings dialog instead of the next request.
        assertArrayEquals(new String[] {ScreenTests.MUST_HAVE[0]},
                ScreenTests.answerPermissionRequest(home, false));

        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(settings.isShowing());
        assertEquals(mApp.getString(R.string.go_open_permission),
                settings.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The message closes with that permission's reason, here the one about contacts' names.
        assertTrue(shadowOf(settings).getMessage().toString().endsWith("to show your contacts' names."));
        click(settings, DialogInterface.BUTTON_POSITIVE);
        // The positive button starts, for result, an intent with a custom action that carries this
        // app's PackageInfo under "detail".
        ShadowActivity.IntentForResult toSettings = shadowOf(home).getNextStartedActivityForResult();
        assertEquals("com.mitara.security.action.NATIVE_PACKAGE_DETAIL", toSettings.intent.getAction());
        assertEquals(mApp.getPackageName(),
                ((PackageInfo) toSettings.intent.getParcelableExtra("detail")).packageName);

        // The user grants it in settings and comes back: the next one is asked for.
        shadowOf(mApp).grantPermissions(ScreenTests.MUST_HAVE[0]);
        // The grant is made before the result is delivered, so onActivityResult sees the
        // permission held and moves on to MUST_HAVE[1].
        shadowOf(home).receiveResult(toSettings.intent, android.app.Activity.RESULT_OK, null);

        assertArrayEquals(new String[] {ScreenTests.MUST_HAVE[1]},
                ScreenTests.answerPermissionRequest(home, true));
        assertFalse(home.isFinishing());

        // The last one is refused too and granted in settings: coming back finishes the check,
        // which starts ContactCache and reads the network anew.
        ScreenTests.answerPermissionRequest(home, true);
        // The unchecked answer above granted MUST_HAVE[2], so the refused request here is
        // MUST_HAVE[3].
        assertArrayEquals(new String[] {ScreenTests.MUST_HAVE[3]},
                ScreenTests.answerPermissionRequest(home, false));
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        toSettings = shadowOf(home).getNextStartedActivityForResult();
        // The network drops only now, so the unavailable type asserted below shows that the return
        // from settings triggered a fresh read.
        shadowOf(mApp.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        shadowOf(mApp).grantPermissions(ScreenTests.MUST_HAVE[3]);
        shadowOf(home).receiveResult(toSettings.intent, android.app.Activity.RESULT_OK, null);

        // The return from settings started nothing further, so the check is over.
        assertEquals(null, shadowOf(home).getNextStartedActivityForResult());
        assertFalse(home.isFinishing());
        assertFalse(shadowOf(mApp.getContentResolver())
                .getContentObservers(ContactsContract.Contacts.CONTENT_URI).isEmpty());
        assertEquals(NetworkUtils.NETWORK_TYPE_UNAVAILABLE, NetworkManager.getInstance().getNetworkType());
    }

    @Test
    public void theConsentLinksOpenTheLicenceAndPolicyPagesFromAssets() throws Exception {
        HomeActivity home = startWithConsentDialog();
        // The dialog's custom view is a TextView whose text is a Spanned carrying the link spans.
        TextView text = (TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
        // Exactly two links: the privacy policy and the user licence.
        assertEquals(2, links.length);

        for (URLSpan link : links) {
            // A URL ending in privacy_policy maps to the policy asset; any other URL maps to the
            // licence asset.
            String page = link.getURL().endsWith("privacy_policy")
                    ? "smartisan_os_privacy_policy" : "smartisan_os_user_license";
            // The click starts PrivacyPolicyUserAgreementActivity, and the shadow records that
            // intent instead of launching it.
            link.onClick(text);
            Intent intent = shadowOf(home).getNextStartedActivity();
            assertEquals(PrivacyPolicyUserAgreementActivity.class.getName(),
                    intent.getComponent().getClassName());
            // Building the page with the recorded intent lets its extras choose which asset the
            // WebView loads.
            PrivacyPolicyUserAgreementActivity shown = Robolectric
                    .buildActivity(PrivacyPolicyUserAgreementActivity.class, intent).setup().get();
            WebView web = (WebView) shown.findViewById(R.id.permission_view);
            assertEquals("file:///android_asset/" + page + ".html", shadowOf(web).getLastLoadedUrl());
            // The asset must really exist with content, not just be named in the URL.
            assertFalse(readAsset(page + ".html").isEmpty());
            assertFalse(shown.isFinishing());
        }
        // The consent is still to be answered.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void aPageNameFromOutsideIsRefused() {
        // The "type" extra names a path that climbs out of the asset folder with "..".
        Intent intent = new Intent(mApp, PrivacyPolicyUserAgreementActivity.class)
                .putExtra("type", "../shared_prefs/com.mitara.handinhand_preferences.xml");

        PrivacyPolicyUserAgreementActivity page = Robolectric
                .buildActivity(PrivacyPolicyUserAgreementActivity.class, intent).setup().get();

        // Such a name finishes the activity before the WebView loads anything.
        assertTrue(page.isFinishing());
        assertEquals(null, shadowOf((WebView) page.findViewById(R.id.permission_view)).getLastLoadedUrl());
    }

    @Test
    public void privacyPolicyShowsTheLocalesPageOrTheDefaultOne() throws Exception {
        // Consent is marked as given, so no dialog covers the policy screen.
        ScreenTests.consented(mApp);

        PrivacyPolicyActivity page = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();

        // Only the default page is bundled, so every locale falls back to it.
        LinearLayout container = (LinearLayout) page.findViewById(R.id.webview_container);
        // The WebView is added at runtime as the container's first child.
        WebView web = (WebView) container.getChildAt(0);
        assertEquals("file:///android_asset/smartisan_os_privacy_policy.html",
                shadowOf(web).getLastLoadedUrl());
        assertFalse(readAsset("smartisan_os_privacy_policy.html").isEmpty());
    }

    /**
     * Reads a whole asset as UTF-8 text; try-with-resources closes the stream even if reading
     * throws.
     */
    private String readAsset(String name) throws Exception {
        try (InputStream in = mApp.getAssets().open(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
