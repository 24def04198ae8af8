package com.mitara.handinhand;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mitara.handinhand.business.ActivityLifeCycleManager;
import com.mitara.handinhand.utils.LogUtil;
import com.mitara.handinhand.utils.Utils;

public class UpdatedReceiver extends BroadcastReceiver {
    public static final String TAG = "UpdatedReceiver";

    public static final String DATA_KEY_UPDATE_SUCCESS = "update_success";

    /**
     * Acts only when this app is replaced, is installed under /data/app, and is in the background.
     * In that case it opens the home activity.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
            return;
        }
        String path = context.getPackageResourcePath();
        String dataStr = intent.getDataString();
        String pkgName = "";
        try {
            if (dataStr != null) {
                // The data looks like "package:com.example", so the text after the first colon is
                // the package name. With no colon, indexOf returns -1 and the whole string is
                // used.
                pkgName = dataStr.substring(dataStr.indexOf(":") + 1);
            }
        } catch (Exception e) {
            pkgName = "";
        }
        LogUtil.d(TAG, "onReceive, getDataString = " + dataStr + ", packageResourcePath=" + path);
        if (context.getPackageName().equals(pkgName) && path.startsWith("/data/app")
              && ActivityLifeCycleManager.getInstance().isApplicationBroughtToBackground()) {
            Utils.startHomeActivity(context, true);
        }
    }
}
