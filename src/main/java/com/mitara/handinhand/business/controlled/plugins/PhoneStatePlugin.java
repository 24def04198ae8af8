/*
 * Ends a controlled session as soon as the phone rings or a call goes off-hook, using a
 * phone-state listener that lives from onControlStart to onControlStop.
 */
package com.mitara.handinhand.business.controlled.plugins;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.mitara.handinhand.business.BasePhoneStateListener;
import com.mitara.handinhand.business.RemoteAssistanceManager;
import com.mitara.handinhand.fragment.ineedhelp.ControlledManager;
import com.mitara.handinhand.utils.LogUtil;
import com.mitara.handinhand.utils.Utils;

public class PhoneStatePlugin implements IControlledPlugin {
    private static final String TAG = "PhoneStatePlugin";

    private BasePhoneStateListener mPhoneStateListener;

    @Override
    public void onControlStart(final ControlledManager controlledManager, Context context) {
        mPhoneStateListener = new BasePhoneStateListener() {
            @Override
            public void onCallStateChangedDelay(int state, String incomingNumber) {
                LogUtil.d(TAG, "mPhoneStateListener state = " + state + " incomingNumber:" + incomingNumber);
                // Both ringing and off-hook trigger it, so an outgoing call ends the session as
                // well as an incoming one, while idle does not. The session is stopped locally
                // before the remote link is closed.
                if (state == TelephonyManager.CALL_STATE_RINGING
                        || state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    // When a call comes exit the controled mode
                    controlledManager.onControlStop();
                    RemoteAssistanceManager.getInstance().disconnect();
                }
            }
        };
        Utils.initPhoneListener(context, mPhoneStateListener);
    }

    @Override
    public void onControlStop(ControlledManager controlledManager, Context context) {
        // Must be given the same listener instance that was registered in onControlStart.
        Utils.unlistenPhoneListener(context, mPhoneStateListener);
    }
}
