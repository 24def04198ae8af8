/*
 * Ends the controlled session when a broadcast reports that feature phone mode is on.
 * onControlStart stores the manager and context for the receiver and registers it, and
 * onControlStop unregisters it through the same stored context.
 */
package com.mitara.handinhand.business.controlled.plugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mitara.handinhand.business.RemoteAssistanceManager;
import com.mitara.handinhand.fragment.ineedhelp.ControlledManager;
import com.mitara.handinhand.utils.Utils;

public class PowerSaveModePlugin implements IControlledPlugin {
    private Context mContext;
    private ControlledManager mControlledManager;

    private BroadcastReceiver mFeaturePhoneModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra counts as false, so only an explicit true ends the session; the
            // disconnect runs even when no manager was stored.
            boolean featurePhoneMode = Utils.getIntentExtraSafe(intent, "feature_phone_mode", false);
            if (featurePhoneMode) {
                if (mControlledManager != null) {
                    mControlledManager.onControlStop();
                }
                RemoteAssistanceManager.getInstance().disconnect();
            }
        }
    };

    @Override
    public void onControlStart(ControlledManager controlledManager, Context context) {
        mControlledManager = controlledManager;
        mContext = context;
        Utils.registerFeaturePhoneModeReceiver(mContext, mFeaturePhoneModeReceiver);
    }

    @Override
    public void onControlStop(ControlledManager controlledManager, Context context) {
        Utils.unregisterFeaturePhoneModeReceiver(mContext, mFeaturePhoneModeReceiver);
        mFeaturePhoneModeReceiver = null;
    }
}
