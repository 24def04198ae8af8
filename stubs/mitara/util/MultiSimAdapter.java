// Stand-in for the maker's platform SDK class mitara.util.MultiSimAdapter: per-slot SIM facts for
// single- and dual-SIM phones, read here from the platform's TelephonyManager and
// SubscriptionManager of this application. Slots are 0-based; a slot without a subscription maps
// to SubscriptionManager.INVALID_SUBSCRIPTION_ID.
package mitara.util;

import android.app.ActivityThread;
import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

public class MultiSimAdapter {

    public static boolean isMultiSimEnabled() {
        return getPhoneCount() > 1;
    }

    public static int getPhoneCount() {
        return telephony().getPhoneCount();
    }

    /** A card is there when the slot's state is neither absent nor unknown. */
    public static boolean hasIccCard(int slot) {
        int state = getSimState(slot);
        return state != TelephonyManager.SIM_STATE_ABSENT
                && state != TelephonyManager.SIM_STATE_UNKNOWN;
    }

    /** One of TelephonyManager.SIM_STATE_*. */
    public static int getSimState(int slot) {
        return telephony().getSimState(slot);
    }

    /** The slot's phone number; null when unknown or not readable. */
    public static String getLine1Number(int slot) {
        int sub = slot2Sub(slot);
        TelephonyManager tm = telephony();
        if (sub != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
            tm = tm.createForSubscriptionId(sub);
        } else if (slot != 0) {
            return null;
        }
        try {
            return tm.getLine1Number();
        } catch (SecurityException e) {
            return null;
        }
    }

    public static int slot2Sub(int slot) {
        SubscriptionInfo info = activeForSlot(slot);
        return info != null ? info.getSubscriptionId() : SubscriptionManager.INVALID_SUBSCRIPTION_ID;
    }

    /** The slot of an active subscription, or SubscriptionManager.INVALID_SIM_SLOT_INDEX. */
    public static int sub2Slot(int sub) {
        try {
            SubscriptionInfo info = subscriptions().getActiveSubscriptionInfo(sub);
            return info != null ? info.getSimSlotIndex() : SubscriptionManager.INVALID_SIM_SLOT_INDEX;
        } catch (SecurityException e) {
            return SubscriptionManager.INVALID_SIM_SLOT_INDEX;
        }
    }

    /** A slot is active when it holds an active subscription. */
    public static boolean isSlotActive(int slot) {
        return activeForSlot(slot) != null;
    }

    private static SubscriptionInfo activeForSlot(int slot) {
        try {
            return subscriptions().getActiveSubscriptionInfoForSimSlotIndex(slot);
        } catch (SecurityException e) {
            return null;
        }
    }

    private static TelephonyManager telephony() {
        return (TelephonyManager) ActivityThread.currentApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static SubscriptionManager subscriptions() {
        return (SubscriptionManager) ActivityThread.currentApplication()
                .getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
    }
}
