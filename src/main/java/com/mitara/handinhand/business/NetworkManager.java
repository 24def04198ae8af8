/*
 * Tracks the device's current network type and shows blocking alert dialogs when there is no
 * network or a request is about to run over a non-WiFi connection. init registers a connectivity
 * broadcast receiver that calls refreshCurrentType, which compares a fresh NetworkUtils reading
 * with mCurrentType and, on a difference, goes through onNetworkTypeChanged to notify registered
 * NetworkListener objects. The public checks isNetworkAvailable and isWiFi refresh the cached type
 * before answering. Each new dialog first dismisses the previous one, so mNetworkDialog holds at
 * most one. checkShowCondition and mLastNoticeTime throttle repeated notices.
 */
package com.mitara.handinhand.business;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.mitara.handinhand.R;
import com.mitara.handinhand.activity.NetworkSettingsActivity;
import com.mitara.handinhand.utils.LogUtil;
import com.mitara.handinhand.utils.NetworkUtils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class NetworkManager implements ActivityLifeCycleManager.ApplicationStateListener {
    private static final String TAG = "NetworkManager";

    /**
     * Minimum gap between notices other than "no network", in milliseconds as compared with
     * SystemClock.elapsedRealtime: 3 * 60 * 1000 = 180000, or three minutes.
     */
    private static final long NOTICE_INTERVAL = 3 * 60 * 1000;

    private Context mContext;
    /**
     * Cached type from NetworkUtils.getNetworkType, where NETWORK_TYPE_UNAVAILABLE means no
     * network; written by init, refreshCurrentType, readCurrentNetWorkType and
     * onNetworkTypeChanged.
     */
    private int mCurrentType;
    /**
     * Level of the dialog last shown, or -1 until one is shown; it is not cleared on dismiss, so
     * it only means something while isNetworkDialogShown is true.
     */
    private int mShowingNetworkLevel;
    private AlertDialog mNetworkDialog;
    /**
     * elapsedRealtime stamp of the last Continue on the mobile data dialog, or 0 after Disconnect
     * or onExit; checkShowCondition reads it to throttle notices.
     */
    private long mLastNoticeTime;

    /**
     * Guards init so the receiver and the lifecycle listener are registered only once.
     */
    private boolean mIsInited = false;

    private NetworkManager() {

    }

    /**
     * Holder idiom: the instance is created the first time getInstance touches Holder, under the
     * JVM's class initialisation lock.
     */
    private static class Holder {
        private static NetworkManager mInstance = new NetworkManager();
    }

    public static NetworkManager getInstance() {
        return Holder.mInstance;
    }

    /**
     * Must run before anything that uses mContext; storing the application context keeps the
     * singleton from holding an activity.
     */
    public void init(Context app) {
        LogUtil.d(TAG, "init app = " + app + ", mIsInited = " + mIsInited);
        if (mIsInited) {
            return;
        }
        mIsInited = true;
        mContext = app.getApplicationContext();
        mShowingNetworkLevel = -1;
        IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        mContext.registerReceiver(mReceiver, filter);
        // Seeding the cache means the first refreshCurrentType reports only real changes.
        mCurrentType = NetworkUtils.getNetworkType(mContext);
        ActivityLifeCycleManager.getInstance().registerAppStateListener(this);
    }

    /**
     * Overwrites the cache without notifying listeners or touching dialogs, so a later refresh
     * that reads the same value sees no change.
     */
    public void readCurrentNetWorkType(Context context) {
        mCurrentType = NetworkUtils.getNetworkType(context.getApplicationContext());
    }

    @Override
    public void onBackground() {}

    @Override
    public void onForeground() {}

    /**
     * Clearing the stamp lifts the three-minute throttle for the next session.
     */
    @Override
    public void onExit() {
        mLastNoticeTime = 0;
    }

    public int getNetworkType() {
        return mCurrentType;
    }

    /**
     * Fills the given object through NetworkUtils, using the context stored by init.
     */
    public void getNetworkInfo(JSONObject object) {
        NetworkUtils.getNetworkInfo(mContext, object);
    }

    /**
     * Bound to the looper of the thread that first loads Holder; runnables from
     * executeRequestWithNetWorkCheck run there.
     */
    private Handler handler = new Handler();

    /**
     * Each connectivity broadcast re-reads the type; a broadcast with no actual change notifies
     * nobody because refreshCurrentType compares first.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshCurrentType();
        }
    };

    /**
     * The old type is tested before it is overwritten, but the new type is stored before any
     * listener runs, so a check from onNetworkUsable already sees it and does not notify again.
     */
    private void onNetworkTypeChanged(int type) {
        LogUtil.d(TAG, "onNetworkTypeChanged currentType = " + mCurrentType + ", type = " + type);
        // Leaving the "no network" state: the network is usable again
        if (mCurrentType == NetworkUtils.NETWORK_TYPE_UNAVAILABLE) {
            mCurrentType = type;
            dismissDialog();
            notifyNetworkListeners();
        }
        mCurrentType = type;
        notifyNetworkChange();
    }

    /**
     * Returns false and asks for the no-network dialog when the refreshed type is UNAVAILABLE;
     * checkShowCondition may skip the dialog if one of the same level is already up.
     */
    public boolean checkNetworkForDialog() {
        if (!isNetworkAvailable()) {
            showNoNetworkDialog();
            return false;
        }

        return true;
    }

    public boolean isNetworkDialogShown() {
        return mNetworkDialog != null && mNetworkDialog.isShowing();
    }

    /**
     * Shared by the receiver and the public checks, so any query corrects a stale cache and
     * notifies listeners as a side effect.
     */
    private void refreshCurrentType() {
        int networkType = NetworkUtils.getNetworkType(mContext);
        LogUtil.d(TAG, " refreshCurrentType: getNetworkType = " + networkType + ", mCurrentType = " + mCurrentType);
        if (mCurrentType != networkType) {
            onNetworkTypeChanged(networkType);
        }
    }

    /**
     * Besides answering, this can fire listener callbacks and dismiss the dialog through the
     * refresh.
     */
    public boolean isNetworkAvailable() {
        LogUtil.d(TAG, "isNetworkAvailable mCurrentType = " + mCurrentType);
        refreshCurrentType();
        return mCurrentType != NetworkUtils.NETWORK_TYPE_UNAVAILABLE;
    }

    public boolean isWiFi() {
        LogUtil.d(TAG, "isWiFi mCurrentType = " + mCurrentType);
        refreshCurrentType();
        return mCurrentType == NetworkUtils.NETWORK_TYPE_WIFI;
    }

    private void showNoNetworkDialog() {
        LogUtil.d(TAG, "showNoNetworkDialog start");
        // Level NO skips the time throttle in checkShowCondition but not the same-level check, so
        // a second call while that dialog shows does nothing.
        if (!checkShowCondition(NetworkUtils.NETWORK_LEVEL_NO)) {
            return;
        }
        showDialog(NetworkUtils.NETWORK_LEVEL_NO, R.string.notice, R.string.cc_setting,
                android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens network settings on the top activity if there is one and it is
                            // not finishing; otherwise the click only closes the dialog.
                            Activity top = ActivityLifeCycleManager.getInstance().getTopActivity();
                            if (top != null && !top.isFinishing()) {
                                top.startActivity(new Intent(top, NetworkSettingsActivity.class));
                            }
                        }
                }, null);
    }

    /**
     * Decides whether a dialog of this level may appear, and replaces a showing dialog of another
     * level. Example: mLastNoticeTime 1,000,000 and elapsedRealtime 1,100,000 give a gap of
     * 100,000, below 180,000, so a mobile dialog is refused, while a no-network dialog is not
     * throttled.
     */
    private boolean checkShowCondition(int networkLevel) {

        // An unlimited network never needs a notice.
        if (networkLevel == NetworkUtils.NETWORK_LEVEL_UNLIMITED) {
            return false;
        }

        LogUtil.d(TAG, "showNetworkDialog networkLevel = " + networkLevel
                + ", isNetworkDialogShown() = " + isNetworkDialogShown());
        if (isNetworkDialogShown()) {
            LogUtil.d(TAG, "showNetworkDialog mShowingNetworkLevel = " + mShowingNetworkLevel);
            if (networkLevel == mShowingNetworkLevel) {
                return false;
            } else {
                dismissDialog();
            }
        } else if (networkLevel != NetworkUtils.NETWORK_LEVEL_NO) {
            long currentTime = SystemClock.elapsedRealtime();
            LogUtil.d(TAG, "showNetworkDialog currentTime = " + currentTime
                    + ", mLastNoticeTime = " + mLastNoticeTime);
            if (currentTime - mLastNoticeTime < NOTICE_INTERVAL) {
                return false;
            }
        }
        return true;
    }

    private void showMobileDataDialog(int networkLevel) {
        LogUtil.d(TAG, "showMobileDataDialog networkLevel = " + networkLevel);
        if (!checkShowCondition(networkLevel)) {
            return;
        }
        // While a remote session is master, the dialog attaches to the top activity and uses the
        // notice title; otherwise it uses the application context and the app name title.
        boolean master = RemoteAssistanceManager.getInstance().isMaster();
        showDialog(master, networkLevel, master ? R.string.notice : R.string.app_name,
                R.string.cc_continue, R.string.disconnect,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Continue starts the three-minute quiet period.
                        mLastNoticeTime = SystemClock.elapsedRealtime();
                    }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Disconnect clears the throttle, then sends a local broadcast that cancels a
                    // call in progress or ringing, or else drops a remote connection that is
                    // connecting or connected.
                    mLastNoticeTime = 0;
                    if (RemoteAssistanceManager.getInstance().isCalling()
                            || RemoteAssistanceManager.getInstance().isRinging()) {
                        LocalBroadcastManager.getInstance(mContext)
                                .sendBroadcast(new Intent("com.mitara.handinhand.ACTION_CANCEL_CALLING"));
                    } else if (RemoteAssistanceManager.getInstance().isRemoteConnecting()
                            || RemoteAssistanceManager.getInstance().isRemoteConnected()) {
                        LocalBroadcastManager.getInstance(mContext)
                                .sendBroadcast(new Intent("com.mitara.handinhand.DISCONNECT"));
                    }
                }
            });
    }

    /**
     * Runs the runnable through the handler at once on WiFi, after the user taps Continue on
     * another network, and not at all with no network, where the no-network dialog is shown
     * instead.
     */
    public void executeRequestWithNetWorkCheck(Runnable runnable) {
        if (!checkNetworkForDialog()) {
            return;
        }
        if (isWiFi()) {
            handler.post(runnable);
            return;
        }

        // Re-reads the type once more so the dialog level matches the current network.
        int networkType = NetworkUtils.getNetworkType(mContext);
        LogUtil.d(TAG, " executeRequestWithNetWorkCheck  getNetworkType = " + networkType + ", mCurrentType = " + mCurrentType);
        if (mCurrentType != networkType) {
            onNetworkTypeChanged(networkType);
        }

        // This dialog does not go through checkShowCondition, so it is neither throttled nor
        // deduplicated; Cancel has a null listener, so it only closes the dialog and the runnable
        // never runs.
        showDialog(NetworkUtils.getNetworkLevelByType(mContext, mCurrentType), R.string.notice,
                R.string.cc_continue, android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.post(runnable);
                        }
            }, null);
    }

    /**
     * HashSet: a listener added twice is held once, and notification order is unspecified.
     */
    private Set<NetworkListener> mNetworkListeners = new HashSet<NetworkListener>();

    /**
     * Runs only on the transition out of NETWORK_TYPE_UNAVAILABLE.
     */
    private void notifyNetworkListeners() {
        LogUtil.d(TAG, "notifyMobileDataListeners");
        for (NetworkListener listener : mNetworkListeners) {
            listener.onNetworkUsable();
        }
    }

    /**
     * Passes the already stored mCurrentType, so listeners and getNetworkType agree.
     */
    private void notifyNetworkChange() {
        LogUtil.d(TAG, "notifyMobileDataListeners");
        for (NetworkListener listener : mNetworkListeners) {
            listener.onNetworkTypeChange(mCurrentType);
        }
    }

    /**
     * onNetworkUsable fires only when leaving the no-network state; onNetworkTypeChange fires on
     * every detected change.
     */
    public interface NetworkListener {
        void onNetworkUsable();
        void onNetworkTypeChange(int changeType);
    }

    /**
     * Shortcut that prefers attaching to the top activity.
     */
    private void showDialog(int networkLevel, int title, int btnTextPositive,
                    int btnTextNegative, DialogInterface.OnClickListener positive,
                    DialogInterface.OnClickListener negative) {
        showDialog(true, networkLevel, title, btnTextPositive, btnTextNegative, positive, negative);
    }

    /**
     * With attachToActivity true, the dialog attaches to the top activity if there is one.
     * Otherwise, or with false, it uses the application context and a system window type.
     */
    private void showDialog(boolean attachToActivity, int networkLevel, int title, int btnTextPositive,
            int btnTextNegative, DialogInterface.OnClickListener positive,
            DialogInterface.OnClickListener negative) {
        LogUtil.d(TAG, "showDialog networkLevel = " + networkLevel);
        // Dismissing first keeps mNetworkDialog pointing at the only dialog this class has open.
        dismissDialog();
        Context context = mContext;
        if (attachToActivity) {
            Activity top = ActivityLifeCycleManager.getInstance().getTopActivity();
            if (top != null) {
                context = top;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        // With cancel and outside touches disabled, the dialog closes only through a button or
        // dismissDialog.
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setMessage(getMessageIdByLevel(networkLevel));
        builder.setPositiveButton(btnTextPositive, positive);
        builder.setNegativeButton(btnTextNegative, negative);
        mNetworkDialog = builder.create();
        mNetworkDialog.setCanceledOnTouchOutside(false);
        if (context == mContext) {
            // Not attached to an activity, so use a system window type
            mNetworkDialog.getWindow().setType(2026);
        }
        // Recorded before show so checkShowCondition can compare levels while the dialog is up.
        mShowingNetworkLevel = networkLevel;
        mNetworkDialog.show();
    }

    /**
     * Does nothing when no dialog is held; clearing the field makes isNetworkDialogShown return
     * false.
     */
    public void dismissDialog() {
        if (mNetworkDialog != null) {
            if (mNetworkDialog.isShowing()) {
                mNetworkDialog.dismiss();
            }
            mNetworkDialog = null;
        }
    }

    public void registerNetworkListener(NetworkListener listener) {
        mNetworkListeners.add(listener);
    }

    public void unregisterNetworkListener(NetworkListener listener) {
        mNetworkListeners.remove(listener);
    }

    /**
     * HIGH_SPEED and LOW_SPEED map to mobile data messages; any other level, including NO, gets
     * the disconnect message.
     */
    private int getMessageIdByLevel(int networkLevel) {
        if (networkLevel == NetworkUtils.NETWORK_LEVEL_HIGH_SPEED) {
            return R.string.cc_network_dialog_message_mobile_high_speed;
        } else if (networkLevel == NetworkUtils.NETWORK_LEVEL_LOW_SPEED){
            return R.string.cc_network_dialog_message_mobile_low_speed;
        }
        return R.string.cc_network_dialog_message_disconnect;
    }
}
