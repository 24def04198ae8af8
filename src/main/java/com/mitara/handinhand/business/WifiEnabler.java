/*
 * Keeps a SwitchEx in step with the device Wi-Fi radio and turns the radio on or off when the user
 * flips it. The constructor reads the current Wi-Fi state and attaches itself as the switch
 * listener. registerReceiver and unregisterReceiver must be called in pairs so that state
 * broadcasts keep updating the switch. A user toggle goes through onCheckedChanged, which checks
 * airplane mode, stops a running hotspot when enabling, locks the switch and asks WifiManager to
 * change state. The resulting broadcast then unlocks the switch, and mStateMachineEvent keeps
 * these programmatic updates apart from real user toggles.
 */
package com.mitara.handinhand.business;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.mitara.handinhand.R;
import com.mitara.handinhand.utils.Utils;

import mitara.widget.SwitchEx;

public class WifiEnabler implements CompoundButton.OnCheckedChangeListener {

    /**
     * True only while setSwitchBarChecked is changing the switch, so onCheckedChanged ignores the
     * callback that setChecked triggers instead of treating it as a user request.
     */
    private boolean mStateMachineEvent;
    private SwitchEx mSwitch;
    private Context mContext;
    /**
     * Optional outside listener; it hears about user toggles that went through and about
     * state-driven check changes.
     */
    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener;

    private final WifiManager mWifiManager;
    private final IntentFilter mIntentFilter;

    /**
     * Only WIFI_STATE_CHANGED_ACTION is acted on; the supplicant and network actions in the filter
     * reach onReceive but fall through. WIFI_STATE_UNKNOWN is passed as the fallback value, which
     * the default branch shows as off.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                handleWifiStateChanged(Utils.getIntentExtraSafe(intent,
                        WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN));
            }
        }
    };

    public WifiEnabler(Context context, SwitchEx switch_) {
        mContext = context;
        mSwitch = switch_;

        mWifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        mIntentFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        mIntentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        mIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

        // Sets the switch from the current radio state before the listener is attached, so this
        // initial sync never reaches onCheckedChanged.
        setupSwitchBar();
    }

    public void setupSwitchBar() {
        handleWifiStateChanged(mWifiManager.getWifiState());
        mSwitch.setOnCheckedChangeListener(this);
    }

    /**
     * Detaches only the switch listener; the broadcast receiver stays registered until
     * unregisterReceiver is called.
     */
    public void teardownSwitchBar() {
        mSwitch.setOnCheckedChangeListener(null);
    }

    public void registerReceiver() {
        mContext.registerReceiver(mReceiver, mIntentFilter);
    }

    public void unregisterReceiver() {
        mContext.unregisterReceiver(mReceiver);
    }

    /**
     * The transitional states ENABLING and DISABLING lock the switch without changing its check,
     * so the user cannot toggle mid-change. The final ENABLED or DISABLED state sets the check and
     * unlocks the switch, and any other value shows as off and enabled.
     */
    private void handleWifiStateChanged(int state) {
        switch (state) {
            case WifiManager.WIFI_STATE_ENABLING:
                mSwitch.setEnabled(false);
                break;
            case WifiManager.WIFI_STATE_ENABLED:
                setSwitchBarChecked(true);
                mSwitch.setEnabled(true);
                break;
            case WifiManager.WIFI_STATE_DISABLING:
                mSwitch.setEnabled(false);
                break;
            case WifiManager.WIFI_STATE_DISABLED:
                setSwitchBarChecked(false);
                mSwitch.setEnabled(true);
                break;
            default:
                setSwitchBarChecked(false);
                mSwitch.setEnabled(true);
                break;
        }
    }

    private void setSwitchBarChecked(boolean checked) {
        // Does nothing when the switch already has the target value, so repeated identical
        // broadcasts neither flip the switch nor notify the outside listener twice.
        if (checked != mSwitch.isChecked()) {
            mStateMachineEvent = true;
            mSwitch.setChecked(checked);
            mStateMachineEvent = false;
            // Forwarded by hand because onCheckedChanged returns early while mStateMachineEvent is
            // set.
            if (mOnCheckedChangeListener != null) {
                mOnCheckedChangeListener.onCheckedChanged(mSwitch, checked);
            }
        }
    }

    public void setOnCheckedChangeListener(
            CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        mOnCheckedChangeListener = onCheckedChangeListener;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (mStateMachineEvent) {
            return;
        } else if (isChecked && !isRadioAllowed()) {
            Toast.makeText(mContext, R.string.wifi_in_airplane_mode, Toast.LENGTH_SHORT)
                    .show();
            buttonView.setChecked(false);
            return;
        }

        // A hotspot that is starting or already running is stopped before Wi-Fi is turned on.
        int wifiApState = mWifiManager.getWifiApState();
        if (isChecked && ((wifiApState == WifiManager.WIFI_AP_STATE_ENABLING) ||
                (wifiApState == WifiManager.WIFI_AP_STATE_ENABLED))) {
            WifiTetherHelper.stopWifiTethering(mContext);
        }

        // Locks the switch until a state broadcast reports ENABLED or DISABLED, or until
        // closeOfOpen sees the request fail.
        mSwitch.setEnabled(false);
        closeOfOpen(buttonView, isChecked);
    }

    public boolean isRadioAllowed() {
        if (!isAirplaneModeOn()) {
            return true;
        }
        // In airplane mode, Wi-Fi is allowed only if this global setting lists RADIO_WIFI; a
        // missing setting gives false.
        String toggleable =
                Settings.Global.getString(mContext.getContentResolver(),
                        "airplane_mode_toggleable_radios");

        return toggleable != null && toggleable.contains(Settings.Global.RADIO_WIFI);
    }

    public boolean isAirplaneModeOn() {
        return Settings.Global.getInt(mContext.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * If the request is rejected, the switch is unlocked and an error toast is shown, but the
     * check stays as the user set it. The outside listener is told about the toggle only if the
     * button still shows the requested value.
     */
    private void closeOfOpen(CompoundButton buttonView, boolean isChecked) {
        final boolean success = mWifiManager.setWifiEnabled(isChecked);
        if (!success) {
            mSwitch.setEnabled(true);
            Toast.makeText(mContext, R.string.wifi_error, Toast.LENGTH_SHORT).show();
        }
        boolean checked = buttonView.isChecked();
        if (checked == isChecked) {
            if (mOnCheckedChangeListener != null) {
                mOnCheckedChangeListener.onCheckedChanged(buttonView, isChecked);
            }
        }
    }

    public boolean isChecked() {
        return mSwitch.isChecked();
    }

}
