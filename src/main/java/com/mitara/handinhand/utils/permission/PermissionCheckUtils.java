/*
 * Static helpers for runtime permissions: checking grants, filtering out granted ones, turning a
 * permission into a user-facing explanation, and sending the user to a permission settings screen.
 * The check and filter methods all query ActivityCompat with the application context.
 * showGoSettingDialog ties the rest together. It builds its message with
 * getMessageByPermissionName and, on confirm, launches the Intent from buildIntent, which targets
 * a package-detail action chosen by Android version.
 */
package com.mitara.handinhand.utils.permission;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import com.mitara.handinhand.R;

import java.util.ArrayList;

public class PermissionCheckUtils {

    /**
     * 检查是否拥有所有指定的权限
     * @param context 上下文
     * @param permissions 需要检查的权限
     * @return 如果拥有所有权限，返回true；否则返回false。
     */
    public static boolean checkSelfPermission(Context context, String[] permissions) {
        // Stops at the first missing grant; an empty array returns true.
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(context.getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 检查是否拥有指定的权限
     * @param context 上下文
     * @param permission 需要检查的权限
     * @return 如果拥有指定权限，返回true；否则返回false。
     */
    public static boolean checkSelfPermission(Context context, String permission) {
        return ActivityCompat.checkSelfPermission(context.getApplicationContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 过滤出还没有被授予的权限
     * @param context 上下文
     * @param permissionSet 指定的权限
     * @return 返回还没授予的权限
     */
    public static ArrayList<String> filterDeniedPermission(Context context, ArrayList<String> permissionSet) {
        // Keeps input order and duplicates; an empty input gives an empty list.
        ArrayList<String> deniedPermissionSet = new ArrayList<>(permissionSet.size());
        for (String permission : permissionSet) {
            if (ActivityCompat.checkSelfPermission(context.getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                deniedPermissionSet.add(permission);
            }
        }
        return deniedPermissionSet;
    }

    /**
     * 过滤出还没有被授予的权限
     * @param context 上下文
     * @param permissions 指定的权限
     * @return 返回还没授予的权限
     */
    public static String[] filterDeniedPermission(Context context, String[] permissions) {
        ArrayList<String> deniedPermissionSet = new ArrayList<>(permissions.length);
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(context.getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                deniedPermissionSet.add(permission);
            }
        }
        // Same filter as the list version, returned as an array; passing a zero-length array lets
        // toArray allocate one of the right size.
        return deniedPermissionSet.toArray(new String[0]);
    }

    /**
     * 跳转到权限管理界面，通过Activity的onActivityResult返回
     * @param activity
     * @param requestCode
     */
    public static void goSettingForPermissionForResult(Activity activity, int requestCode) {
        Intent intent = buildIntent(activity);
        // buildIntent returns null only when the app's own package lookup fails, and then nothing
        // is launched.
        if (intent != null) {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * 跳转到权限管理界面
     * @param activity
     */
    public static void goSettingForPermission(Activity activity) {
        Intent intent = buildIntent(activity);
        if (intent != null) {
            activity.startActivity(intent);
        }
    }

    private static Intent buildIntent(Context context) {
        // Android 9 (API 28) and later use the NATIVE_PACKAGE_DETAIL action, older releases the
        // plain PACKAGE_DETAIL one.
        boolean useNativeAction = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
        Context appContext = context.getApplicationContext();
        Intent intent = new Intent(useNativeAction ? "com.mitara.security.action.NATIVE_PACKAGE_DETAIL" : "com.mitara.security.action.PACKAGE_DETAIL");
        PackageManager pm = appContext.getPackageManager();
        try {
            // If no PackageManager is available the Intent still goes out, just without the detail
            // extra.
            if (pm != null) {
                PackageInfo packageInfo = pm.getPackageInfo(appContext.getPackageName(), 0);
                intent.putExtra("detail", packageInfo);
            }
            intent.putExtra("from_security_center", false);
            return intent;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // A lookup failure makes the whole Intent null rather than sending it without package
            // details.
            return null;
        }
    }

    public static String getMessageByPermissionName(Context context, String permission) {
        PermissionInfo permissionInfo = null;
        try {
            // An unknown permission name leaves permissionInfo null, and the label below then
            // falls back to the raw permission string.
            permissionInfo = context.getPackageManager().getPermissionInfo(permission, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // groupName holds the permission's label as loaded by PackageManager, which is inserted
        // into most of the messages below.
        String groupName = permissionInfo != null ? permissionInfo.loadLabel(context.getPackageManager()).toString() : permission;

        switch (permission) {
            case Manifest.permission.READ_CONTACTS:
                return context.getString(R.string.msg_permission_read_contact, groupName);
            case Manifest.permission.CALL_PHONE:
                return context.getString(R.string.msg_permission_call_phone, groupName);
            // The three SMS messages take no label argument, so groupName is unused for them.
            case Manifest.permission.SEND_SMS:
                return context.getString(R.string.msg_permission_send_sms);
            case Manifest.permission.READ_SMS:
                return context.getString(R.string.msg_permission_read_sms);
            case Manifest.permission.RECEIVE_SMS:
                return context.getString(R.string.msg_permission_receive_sms);
            case Manifest.permission.RECORD_AUDIO:
                return context.getString(R.string.msg_permission_record_audio, groupName);
            // Read and write storage share one message.
            case Manifest.permission.READ_EXTERNAL_STORAGE:
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                return context.getString(R.string.msg_permission_read_write_sdcard, groupName);
            // Unlisted permissions show the raw permission string itself as the message.
            default:
                return permission;
        }
    }

    public static void showGoSettingDialog(Activity activity, String permission) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.reminder);
        // The message is built from the application context, while the dialog itself is tied to
        // the Activity.
        builder.setMessage(getMessageByPermissionName(activity.getApplicationContext(), permission));
        builder.setPositiveButton(R.string.go_open_permission, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Launches without a request code, so the caller gets no result when the user
                // returns; goSettingForPermissionForResult is the variant that reports back.
                goSettingForPermission(activity);
            }
        });
        // Cancel only dismisses the dialog, which AlertDialog does for any button.
        builder.setNegativeButton(R.string.update_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alDialog = builder.create();
        alDialog.show();
    }
}
