/*
 * Stops tethering through ConnectivityManager and does nothing when the connectivity service is
 * unavailable; WifiEnabler calls it before enabling Wi-Fi.
 */
package com.mitara.handinhand.business;

import android.content.Context;
import android.net.ConnectivityManager;

public class WifiTetherHelper {
    public static void stopWifiTethering(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null != cm) {
            cm.stopTethering(ConnectivityManager.TYPE_MOBILE);
        }
    }
}
