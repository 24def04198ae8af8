/*
 * Turns foreground and background notifications from ActivityLifeCycleManager into a system
 * broadcast carrying the new state as a boolean extra; exit sends nothing.
 */
package com.mitara.handinhand.business;

import android.content.Context;
import android.content.Intent;

import com.mitara.handinhand.utils.LogUtil;

public class ApplicationStateBroadcaster implements ActivityLifeCycleManager.ApplicationStateListener {
    private static final String ACTION_GROUND_CHANGE
            = "com.mitara.handinhand.ACTION_GROUND_CHANGE";
    private static final String TAG = "ApplicationStateBroadcaster";
    private static final String PARAM_NAME_IS_FOREGROUND = "is_foreground";

    private Context mContext;

    public ApplicationStateBroadcaster(Context context) {
        mContext = context;
    }

    @Override
    public void onForeground() {
        sendGroundChangeBroadcast(true);
    }

    @Override
    public void onBackground() {
        sendGroundChangeBroadcast(false);
    }

    @Override
    public void onExit() {
    }

    /**
     * Each call builds a new intent with ACTION_GROUND_CHANGE and is_foreground set to the
     * argument, and sends it through the context given at construction.
     */
    public void sendGroundChangeBroadcast(boolean isForeground) {
        LogUtil.d(TAG, "sendGroundChangeBroadcast isForeground = " + isForeground);
        Intent intent = new Intent(ACTION_GROUND_CHANGE);
        intent.putExtra(PARAM_NAME_IS_FOREGROUND, isForeground);
        mContext.sendBroadcast(intent);
    }
}
