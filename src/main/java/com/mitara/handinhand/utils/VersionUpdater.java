/*
 * Runs start-up maintenance for an activity: an app-store update check for the app's own package,
 * then removal of a separate core service package while it is still installed.
 * needUninstallService decides by asking PackageManager for that package, and uninstallService
 * deletes it. getUpdateUrl maps the current DeviceType to one of six per-device update addresses
 * and gives null for any other device.
 */
package com.mitara.handinhand.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.mitara.handinhand.device.DeviceType;

import mitara.app.appstore.AutoUpdateUtils;

public class VersionUpdater {

    private static final Object sLock = new Object();

    private static final String CORE_SERVICE_PKG_NAME = "com.cutecomm.cloudcc.service";
    private static final String SMARTISAN_APPSTORE = "com.mitara.appstore";

    private static final String UPDATE_URL_T1 = "http://update.vendor.example/handinhand/update_info_T1";
    private static final String UPDATE_URL_U1 = "http://update.vendor.example/handinhand/update_info_U1";
    private static final String UPDATE_URL_T2 = "http://update.vendor.example/handinhand/update_info_T2";
    private static final String UPDATE_URL_T3 = "http://update.vendor.example/handinhand/update_info_T3";
    private static final String UPDATE_URL_T3L = "http://update.vendor.example/handinhand/update_info_T3L";
    private static final String UPDATE_URL_U2 = "http://update.vendor.example/handinhand/update_info_U2";

    private static void checkCoreService(Activity activity) {
        if (needUninstallService(activity, CORE_SERVICE_PKG_NAME)) {
            uninstallService(activity);
        }
    }

    public static void checkApkAndCoreService(final Activity activity) {
        // The update check runs first, then the package check; activity must not be null, since
        // both steps read from it.
        AutoUpdateUtils.getInstance().checkUpdate(activity, activity.getApplication().getPackageName());
        checkCoreService(activity);
    }

    private static void uninstallService(Activity activity) {
        PackageManager packageManager = activity.getPackageManager();
        LogUtil.d("uninstall service start");
        if (null != packageManager) {
            // No observer and flags 0 are passed, so the deletion result is not reported back
            // here.
            packageManager.deletePackage(CORE_SERVICE_PKG_NAME, null, 0);
        }
    }

    /**
     * Returns true exactly when package info is found; NameNotFoundException leaves pi null and
     * gives false. GET_UNINSTALLED_PACKAGES also finds a package that was removed but kept its
     * data.
     */
    private static boolean needUninstallService(Context context, String packageName) {
        boolean needUninstall = true;
        PackageInfo pi = null;

        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(packageName,
                    PackageManager.GET_UNINSTALLED_PACKAGES | PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
        }

        if (pi == null) {
            needUninstall = false;
        }

        return needUninstall;
    }

    private static String getUpdateUrl() {
        // DeviceType.getDeviceType() is called again for each comparison; T1, T2, U1, T3, T3L and
        // U2 each get their own address.
        if (DeviceType.getDeviceType() == DeviceType.T1) {
            return UPDATE_URL_T1;
        } else if (DeviceType.T2 == DeviceType.getDeviceType()) {
            return UPDATE_URL_T2;
        } else if (DeviceType.U1 == DeviceType.getDeviceType()) {
            return UPDATE_URL_U1;
        } else if (DeviceType.T3 == DeviceType.getDeviceType()) {
            return UPDATE_URL_T3;
        } else if (DeviceType.T3L == DeviceType.getDeviceType()) {
            return UPDATE_URL_T3L;
        } else if (DeviceType.U2 == DeviceType.getDeviceType()) {
            return UPDATE_URL_U2;
        }
        return null;
    }
}
