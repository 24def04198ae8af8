/*
 * Holds the helpers the screen tests share. reset() rebuilds the process-wide singletons against
 * the running test's Application. Other helpers put the app into a known consent, login and
 * network state, play the system's permission screen, and drain the main looper. reset must come
 * before the state helpers, because it replaces LoginInfo, re-initialises NetworkManager and
 * ContactCache, and recreates the providers.
 */
package com.mitara.handinhand;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.mitara.handinhand.business.ActivityLifeCycleManager;
import com.mitara.handinhand.business.NetworkManager;
import com.mitara.handinhand.utils.ContactCache;
import com.mitara.handinhand.utils.NetworkUtils;
import com.mitara.handinhand.utils.TelephoneyHelper;
import com.mitara.handinhand.utils.permission.ClearPermissionManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the screen tests share. Robolectric keeps one class loader for all tests, so the app's
 * process-wide singletons outlive the Application they were made for: reset() gives them the
 * state a freshly started process has, for the Application of the running test, with the
 * manifest's content providers created as at the start (Launcher). The screen tests call it
 * before and after each test, so no test inherits another's login, activities or cache.
 */
public final class ScreenTests {
    /** The four must-have permissions PermissionCheckActivity asks for, in its order. */
    public static final String[] MUST_HAVE = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
    };

    /**
     * The extra under which a permission request intent carries the asked permission names, and
     * under which the result returns them.
     */
    private static final String EXTRA_PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";

    private ScreenTests() {
    }

    public static void reset(Application app) {
        // The holder class is loaded through the Application's class loader, so the static field
        // replaced is the one the app's code reads. A newly constructed LoginInfo carries no
        // login.
        ReflectionHelpers.setStaticField(holder(app, "com.mitara.handinhand.LoginInfo$Holder"), "instance",
                ReflectionHelpers.callConstructor(LoginInfo.class));
        ActivityLifeCycleManager lifeCycle = ActivityLifeCycleManager.getInstance();
        ((Collection<?>) ReflectionHelpers.getField(lifeCycle, "mCreatedActivities")).clear();
        ((Collection<?>) ReflectionHelpers.getField(lifeCycle, "mStartedActivities")).clear();
        ReflectionHelpers.setField(lifeCycle, "mIsAppForeground", false);
        NetworkManager network = NetworkManager.getInstance();
        // Any network dialog is dismissed and the listeners are dropped before the flag is
        // cleared, so init(app) runs again for this Application.
        network.dismissDialog();
        ((Collection<?>) ReflectionHelpers.getField(network, "mNetworkListeners")).clear();
        ReflectionHelpers.setField(network, "mLastNoticeTime", 0L);
        ReflectionHelpers.setField(network, "mIsInited", false);
        network.init(app);
        ContactCache cache = ContactCache.getInstance();
        cache.reset();
        // The cache is emptied and marked uninitialised before init(app) binds it to the new
        // Application.
        ReflectionHelpers.setField(cache, "mInited", false);
        cache.init(app);
        // These cached handles and flags are cleared so nothing made for an earlier Application is
        // kept.
        ReflectionHelpers.setField(ClearPermissionManager.getInstance(), "sharedPreferences", null);
        ReflectionHelpers.setField(TelephoneyHelper.getInstance(), "mTelephonyManager", null);
        ReflectionHelpers.setStaticField(com.mitara.handinhand.utils.CootekManager.class,
                "sCootekManager", null);
        ReflectionHelpers.setStaticField(com.mitara.handinhand.utils.UINotifyUtils.class,
                "sIsInited", false);
        ReflectionHelpers.setStaticField(
                holder(app, "com.mitara.handinhand.contentprovider.DBHelper$DataBaseHelper"),
                "sInstance", null);
        // The providers are created last, after the database helper's instance has been cleared.
        Launcher.createProviders(app);
    }

    private static Class<?> holder(Application app, String name) {
        return ReflectionHelpers.loadClass(app.getClassLoader(), name);
    }

    /** The consent given and every must-have permission held, as after a first start. */
    public static void consented(Application app) {
        NetworkUtils.setGrantStatus(app, true);
        shadowOf(app).grantPermissions(MUST_HAVE);
    }

    /** The account stored as LoginActivity leaves it, so canAutoLogin succeeds. */
    public static void loggedIn(Application app, String phone) {
        // commit() writes synchronously, so the next read of the preferences already sees the
        // account.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("login_sim_id", "0")
                .putString("login_country_code", "+86")
                .putString("login_phone", phone)
                .putString("login_captcha", "token-" + phone)
                .commit();
    }

    /**
     * Answers the permission request the activity made, as the system's permission screen does:
     * its result comes back through the activity's result dispatch. Returns what was asked.
     */
    public static String[] answerPermissionRequest(Activity activity, boolean grant) {
        // Takes the next activity started for a result, which must be the permission request.
        // Every asked permission gets the same answer.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        String[] names = request.intent.getStringArrayExtra(EXTRA_PERMISSION_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // Granting comes before the result is delivered, so permission checks made in the
            // callback already pass.
            shadowOf(activity.getApplication()).grantPermissions(names);
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(EXTRA_PERMISSION_NAMES, names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        // Runs what the result callback posted before the asked names are returned.
        idle();
        return names;
    }

    public static void onWifi(Application app) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Reports an active Wi-Fi network in the CONNECTED state.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds: loaders and AsyncTasks work on threads of
     * their own and hand their results to the main looper. The clock moves on a frame each
     * round, for the layout passes that lists need to make their rows.
     */
    public static void idleUntil(BooleanSupplier condition) {
        // The wait is limited to 10 seconds of wall-clock time, after which the test fails.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // 17 ms of looper time is about one frame at 60 per second, enough for a layout pass.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // A real sleep gives the background threads time to post their results.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt is reported as a test failure rather than swallowed.
                throw new AssertionError(e);
            }
        }
    }
}
