package com.mitara.handinhand.business.controlled.plugins;

import android.content.Context;
import android.os.PowerManager;

import com.mitara.handinhand.business.RemoteAssistanceManager;
import com.mitara.handinhand.business.RemoteCallbacksWrapper;
import com.mitara.handinhand.fragment.ineedhelp.ControlledManager;
import com.mitara.handinhand.utils.Constants;
import com.mitara.handinhand.utils.LogUtil;
import com.mitara.handinhand.utils.OtherUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the phone awake for the session, so recording and input go on with the screen off, and
 * turns the screen on when the master asks (message 6, its double tap on the screen-off mask).
 */
public class WakeLockPlugin extends RemoteCallbacksWrapper implements IControlledPlugin {
    private static final String TAG = "WakeLockPlugin";

    private Context mContext;
    private PowerManager.WakeLock mWakeLock;

    @Override
    public void onControlStart(ControlledManager controlledManager, Context context) {
        mContext = context;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "HandInHand:control");
            mWakeLock.acquire();
        }
        RemoteAssistanceManager.getInstance().registerCallback(this);
    }

    @Override
    public void onControlStop(ControlledManager controlledManager, Context context) {
        RemoteAssistanceManager.getInstance().unregisterCallback(this);
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        mWakeLock = null;
    }

    @Override
    public void onReceivedString(String data) {
        try {
            if (new JSONObject(data).optInt("message_type") == Constants.MESSAGE_TYPE_WAKE_UP) {
                LogUtil.d(TAG, "wake up");
                OtherUtils.wakeUp(mContext);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
