/*
 * Shows toasts through one shared Toast created lazily on first use. Each new message replaces the
 * text and duration of that same toast instead of stacking new ones. Calls may come from any
 * thread; off the main thread the update is posted to a main-looper Handler.
 */
package com.mitara.handinhand.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.mitara.handinhand.HIHApp;

public class UINotifyUtils {

    private static Handler sHandler;
    private static Toast sToast;
    private static volatile boolean sIsInited = false;

    private UINotifyUtils() {

    }

    /**
     * synchronized so that concurrent first calls create the Toast and Handler only once; once the
     * flag is set, later calls return at once.
     */
    public static synchronized void init() {
        if (sIsInited) {
            return;
        }
        sToast = Toast.makeText(HIHApp.getInstance(), "", Toast.LENGTH_SHORT);
        sHandler = new Handler(Looper.getMainLooper());
        sIsInited = true;
    }

    public static void checkInit() {
        init();
    }

    public static void showToast(final String msg, final int duration) {
        checkInit();
        // Off the main looper, setting text and duration and calling show all run later in the
        // posted Runnable, so the shared toast is only changed on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // not UI thread
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    sToast.setText(msg);
                    sToast.setDuration(duration);
                    sToast.show();
                }
            });
        } else {
            sToast.setText(msg);
            sToast.setDuration(duration);
            sToast.show();
        }
    }

    public static void showToast(final String msg) {
        showToast(msg, Toast.LENGTH_SHORT);
    }

    public static void showToast(final int resId, final int duration) {
        checkInit();
        if (Looper.myLooper() != Looper.getMainLooper()) {
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    // setText(int) takes a string resource id, resolved when the Runnable runs.
                    sToast.setText(resId);
                    sToast.setDuration(duration);
                    sToast.show();
                }
            });
        } else {
            sToast.setText(resId);
            sToast.setDuration(duration);
            sToast.show();
        }
    }

    public static void showToast(final int resId) {
        showToast(resId, Toast.LENGTH_SHORT);
    }
}
