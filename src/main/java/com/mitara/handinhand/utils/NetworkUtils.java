/*
 * Classifies the device's active connection, turns the result into a coarse speed level, fills a
 * JSON object with mobile subtype details, and keeps one boolean grant flag in the default shared
 * preferences. getNetworkType reads the active NetworkInfo from ConnectivityManager. For mobile
 * data it asks TelephoneyHelper.getHihMobileNetworkType for a 2G, 3G or 4G code. The
 * NETWORK_TYPE_* codes it returns are the input that getNetworkLevelByType maps to a
 * NETWORK_LEVEL_* value. isNetworkGranted and setGrantStatus read and write the same preference
 * key.
 */
package com.mitara.handinhand.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkUtils {

    private static final String TAG = "NetworkUtils";

    /**
     * Level codes returned by getNetworkLevelByType; NETWORK_LEVEL_NO and NETWORK_TYPE_UNAVAILABLE
     * share the value 0.
     */
    public static final int NETWORK_TYPE_UNAVAILABLE = 0;
    public static final int NETWORK_LEVEL_LOW_SPEED = 1;
    public static final int NETWORK_LEVEL_HIGH_SPEED = 2;
    public static final int NETWORK_LEVEL_UNLIMITED = 3;
    public static final int NETWORK_LEVEL_NO = 0;

    /**
     * Type codes returned by getNetworkType; the mobile ones come from
     * TelephoneyHelper.getHihMobileNetworkType, which also returns NETWORK_TYPE_UNKNOWN for radio
     * types it does not list.
     */
    public static final int NETWORK_TYPE_2G_OR_CMCC_3G = 1;
    public static final int NETWORK_TYPE_3G = 2;
    public static final int NETWORK_TYPE_4G = 3;
    public static final int NETWORK_TYPE_WIFI = 4;
    public static final int NETWORK_TYPE_UNKNOWN = 5;

    /**
     * The context is only null-checked, never used. Wi-Fi (4) and any value outside 0 to 5 fall to
     * the final else and get NETWORK_LEVEL_UNLIMITED. For example 3 (4G) gives HIGH_SPEED, and 5
     * (unknown) gives LOW_SPEED, the same as 2G.
     */
    public static int getNetworkLevelByType(Context context, int networkType) {
        if (null == context) {
            LogUtil.e(TAG, "getNetworkType : context shouldn't be null");
            throw new RuntimeException("getNetworkType : context shouldn't be null");
        }

        LogUtil.d(TAG, "showNetworkDialogByType networkType = " + networkType);
        if (networkType == NETWORK_TYPE_UNAVAILABLE) {
            return NETWORK_LEVEL_NO;
        } else if (NETWORK_TYPE_2G_OR_CMCC_3G == networkType) {
            return NETWORK_LEVEL_LOW_SPEED;
        } else if (NETWORK_TYPE_3G == networkType || NETWORK_TYPE_4G == networkType) {
            return NETWORK_LEVEL_HIGH_SPEED;
        } else if (NETWORK_TYPE_UNKNOWN == networkType) {
            LogUtil.e(TAG, "getNetworkType : unknown networkType : " + networkType);
            return NETWORK_LEVEL_LOW_SPEED;
        } else {
            return NETWORK_LEVEL_UNLIMITED;
        }
    }

    public static int getNetworkType(Context context) {
        if (null == context) {
            LogUtil.e(TAG, "getNetworkType : context shouldn't be null");
            throw new RuntimeException("getNetworkType : context shouldn't be null");
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

        int hihNetworkType = NETWORK_TYPE_UNKNOWN;
        // A null, unavailable or not-yet-connected network all count as no connection, so a
        // network that is still connecting reports UNAVAILABLE rather than its type.
        if (null == activeNetInfo || !activeNetInfo.isAvailable() || !activeNetInfo.isConnected()) {
            LogUtil.d(TAG, "  getNetworkType  " + "NETWORK_TYPE_UNAVAILABLE");
            return NETWORK_TYPE_UNAVAILABLE;
        }

        switch (activeNetInfo.getType()) {
            case ConnectivityManager.TYPE_MOBILE:
                // Yields NETWORK_TYPE_UNKNOWN when READ_PHONE_STATE is not granted or the radio
                // type is not listed there, and getNetworkLevelByType then treats that as low
                // speed.
                hihNetworkType = TelephoneyHelper.getInstance().getHihMobileNetworkType(context);
                break;
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_WIMAX:
                hihNetworkType = NETWORK_TYPE_WIFI;
                break;
            // Other transports, such as Ethernet or Bluetooth tethering, land here.
            default:
                hihNetworkType = NETWORK_TYPE_UNKNOWN;
                break;
        }

        LogUtil.d(TAG, "getNetworkType  hihNetworkType = " + hihNetworkType);

        return hihNetworkType;
    }

    /**
     * Writes into the caller's object only when there is an active network. net_type gets the
     * numeric subtype (not getType), net_subtype gets the subtype name, and subscriber gets the
     * subscriber id from TelephoneyHelper. A JSONException keeps any keys already put. The return
     * value is always null, so callers read the object instead.
     */
    public static String getNetworkInfo(Context context, JSONObject object) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info != null) {
            try {
                String netSubName = info.getSubtypeName();
                object.put("net_type", info.getSubtype());
                object.put("net_subtype", netSubName);
                object.put("subscriber", TelephoneyHelper.getInstance().getSubscriberId(context));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Preference key shared by isNetworkGranted and setGrantStatus; it reads as false until
     * setGrantStatus stores a value. Both methods use the application context's default shared
     * preferences.
     */
    private static final String IS_SHOW_NETWORK_PERMISSION = "is_show_network_permission";
    public static boolean isNetworkGranted(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .getBoolean(IS_SHOW_NETWORK_PERMISSION, false);
    }

    /**
     * apply() writes to disk asynchronously, but isNetworkGranted sees the in-memory value right
     * away.
     */
    public static void setGrantStatus(Context context, boolean grant) {
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .edit().putBoolean(IS_SHOW_NETWORK_PERMISSION, grant).apply();
    }

}
