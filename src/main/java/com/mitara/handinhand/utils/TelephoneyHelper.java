/*
 * A process-wide singleton that wraps one TelephonyManager for device id, subscriber id, call
 * state, listener registration and classifying the mobile data radio into NetworkUtils type codes.
 * The manager is fetched lazily from the application context on first use and reused by every
 * method. getImei and getHihMobileNetworkType check READ_PHONE_STATE first and fall back to "" or
 * NETWORK_TYPE_UNKNOWN.
 */
package com.mitara.handinhand.utils;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.mitara.handinhand.utils.permission.PermissionCheckUtils;

public class TelephoneyHelper {

    private static final String TAG = TelephoneyHelper.class.getSimpleName();

    private TelephonyManager mTelephonyManager;

    private TelephoneyHelper() {
    }

    /**
     * Holder idiom: INSTANCE is created when getInstance first touches HOLDER, and JVM class
     * initialization makes that creation happen once across threads.
     */
    private static class HOLDER {
        private static TelephoneyHelper INSTANCE = new TelephoneyHelper();
    }

    public static TelephoneyHelper getInstance() {
        return HOLDER.INSTANCE;
    }

    /**
     * The context is used only on the first call; later calls return the cached manager whatever
     * context is passed.
     */
    public TelephonyManager getTelephonyManager(Context context) {
        if (mTelephonyManager == null) {
            mTelephonyManager = (TelephonyManager) context.getApplicationContext().getSystemService(
                    Context.TELEPHONY_SERVICE);
        }
        return mTelephonyManager;
    }

    public String getImei(Context context) {
        // Begin to check for android.permission.READ_PHONE_STATE
        if (PermissionCheckUtils.checkSelfPermission(context,
                android.Manifest.permission.READ_PHONE_STATE)) {
            return getTelephonyManager(context).getDeviceId();
        }
        return "";
    }

    /**
     * Ringing and off-hook both count as in use; a null context gives false.
     */
    public boolean isPhoneInUse(Context context) {
        if (context == null) {
            return false;
        }
        return getTelephonyManager(context).getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    /**
     * Unlike getImei, performs no permission check before the call.
     */
    public String getSubscriberId(Context context) {
        return getTelephonyManager(context).getSubscriberId();
    }

    public void listen(Context context, PhoneStateListener listener, int event) {
        getTelephonyManager(context).listen(listener, event);
    }

    /**
     * Maps TelephonyManager.getDataNetworkType to the NetworkUtils type codes. The result stays
     * NETWORK_TYPE_UNKNOWN without READ_PHONE_STATE, when no manager is available, or for any
     * radio type not listed, such as NETWORK_TYPE_UNKNOWN or NETWORK_TYPE_NR.
     */
    public int getHihMobileNetworkType(Context context) {
        int hihNetworkType = NetworkUtils.NETWORK_TYPE_UNKNOWN;
        if (PermissionCheckUtils.checkSelfPermission(context,
                android.Manifest.permission.READ_PHONE_STATE)) {
            TelephonyManager tm = getTelephonyManager(context);
            if (null == tm) {
                return hihNetworkType;
            }

            int radioTech = tm.getDataNetworkType();

            LogUtil.d(TAG, "getHihMobileNetworkType: radioTech = " + radioTech);

            switch (radioTech) {
                case TelephonyManager.NETWORK_TYPE_GPRS: // ~ 100 kbps
                case TelephonyManager.NETWORK_TYPE_EDGE: // ~ 50-100 kbps
                case TelephonyManager.NETWORK_TYPE_CDMA: // ~ 14-64 kbps
                case TelephonyManager.NETWORK_TYPE_GSM:
                // TD-SCDMA is grouped with the 2G types, so getNetworkLevelByType rates it as low
                // speed.
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                    hihNetworkType = NetworkUtils.NETWORK_TYPE_2G_OR_CMCC_3G;
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS: // ~ 400-7000 kbps
                case TelephonyManager.NETWORK_TYPE_EHRPD: // ~ 1-2 Mbps
                case TelephonyManager.NETWORK_TYPE_HSDPA: // ~ 2-14 Mbps
                case TelephonyManager.NETWORK_TYPE_HSPA: // ~ 700-1700 kbps
                case TelephonyManager.NETWORK_TYPE_HSUPA: // ~ 1-23 Mbps
                case TelephonyManager.NETWORK_TYPE_EVDO_0: // ~ 400-1,000 kbps
                case TelephonyManager.NETWORK_TYPE_EVDO_A: // ~ 600-1400 kbps
                case TelephonyManager.NETWORK_TYPE_EVDO_B: // ~ 5 Mbps
                case TelephonyManager.NETWORK_TYPE_HSPAP: // ~ 10-20 Mbps
                    hihNetworkType = NetworkUtils.NETWORK_TYPE_3G;
                    break;

                case TelephonyManager.NETWORK_TYPE_LTE: // ~ 10+ Mbps
                case 19: // LTE carrier aggregation
                    hihNetworkType = NetworkUtils.NETWORK_TYPE_4G;
                    break;
            }

            LogUtil.d(TAG, "getHihMobileNetworkType: hihNetworkType = "
                    + hihNetworkTypeToString(hihNetworkType));
        }
        return hihNetworkType;
    }

    /**
     * Used only for the debug log; any unlisted code prints as unknown.
     */
    private static String hihNetworkTypeToString(int hihNetworkType) {
        switch (hihNetworkType) {
            case NetworkUtils.NETWORK_TYPE_UNAVAILABLE:
                return "NETWORK_TYPE_UNAVAILABLE";
            case NetworkUtils.NETWORK_TYPE_WIFI:
                return "NETWORK_TYPE_WIFI";
            case NetworkUtils.NETWORK_TYPE_2G_OR_CMCC_3G:
                return "NETWORK_TYPE_2G_OR_CMCC_3G";
            case NetworkUtils.NETWORK_TYPE_3G:
                return "NETWORK_TYPE_3G";
            case NetworkUtils.NETWORK_TYPE_4G:
                return "NETWORK_TYPE_4G";
            case NetworkUtils.NETWORK_TYPE_UNKNOWN:
            default:
                return ("NETWORK_TYPE_UNKNOWN");
        }
    }
}
