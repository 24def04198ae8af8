/*
 * Tracks the app's activities in two lists, those created and not yet destroyed and those started
 * and not yet stopped, and derives a foreground/background state from them. A start while the
 * foreground flag is false turns the app foreground, and a stop that empties the started list
 * turns it background. Each transition calls RemoteAssistanceManager.updateUserState and then the
 * registered listeners. exitApp finishes the created activities and notifies listeners with
 * onExit.
 */
package com.mitara.handinhand.business;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import com.mitara.handinhand.utils.LogUtil;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

public class ActivityLifeCycleManager {
    private static final String TAG = "ActivityLifeCycleManager";
    /**
     * Kept in creation order, so the last element is the newest activity not yet destroyed;
     * getTopActivity and exitApp rely on that order.
     */
    private final LinkedList<FragmentActivity> mCreatedActivities = new LinkedList<>();
    private final LinkedList<FragmentActivity> mStartedActivities = new LinkedList<>();
    /**
     * Changed only by appTurnForeground and appTurnBackground and not recomputed from
     * mStartedActivities, so it holds the last transition made.
     */
    private boolean mIsAppForeground;
    private boolean mIsAppLaunched;
    private final Set<ApplicationStateListener> mApplicationStateListeners = new HashSet<>();

    private ActivityLifeCycleManager() {
    }

    public synchronized void onActivityCreate(FragmentActivity activity) {
        LogUtil.d(TAG, "onActivityCreate activity = " + activity);
        mCreatedActivities.add(activity);
    }

    public synchronized void onActivityDestroy(FragmentActivity activity) {
        LogUtil.d(TAG, "onActivityDestroy activity = " + activity);
        mCreatedActivities.remove(activity);
    }

    public synchronized void onActivityStart(FragmentActivity activity) {
        LogUtil.d(TAG, "onActivityStart activity = " + activity);
        mIsAppLaunched = true;
        mStartedActivities.add(activity);
        LogUtil.d("onActivityStart isAppForeground = " + isAppForeground());
        // Only a start while the flag is false changes state. Example: A starts with the flag
        // false, so the app goes foreground; B then starts with the flag true, so only
        // updateUserState runs.
        if (!isAppForeground()) {
            appTurnForeground();
        } else {
            RemoteAssistanceManager.getInstance().updateUserState();
        }
    }

    public synchronized void onActivityStop(FragmentActivity activity) {
        LogUtil.d(TAG, "onActivityStop activity = " + activity);
        mStartedActivities.remove(activity);
        LogUtil.d("onActivityStop isAppBackground = " + isApplicationBroughtToBackground());
        // Continuing the example: A stops while B is still started, so only updateUserState runs;
        // then B stops, the list is empty, and the app goes background.
        if (isApplicationBroughtToBackground()) {
            appTurnBackground();
        } else {
            RemoteAssistanceManager.getInstance().updateUserState();
        }
    }

    private void appTurnForeground() {
        LogUtil.d(TAG, "appTurnForeground");
        mIsAppForeground = true;
        RemoteAssistanceManager.getInstance().updateUserState();
        for (ApplicationStateListener listener : mApplicationStateListeners) {
            listener.onForeground();
        }
    }

    private void appTurnBackground() {
        LogUtil.d(TAG, "appTurnBackground");
        mIsAppForeground = false;
        RemoteAssistanceManager.getInstance().updateUserState();
        for (ApplicationStateListener listener : mApplicationStateListeners) {
            listener.onBackground();
        }
    }

    public boolean isAppForeground() {
        LogUtil.d(TAG, "isAppForeground mIsAppForeground = " + mIsAppForeground);
        return mIsAppForeground;
    }

    public boolean isAppLaunched() {
        LogUtil.d(TAG, "isAppLaunched mIsAppLaunched = " + mIsAppLaunched);
        return mIsAppLaunched;
    }

    public synchronized void exitApp() {
        mIsAppLaunched = false;
        FragmentActivity tempActivity;
        // Size is read once and removeLast finishes activities newest first; the list is empty
        // afterwards, so a later onActivityDestroy for them finds nothing to remove.
        int listLength = mCreatedActivities.size();
        while (listLength > 0) {
            tempActivity = mCreatedActivities.removeLast();
            if (tempActivity != null) {
                tempActivity.finish();
            }
            listLength--;
        }
        LogUtil.d(TAG, "exitApp");
        for (ApplicationStateListener listener : mApplicationStateListeners) {
            listener.onExit();
        }
    }

    public void registerAppStateListener(ApplicationStateListener listener) {
        mApplicationStateListeners.add(listener);
    }

    public void unregisterAppStateListener(ApplicationStateListener listener) {
        mApplicationStateListeners.remove(listener);
    }

    /**
     * Returns the most recently created activity not yet destroyed, or null if the list is empty;
     * it need not be a started one.
     */
    public Activity getTopActivity() {
        Activity tempActivity = null;
        if (mCreatedActivities.size() > 0) {
            tempActivity = mCreatedActivities.getLast();
        }
        LogUtil.d(TAG, "getTopActivity activity = " + tempActivity);
        return tempActivity;
    }

    public boolean isApplicationBroughtToBackground() {
        // Also true before any activity has started.
        return mStartedActivities.isEmpty();
    }

    /**
     * The JVM initializes this holder on the first getInstance call, which creates the single
     * instance then.
     */
    private static class Holder {
        private static ActivityLifeCycleManager sInstance = new ActivityLifeCycleManager();
    }

    public static ActivityLifeCycleManager getInstance() {
        return Holder.sInstance;
    }

    public interface ApplicationStateListener {
        void onForeground();

        void onBackground();

        void onExit();
    }
}
