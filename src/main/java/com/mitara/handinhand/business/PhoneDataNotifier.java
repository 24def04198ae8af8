/*
 * Shows a toast when a controlled session moves from WiFi onto another available network type. It
 * listens to NetworkManager only between onControlStart and onControlStop.
 */
package com.mitara.handinhand.business;

import android.content.Context;

import com.mitara.handinhand.R;
import com.mitara.handinhand.business.controlled.plugins.IControlledPlugin;
import com.mitara.handinhand.fragment.ineedhelp.ControlledManager;
import com.mitara.handinhand.utils.NetworkUtils;
import com.mitara.handinhand.utils.UINotifyUtils;

public class PhoneDataNotifier implements NetworkManager.NetworkListener, IControlledPlugin {

    /**
     * Last type seen that was not UNAVAILABLE.
     */
    private int mLastAvailableType;

    @Override
    public void onNetworkTypeChange(int type) {
        // Unavailable readings are skipped, so WiFi, then no network, then mobile still shows the
        // toast, because the stored type stays WiFi.
        if (type != NetworkUtils.NETWORK_TYPE_UNAVAILABLE) {
            // Switched from WiFi to another (mobile) network
            if (type != NetworkUtils.NETWORK_TYPE_WIFI
                    && mLastAvailableType == NetworkUtils.NETWORK_TYPE_WIFI) {
                UINotifyUtils.showToast(R.string.connectting_by_phone_data, 5000);
            }
            mLastAvailableType = type;
        }
    }

    @Override
    public void onNetworkUsable() {

    }

    @Override
    public void onControlStart(ControlledManager sender, Context context) {
        // Seeding with the cached type before registering stops a toast for a change made before
        // the session began.
        mLastAvailableType = NetworkManager.getInstance().getNetworkType();
        NetworkManager.getInstance().registerNetworkListener(this);
    }

    @Override
    public void onControlStop(ControlledManager sender, Context context) {
        NetworkManager.getInstance().unregisterNetworkListener(this);
    }
}
