/*
 * Answers a launch broadcast by opening the client screen when auto-login is possible, or the
 * login screen otherwise, and carries the sender's extras over. The launch_from extra is
 * normalised to an int with a setting default. startActivityWithAnim then picks the transition
 * from animation-resource extras on the incoming intent.
 */
package com.mitara.handinhand.business;

import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.mitara.handinhand.LoginInfo;
import com.mitara.handinhand.activity.ClientActivity;
import com.mitara.handinhand.activity.LoginActivity;
import com.mitara.handinhand.utils.Constants;
import com.mitara.handinhand.utils.LogUtil;
import com.mitara.handinhand.utils.OtherUtils;
import com.mitara.handinhand.utils.SmartisanApi;
import com.mitara.handinhand.utils.Utils;

public class OtherLaunchRequestReceiver extends BroadcastReceiver {
    private static final String TAG = "OtherLaunchRequestReceiver";
    private static final String ACTION_LAUNCH = "com.mitara.action.LAUNCH_HANDINHAND";

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.d(TAG + " receives intent " + intent);
        // Broadcasts with any other action are ignored.
        if (!ACTION_LAUNCH.equals(intent.getAction())) {
            return;
        }

        // Both branches build the same extras and differ only in the target activity.
        if (LoginInfo.getInstance().canAutoLogin(context.getApplicationContext())) {
            Intent jumpIntent = new Intent(context, ClientActivity.class);
            // The sender's extras are copied onto the new intent, and a missing bundle becomes an
            // empty one so launch_from can still be added.
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                bundle = new Bundle();
            }
            // Example: with no launch_from extra, the value stored is
            // Constants.LAUNCH_FROM_SETTING.
            Utils.putExtraValueSafe(bundle, "launch_from",
                    Utils.getIntentExtraSafe(intent, "launch_from",
                            Integer.valueOf(Constants.LAUNCH_FROM_SETTING)).intValue());
            Utils.putIntentExtrasSafe(jumpIntent, bundle);
            startActivityWithAnim(context, intent, jumpIntent);
        } else {
            Intent jumpIntent = new Intent(context, LoginActivity.class);
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                bundle = new Bundle();
            }
            Utils.putExtraValueSafe(bundle, "launch_from",
                    Utils.getIntentExtraSafe(intent, "launch_from",
                            Integer.valueOf(Constants.LAUNCH_FROM_SETTING)).intValue());
            Utils.putIntentExtrasSafe(jumpIntent, bundle);
            startActivityWithAnim(context, intent, jumpIntent);
        }
    }

    /**
     * Reads the animation pairs from the incoming intent, not from jumpIntent, and forwards them
     * so the started activity can see them.
     */
    private void startActivityWithAnim(Context context, Intent intent, Intent jumpIntent) {
        int launchFrom = Utils.getIntentExtraSafe(intent, "launch_from",
                Integer.valueOf(Constants.LAUNCH_FROM_SETTING)).intValue();
        int[] exitRes =
                Utils.getIntentExtraSafe(intent, SmartisanApi.Intent_EXTRA_SMARTISAN_ANIM_RESOURCE_ID);
        int[] enterRes =
                Utils.getIntentExtraSafe(intent, "mitara.intent.extra.FORWARD_ANIM_RESOURCE_ID");
        if (enterRes == null) {
            // No forward animation given: fall back to the pop animation, in a new task as below.
            jumpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            OtherUtils.startActivityWithPopAnim(context, jumpIntent, -1);
            return;
        }

        // Only an exit pair of exactly two elements is forwarded.
        if (exitRes != null && exitRes.length == 2) {
            jumpIntent.putExtra(SmartisanApi.Intent_EXTRA_SMARTISAN_ANIM_RESOURCE_ID, exitRes);
        }
        LogUtil.d(TAG, "startActivity from " + launchFrom);
        jumpIntent.putExtra("launch_from", launchFrom);
        int enterAnm = 0;
        int exitAnm = 0;
        // Example: {a, b} makes a the enter animation and b the exit animation; a forward array of
        // any other length leaves both at 0 and is not forwarded.
        if (enterRes.length == 2) {
            enterAnm = enterRes[0];
            exitAnm = enterRes[1];
            jumpIntent.putExtra("mitara.intent.extra.FORWARD_ANIM_RESOURCE_ID", enterRes);
        }
        // setFlags replaces any flags with NEW_TASK alone, which a receiver's context needs in
        // order to start an activity.
        jumpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(jumpIntent,
                ActivityOptions.makeCustomAnimation(context, enterAnm, exitAnm).toBundle());
    }

}
