/*
 * Static per-slot SIM queries that check the slot with isValidSlot and forward to
 * mitara.util.MultiSimAdapter, answering false or SIM_STATE_ABSENT for an invalid slot. Slot 1
 * counts only when multi-SIM support, read once at class load, is on. sendMultipartTextMessage
 * here ignores the slot and uses the default SmsManager; the public subclass hides it.
 */
package com.mitara.handinhand.multi.adapter;

import android.app.PendingIntent;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;

abstract class SimAdapter {
    public static final int SLOT1 = 0;
    public static final int SLOT2 = 1;

    /**
     * Evaluated once at class initialization and cached, so a later change is never seen.
     */
    private static final boolean sIsMultiSimEnabled =
            mitara.util.MultiSimAdapter.isMultiSimEnabled();

    public static final boolean isMultiSimEnabled() {
        return sIsMultiSimEnabled;
    }

    public static boolean isValidSlot(int slot) {
        if (isMultiSimEnabled()) {
            return slot == SLOT1 || slot == SLOT2;
        } else {
            return slot == SLOT1;
        }
    }

    public static int slot2Sub(int slot) {
        return mitara.util.MultiSimAdapter.slot2Sub(slot);
    }

    public static int sub2Slot(int sub) {
        return mitara.util.MultiSimAdapter.sub2Slot(sub);
    }

    /**
     * Short-circuits: with multi-SIM off, neither slot is queried and the answer is false.
     */
    public static boolean isMultiSlotActived() {
        return isMultiSimEnabled()
                && (isSlotActive(SLOT1))
                && (isSlotActive(SLOT2));
    }

    /**
     * An invalid slot already fails hasIccCard, so the isValidSlot branch below only repeats that
     * check.
     */
    public static boolean isSlotActive(int slot) {
        if (!hasIccCard(slot)) return false;
        if (isValidSlot(slot)) {
            return mitara.util.MultiSimAdapter.isSlotActive(slot);
        } else {
            return false;
        }
    }
    
    public static boolean hasIccCard(int slot) {
        if (isValidSlot(slot)) {
            return mitara.util.MultiSimAdapter.hasIccCard(slot);
        } else {
            return false;
        }
    }

    public static int getSimState(int slot) {
        if (isValidSlot(slot)) {
            return mitara.util.MultiSimAdapter.getSimState(slot);
        } else {
            return TelephonyManager.SIM_STATE_ABSENT;
        }
    }

    /**
     * Unlike the other slot queries, passes the slot on unchecked.
     */
    public static String getLine1Number(int slot) {
        return mitara.util.MultiSimAdapter.getLine1Number(slot);
    }

    public static void sendMultipartTextMessage(String destinationAddress, String scAddress,
             ArrayList<String> parts, ArrayList<PendingIntent> sentIntents,
             ArrayList<PendingIntent> deliveryIntents, int slot) {
        SmsManager.getDefault().sendMultipartTextMessage(destinationAddress, scAddress, parts,
                sentIntents, deliveryIntents);
    }
}
