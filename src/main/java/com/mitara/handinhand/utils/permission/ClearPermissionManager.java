/*
 * Remembers, per permission, whether the system request dialog has been shown, and combines that
 * flag with ActivityCompat's rationale check to separate a plain denial from one with don't ask
 * again. The query methods and onRequestPermissionsResult share one preferences file, named from
 * the package name plus ".permission", which the singleton opens lazily. The result callback must
 * be forwarded here before USER_DENIED_NOT_REMIND can appear.
 */
package com.mitara.handinhand.utils.permission;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

public class ClearPermissionManager {

    public enum Status {
        USER_DENIED, // 拒绝（没勾选不再询问）
        USER_DENIED_NOT_REMIND, // 拒绝 并且勾选了不再询问
        DEFAULT_DENIED // 默认为拒绝（首次请求权限时）
    }

    public static ClearPermissionManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public Status shouldShowRequestPermissionRationale(@NonNull Activity activity, String permission) {
        // No recorded request: a false rationale (as on first use) maps to DEFAULT_DENIED and a
        // true one to USER_DENIED. USER_DENIED_NOT_REMIND can only come from the branch below.
        if (!haveRequested(activity.getApplicationContext(), permission)) {
            // 没有弹出过权限申请
            boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            return shouldShowRequestPermissionRationale ? Status.USER_DENIED : Status.DEFAULT_DENIED;
        }

        // 曾经申请过权限，但用户拒绝了
        boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        // After a recorded request, a false rationale is read as don't ask again. A permission
        // that is already granted also lands here, since its rationale is false.
        return shouldShowRequestPermissionRationale ? Status.USER_DENIED
                : Status.USER_DENIED_NOT_REMIND;

    }

    /**
     * 在调用{@link ActivityCompat#requestPermissions(Activity, String[], int)}方法之前， 可以调用此方法检测是否需要弹出权限申请的提醒弹框。
     * 如果此方法返回true， 则可以把需要申请权限的类型等解释信息，弹框告知用户；如果此方法返回false，则可以直接调用{@link
     * ActivityCompat#requestPermissions(Activity, String[], int)}方法触发权限申请
     *
     * @param activity
     * @return true - 代表需要 false - 代表不需要弹框
     */
    public boolean shouldShowRequestPermissionDialog(@NonNull Activity activity, String permission) {
        Status status = shouldShowRequestPermissionRationale(activity, permission);
        // Example: a never-requested permission gives DEFAULT_DENIED, so this returns true; only
        // USER_DENIED_NOT_REMIND gives false.
        return status == Status.DEFAULT_DENIED || status == Status.USER_DENIED;
    }

    /**
     * 当前权限是否已经弹出过权限弹框（无论用户同意或拒绝）
     *
     * @param context
     * @param permission
     * @return
     */
    public boolean haveRequested(Context context, String permission) {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(context.getPackageName() + ".permission", Context.MODE_PRIVATE);
        }
        // Keys are the raw permission strings, and a missing key reads false, meaning never
        // requested.
        return sharedPreferences.getBoolean(permission, false);
    }

    private SharedPreferences sharedPreferences;

    public void onRequestPermissionsResult(@NonNull Activity activity, @NonNull String[] permissions) {
        Context context = activity.getApplicationContext();
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(context.getPackageName() + ".permission", Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor edit = sharedPreferences.edit();
        for (String permission : permissions) {
            // Every listed permission is marked whatever the user chose, so the flag records that
            // the dialog appeared, not that it was granted.
            edit.putBoolean(permission, true); // 更新弹出弹窗权限标志
        }
        edit.apply();
    }

    /**
     * The holder idiom creates the single instance when getInstance first loads this class.
     */
    private static class SingletonHolder {
        private static final ClearPermissionManager INSTANCE = new ClearPermissionManager();
    }
}
