/*
 * Sets up the Robolectric-hosted phone and drives it as the platform and the user would. The
 * constructor sets the device model, grants the manifest's permissions, brings up Wi-Fi and a SIM,
 * and chains an uncaught-exception handler. open, goHome and endFinished keep mScreens as a stack
 * of activities moved through their lifecycle in the platform's order. idle, run and await advance
 * the main looper to the real clock in small steps, rethrow any uncaught error, and give up on
 * timeout or on another phone's .failed marker. signal and awaitSignal exchange atomically written
 * marker files in the shared directory.
 */
package com.mitara.handinhand.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.mitara.handinhand.Launcher;
import com.mitara.handinhand.business.RemoteAssistanceManager;
import com.mitara.handinhand.business.login.ILoginView;
import com.mitara.handinhand.business.login.LoginPresenter;
import com.mitara.handinhand.utils.NetworkUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The phone this process plays, hosted by Robolectric: what the platform does around the app here
 * (permissions granted, network use agreed, Wi-Fi up, a SIM ready, the activities the app starts
 * being started, the main looper running on the real clock) and what the user does (signing in,
 * tapping). Other phones are other processes (PhoneProcess); they meet only through the servers
 * and the marker files of {@link #signal} and {@link #awaitSignal}.
 */
public final class Phone {
    /** The subscription of the SIM in slot 0. */
    public static final int SIM_SUBSCRIPTION = 1;
    /** The longest stretch of the main looper's clock run at once. */
    private static final long TICK_MS = 20;
    /** The longest any one step may take. */
    public static final long STEP_MS = 30000;

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Bottom to top; the last entry is the screen in front.
     */
    private final List<Screen> mScreens = new ArrayList<>();
    /**
     * The real time, in nanoseconds, that the main looper's clock has been brought up to; starting
     * at construction, the first idle advances by the time spent since.
     */
    private long mClock = System.nanoTime();
    /**
     * Written by the handler on whatever thread failed and read in run on the test thread;
     * volatile so that write is seen. Nothing here clears it, so after one uncaught error every
     * later run throws.
     */
    private static volatile AssertionError sUncaught;

    /**
     * A phone of the given model (a mitara.util.DeviceType name, e.g. "osborn") with the app
     * installed (its manifest's permissions granted, as for the ROM's platform-signed app) and its
     * network use agreed to, on Wi-Fi with a SIM in slot 0.
     */
    public Phone(String model) {
        ShadowBuild.setDevice(model);
        // The model is upper-cased to an enum constant name, e.g. "osborn" becomes OSBORN; a model
        // with no matching constant makes valueOf throw IllegalArgumentException.
        mitara.util.DeviceType.THIS = mitara.util.DeviceType.valueOf(model.toUpperCase());
        shadowOf(mApp).grantPermissions(manifest(PackageManager.GET_PERMISSIONS).requestedPermissions);
        NetworkUtils.setGrantStatus(mApp, true);
        ConnectivityManager connectivity = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE))
                .setSimState(0, TelephonyManager.SIM_STATE_READY);
        shadowOf((SubscriptionManager) mApp.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE))
                .setActiveSubscriptionInfos(ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder()
                        .setId(SIM_SUBSCRIPTION).setSimSlotIndex(0).buildSubscriptionInfo());
        Launcher.createProviders(mApp);
        // As on a phone, an exception no thread catches ends the app (after the app's own handler).
        final Thread.UncaughtExceptionHandler appHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            sUncaught = new AssertionError("uncaught in thread " + thread.getName(), e);
            e.printStackTrace();
            if (appHandler != null) {
                appHandler.uncaughtException(thread, e);
            }
        });
    }

    private PackageInfo manifest(int flags) {
        try {
            return mApp.getPackageManager().getPackageInfo(mApp.getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package not being found is treated as a broken test setup.
            throw new AssertionError(e);
        }
    }

    public Application app() {
        return mApp;
    }

    /** A setting PhoneProcess passed to this phone (-Dphone.KEY). */
    public static String arg(String key) {
        // e.g. arg("dir") reads -Dphone.dir; a missing setting throws, so signal and awaitSignal
        // only work in a process started by PhoneProcess.
        String value = System.getProperty("phone." + key);
        if (value == null) {
            throw new IllegalStateException("no phone." + key);
        }
        return value;
    }

    /**
     * Signs up and in as LoginActivity does, through LoginPresenter: the code the server sends
     * (delivered by the app's debug broadcast) is typed back, the login is recorded. The account
     * is "+CC-NUMBER". The XMPP login itself follows when a screen starts (autoLogin).
     */
    public void signUp(String account) {
        // Split at the first '-': "+CC-NUMBER" gives countryCode "+CC" and number "NUMBER". An
        // account with no '-' gives indexOf -1, and substring throws.
        final String countryCode = account.substring(0, account.indexOf('-'));
        final String number = account.substring(account.indexOf('-') + 1);
        final AtomicReference<String> captcha = new AtomicReference<>();
        final AtomicReference<String> outcome = new AtomicReference<>();
        // Catches the code the debug broadcast carries; the await below polls the reference it
        // sets.
        BroadcastReceiver sms = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                captcha.set(intent.getStringExtra("captcha"));
            }
        };
        mApp.registerReceiver(sms, new IntentFilter("com.mitara.handinhand.DEBUG_RECEIVE_SMS"));
        LoginPresenter presenter = new LoginPresenter(mApp, new ILoginView() {
            public void showPhoneNumberEmptyError() { outcome.set("empty number"); }
            public void showPhoneNumberError() { outcome.set("wrong number"); }
            public void hideKeyboard() { }
            public void showLoginProgressBar() { }
            public void showLoginError() { outcome.set("login error"); }
            public void showCaptchaRequestFrequentError() { outcome.set("too frequent"); }
            public void showCaptchaOverMaxTimesError() { outcome.set("too many codes"); }
            public void showLoginSuccess() { outcome.set("success"); }
        });
        // Registered before the request and unregistered in finally, so a failed sign-up leaves no
        // listener or receiver behind.
        presenter.registerListener();
        try {
            presenter.registerToServer("0", countryCode, number);
            // Either the code arrives or the presenter reports an error first, such as too many
            // requests; the wait stops on whichever comes first.
            await("the code for " + account, () -> captcha.get() != null || outcome.get() != null);
            // Without a code the outcome is already an error, which the check below turns into a
            // failure.
            if (captcha.get() != null) {
                presenter.verifyCaptcha(countryCode, number, captcha.get());
                await("sign-up of " + account, () -> outcome.get() != null);
            }
            // Any outcome but "success" fails; it cannot be null here, because both waits require
            // a value or time out first.
            if (!"success".equals(outcome.get())) {
                throw new AssertionError("sign-up of " + account + ": " + outcome.get());
            }
        } finally {
            presenter.unregisterListener();
            mApp.unregisterReceiver(sms);
        }
    }

    /**
     * Starts an activity for this intent as the platform does: the screen on top pauses, the new
     * one comes up to resumed, the covered one stops.
     */
    public <T extends Activity> T open(Class<T> activity, Intent intent) {
        // Platform order: the front screen pauses, the new one goes through setup() to resumed,
        // then the covered one stops. The flags keep a screen already paused or stopped (e.g. by
        // goHome) from receiving those calls twice.
        Screen covered = top();
        if (covered != null && covered.mResumed) {
            covered.mController.pause();
            covered.mResumed = false;
        }
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        if (covered != null && !covered.mStopped) {
            covered.mController.stop();
            covered.mStopped = true;
        }
        Screen screen = new Screen(controller);
        mScreens.add(screen);
        // Runs what the new screen posted, and endFinished, so a screen that finishes in onCreate
        // is already gone when this returns.
        idle();
        return controller.get();
    }

    /** Starts the activity the app asked for last, which must be of the given class. */
    public <T extends Activity> T openStarted(Class<T> activity) {
        // getNextStartedActivity takes the intent off the queue of started activities, so each
        // started activity can be opened only once; it is null when the app started none.
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null
                || !activity.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + activity.getSimpleName() + " to be started, got " + intent);
        }
        return open(activity, intent);
    }

    /** The user goes to the launcher: the screen on top stops. */
    public void goHome() {
        Screen top = top();
        if (top != null && top.mResumed) {
            // Pause before stop, as when the user leaves the app; flags are updated so open and
            // endFinished do not repeat these calls.
            top.mController.pause().stop();
            top.mResumed = false;
            top.mStopped = true;
        }
        idle();
    }

    private Screen top() {
        return mScreens.isEmpty() ? null : mScreens.get(mScreens.size() - 1);
    }

    /** Destroys the screens that finished; the one that comes back on top resumes. */
    private void endFinished() {
        boolean topFinished = false;
        // Goes from the top down, so removing by index never shifts an entry not yet visited.
        for (int i = mScreens.size() - 1; i >= 0; i--) {
            Screen screen = mScreens.get(i);
            if (!screen.mController.get().isFinishing()) {
                continue;
            }
            // Compared with the size before removal, so this is true when the finishing screen is
            // on top of what remains. For example, with [A, B, C] and only C finishing, i == 2
            // sets it and B may come back; with only B finishing, 1 != 2 and C is left as it was.
            topFinished |= i == mScreens.size() - 1;
            mScreens.remove(i);
            // Only the lifecycle steps not yet taken are run before destroy.
            if (screen.mResumed) {
                screen.mController.pause();
            }
            if (!screen.mStopped) {
                screen.mController.stop();
            }
            screen.mController.destroy();
        }
        Screen top = top();
        // Only a stopped screen is brought back, through restart then resume, as the platform does
        // for an activity that comes back into view.
        if (topFinished && top != null && top.mStopped) {
            top.mController.restart().resume();
            top.mStopped = false;
            top.mResumed = true;
        }
    }

    /** An activity this phone runs, and where it is in its life. */
    private static final class Screen {
        final ActivityController<? extends Activity> mController;
        /**
         * True at creation because setup() drives the activity to resumed.
         */
        boolean mResumed = true;
        boolean mStopped;

        Screen(ActivityController<? extends Activity> controller) {
            mController = controller;
        }
    }

    /** True once the account is signed in to the server and can call or be called. */
    public boolean isOnline() {
        return RemoteAssistanceManager.getInstance().isLogin()
                && RemoteAssistanceManager.getInstance().canRequest();
    }

    /** Runs the main looper, its clock following the real one, so delayed posts come due as on a phone. */
    public void idle() {
        // The condition is never met, so the looper runs until its clock has caught up with real
        // time.
        run(() -> false);
    }

    /**
     * Brings the main looper's clock up to the real one in steps of at most TICK_MS, running what
     * comes due; true as soon as the condition holds after a step. The steps keep a slow stretch
     * (a class loaded for the first time) from running a screen's whole life at once unseen.
     */
    private boolean run(BooleanSupplier condition) {
        // Captured once, so work that runs slowly during the steps is caught up on the next call
        // rather than chased here.
        long now = System.nanoTime();
        // do-while runs at least one step even when the clock is level (a step of 0), so work
        // already due still runs and the condition is still checked.
        do {
            // At most TICK_MS per step: with the clock 50 ms behind, the steps are 20, 20 and 10
            // ms, with screen cleanup, the error check and the condition after each. The max(0, …)
            // keeps a clock that is already ahead from stepping backwards.
            long step = Math.min(Math.max(0, now - mClock), TICK_MS * 1000000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(step));
            mClock += step;
            endFinished();
            if (sUncaught != null) {
                throw sUncaught;
            }
            if (condition.getAsBoolean()) {
                return true;
            }
        } while (mClock < now);
        return false;
    }

    /** Waits up to STEP_MS for the condition, with the main looper running. */
    public void await(String what, BooleanSupplier condition) {
        long deadline = System.nanoTime() + STEP_MS * 1000000;
        // The condition is checked before the deadline, so a condition met during the last
        // catch-up still passes.
        while (!run(condition)) {
            if (System.nanoTime() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            String dir = System.getProperty("phone.dir");
            // File.list returns null when the directory does not exist, so a missing directory
            // counts as no failures. A peer "b" whose script failed leaves b.failed, which ends
            // this wait at once.
            String[] failed = dir == null ? null : new File(dir).list((d, file) -> file.endsWith(".failed"));
            if (failed != null && failed.length > 0) {
                throw new AssertionError("waiting for " + what + ", but " + failed[0] + "; see its log");
            }
            try {
                // The sleep lets real time move on, so the next run has clock to advance.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The fragment the activity shows under this tag, once it is resumed. */
    public Fragment awaitFragment(final FragmentActivity activity, final String tag) {
        await("fragment " + tag, () -> {
            Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
            return fragment != null && fragment.isResumed();
        });
        // Looked up again, because the lambda's result is not kept.
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The dialog shown last, while it is on screen; else null. */
    public AlertDialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // null when the latest dialog is not an AlertDialog or has been dismissed.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /** Waits for a dialog to be on screen (the latest one shown). */
    public AlertDialog awaitDialog(String what) {
        await(what, () -> latestDialog() != null);
        return latestDialog();
    }

    /** Taps a view as the user would. */
    public void tap(View view) {
        // Fails instead of clicking a view the user could not reach.
        if (!view.isShown() || !view.isEnabled()) {
            throw new AssertionError("cannot tap " + view + ": not shown or not enabled");
        }
        view.performClick();
        // Runs what the click posted, so its effects are in place when tap returns.
        idle();
    }

    /** Taps a dialog's button (DialogInterface.BUTTON_*). */
    public void tap(Dialog dialog, int button) {
        // A dialog that is not an AlertDialog makes this cast throw.
        tap(((AlertDialog) dialog).getButton(button));
    }

    /**
     * The radio's part in sending an SMS: the multipart message the app last handed to the SIM's
     * SmsManager goes out, and each of its "sent" PendingIntents reports RESULT_OK.
     */
    public ShadowSmsManager.TextMultipartParams sendSms() {
        // Only multipart sends on the SIM_SUBSCRIPTION's SmsManager are looked at, and only the
        // last one.
        ShadowSmsManager.TextMultipartParams sms =
                shadowOf(SmsManager.getSmsManagerForSubscriptionId(SIM_SUBSCRIPTION)).getLastSentMultipartTextMessageParams();
        if (sms == null) {
            throw new AssertionError("no SMS was handed to the SIM");
        }
        // A missing list is treated as empty and null entries are skipped, so no part is reported
        // twice or fails on null.
        for (PendingIntent sent : sms.getSentIntents() == null ? new ArrayList<PendingIntent>() : sms.getSentIntents()) {
            // The network takes it: each part reports "sent".
            if (sent != null) {
                try {
                    // RESULT_OK is sent as the result code, so the app's receiver sees
                    // getResultCode() == Activity.RESULT_OK for each part.
                    sent.send(mApp, Activity.RESULT_OK, null);
                } catch (PendingIntent.CanceledException e) {
                    throw new AssertionError(e);
                }
            }
        }
        idle();
        return sms;
    }

    /** The user answers the permission request the activity made last, granting or denying it. */
    public void answerPermissionRequest(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            throw new AssertionError("no permission was requested");
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // The permission state is updated before the callback, so a permission check made
            // inside it sees the answer.
            shadowOf(mApp).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(mApp).denyPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
    }

    /** The text of the latest toast, or null. */
    public String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static String text(View view) {
        // Throws ClassCastException for a view that is not a TextView.
        return ((TextView) view).getText().toString();
    }

    /** Tells the other phones that this one reached a point (a marker file). */
    public static void signal(String event) {
        signal(event, "");
    }

    /** Tells the other phones that this one reached a point, with a text for them. */
    public static void signal(String event, String text) {
        // e.g. name "a" and event "ready" give DIR/a.ready.
        File marker = new File(arg("dir"), arg("name") + "." + event);
        try {
            File partial = new File(marker.getPath() + ".part");
            // Written under a .part name and then moved atomically, so a phone that sees the
            // marker exist always reads the whole text.
            Files.write(partial.toPath(), text.getBytes(StandardCharsets.UTF_8));
            Files.move(partial.toPath(), marker.toPath(), StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits, with this phone running, until the named phone has signalled the event; its text. */
    public String awaitSignal(String phone, String event) {
        File marker = new File(arg("dir"), phone + "." + event);
        // This phone keeps running while it waits; it times out after STEP_MS or fails at once on
        // another phone's .failed marker.
        await(phone + " " + event, marker::exists);
        try {
            // Empty when the event was signalled without text.
            return new String(Files.readAllBytes(marker.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
