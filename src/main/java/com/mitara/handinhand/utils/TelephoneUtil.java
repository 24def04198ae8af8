/*
 * Reports SIM presence, mobile data and airplane mode state through TelephonyManager,
 * Settings.Global and MultiSimAdapter. getSimState translates a slot's TelephonyManager SIM state
 * code into an IccCardConstants.State, and isSimExists runs every slot through it.
 */
package com.mitara.handinhand.utils;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.IccCardConstants.State;

import mitara.util.MultiSimAdapter;

public class TelephoneUtil {
    private static final String TAG = "TelephoneUtil";
    /**
     * NETWORK_LOCKED under the name that getSimState returns for SIM_STATE_NETWORK_LOCKED.
     */
    public static final State PERSO_LOCKED = State.NETWORK_LOCKED;

    /**
     * Returns true as soon as one slot reports a state other than ABSENT, UNKNOWN or
     * CARD_IO_ERROR, so a PIN- or PUK-locked card counts as present. On multi-SIM builds, slots
     * without an ICC card are skipped; a phone count of zero gives false.
     */
    public static boolean isSimExists(Context context) {
        int phoneCount = MultiSimAdapter.getPhoneCount();
        for (int slotId = 0; slotId < phoneCount; slotId++) {
            if (isMultiSimEnabled() && !MultiSimAdapter.hasIccCard(slotId)) {
                continue;
            }
            State state = getSimState(context, slotId);
            if (state != State.ABSENT && state != State.UNKNOWN) {
                if (state != State.CARD_IO_ERROR) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean getDataEnabled(Context context) {
        return TelephonyManager.from(context).getDataEnabled();
    }

    public static void setDataEnabled(Context context, boolean enabled) {
        TelephonyManager.from(context).setDataEnabled(enabled);
    }

    public static boolean isAirplaneModeOn(Context context) {
        // A missing setting reads as 0, which means off.
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    public static boolean isMultiSimEnabled() {
        return MultiSimAdapter.isMultiSimEnabled();
    }

    public static int getPhoneCount() {
        return MultiSimAdapter.getPhoneCount();
    }

    /**
     * Unlisted codes, such as SIM_STATE_NOT_READY, map to UNKNOWN, which isSimExists treats as no
     * SIM.
     */
    public static State getSimState(Context context, int slotId) {
        int simState = MultiSimAdapter.getSimState(slotId);
        switch (simState) {
            case TelephonyManager.SIM_STATE_ABSENT:
                return State.ABSENT;
            case TelephonyManager.SIM_STATE_PIN_REQUIRED:
                return State.PIN_REQUIRED;
            case TelephonyManager.SIM_STATE_PUK_REQUIRED:
                return State.PUK_REQUIRED;
            case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
                return PERSO_LOCKED;
            case TelephonyManager.SIM_STATE_READY:
                return State.READY;
            case TelephonyManager.SIM_STATE_CARD_IO_ERROR:
                return State.CARD_IO_ERROR;
            default:
                return State.UNKNOWN;
        }
    }
}
