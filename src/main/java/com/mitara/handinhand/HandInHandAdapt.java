package com.mitara.handinhand;

import android.app.ActivityManager;
import android.content.Context;

import mitara.api.ActivityManagerSmt;

/**
 * Bridges the platform activity observer to IAdaptListener and strips the activity part from
 * package names.
 */
public class HandInHandAdapt {
    /**
     * Only one observer is held, so registering again overwrites the reference to the earlier one.
     */
    static private mitara.api.ActivityManagerSmt.ActivityObserver sActivityObserver;

    public interface IAdaptListener {
        void onActivityStart(String packageName, int pid, int uid, int displayId);

        void onActivityResume(String packageName, int pid, int uid, int displayId);

        void onActivityPause(String packageName, int pid, int uid, int displayId);

        void onActivityStop(String packageName, int pid, int uid, int displayId);
    }

    public static void registerListener(Context context, IAdaptListener listener) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The anonymous observer captures the listener, which stays reachable while
        // sActivityObserver refers to the observer.
        sActivityObserver = new ActivityManagerSmt.ActivityObserver() {
            @Override
            public void onActivityStart(String packageName, int pid, int uid, int displayId) {
                listener.onActivityStart(getPackage(packageName), pid,uid, displayId);
            }

            @Override
            public void onActivityResume(String packageName, int pid, int uid, int displayId) {
                listener.onActivityResume(getPackage(packageName), pid,uid, displayId);
            }

            @Override
            public void onActivityPause(String packageName, int pid, int uid, int displayId) {
                listener.onActivityPause(getPackage(packageName), pid,uid, displayId);
            }

            @Override
            public void onActivityStop(String packageName, int pid, int uid, int displayId) {
                listener.onActivityStop(getPackage(packageName), pid,uid, displayId);
            }
        };
        ActivityManagerSmt.getInstance().registerActivityObserver(am, sActivityObserver);
    }

    /**
     * Does nothing if no observer is held, and clears the field afterwards.
     */
    public static void unregisterListener(Context context) {
        if (sActivityObserver == null) {
            return;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManagerSmt.getInstance().unregisterActivityObserver(am, sActivityObserver);
        sActivityObserver = null;
    }

    // package name may have activity name, so we strip activity name
    public static String getPackage(String packageName) {
        // For example, "com.example/.MainActivity" becomes "com.example". A lone "/" splits to an
        // empty array and is returned as is. A null argument throws.
        if (packageName.contains("/")) {
            String[] parts = packageName.split("/");
            if (parts.length > 0) {
                packageName = parts[0];
            }
        }
        return packageName;
    }
}
