/*
 * Bridges device broadcasts into a controlled session. onControlStart registers two receivers. A
 * context receiver forwards screen on/off and secret-app show/dismiss events to the master side
 * and drives the exit dialog. A local-broadcast receiver ends the session on a DISCONNECT action,
 * and onControlStop unregisters both and clears the fields.
 */
package com.mitara.handinhand.business.controlled.plugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.mitara.handinhand.business.RemoteAssistanceManager;
import com.mitara.handinhand.fragment.ineedhelp.ControlledManager;
import com.mitara.handinhand.utils.Constants;
import com.mitara.handinhand.utils.LogUtil;
import com.mitara.handinhand.utils.OtherUtils;

public class BroadcastPlugin implements IControlledPlugin {
    private static final String TAG = "ControlledBroadcastPlugin";
    /**
     * Both receivers exist only between onControlStart and onControlStop and are nulled
     * afterwards.
     */
    private BroadcastReceiver mReceiver = null;
    private BroadcastReceiver mDisconnectReceiver = null;

    @Override
    public void onControlStart(final ControlledManager controlledManager, Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction("com.mitara.handinhand.ACTION_SECRET_APP_SHOW");
        filter.addAction("com.mitara.handinhand.ACTION_SECRET_APP_DISMISS");
        filter.addAction("com.mitara.handinhand.ACTION_SECRET_APP_CANCEL");
        filter.addAction("com.mitara.handinhand.ACTION_EXIT_DIALOG_SHOW");

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LogUtil.d(TAG, "onReceive = " + intent.getAction());
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    // Screen events carry only the message type; the secret-app show and dismiss
                    // events below also forward the intent extras unchanged.
                    OtherUtils.sendMessageToMaster(Constants.MESSAGE_TYPE_SCREEN_OFF);
                } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                    OtherUtils.sendMessageToMaster(Constants.MESSAGE_TYPE_SCREEN_ON);
                } else if ("com.mitara.handinhand.ACTION_SECRET_APP_DISMISS".equals(intent.getAction())) {
                    OtherUtils.sendMessageToMaster(Constants.MESSAGE_TYPE_SECRET_APP_DISMISS,
                            intent.getExtras());
                } else if ("com.mitara.handinhand.ACTION_SECRET_APP_SHOW".equals(intent.getAction())) {
                    OtherUtils.sendMessageToMaster(Constants.MESSAGE_TYPE_SECRET_APP_SHOW,
                            intent.getExtras());
                } else if ("com.mitara.handinhand.ACTION_SECRET_APP_CANCEL".equals(intent.getAction())) {
                    // The cancel and exit-dialog actions are handled locally on the
                    // ControlledManager and are not sent to the master.
                    controlledManager.dismissExitDialog();
                } else if ("com.mitara.handinhand.ACTION_EXIT_DIALOG_SHOW".equals(intent.getAction())) {
                    controlledManager.showExitDialog();
                }
            }
        };
        // Registered as not exported, so other apps cannot deliver these actions, while system
        // broadcasts such as screen on/off still arrive.
        context.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

        mDisconnectReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LogUtil.d(TAG, "mDisconnectReceiver onReceive = " + intent.getAction());
                if ("com.mitara.handinhand.DISCONNECT".equals(intent.getAction())) {
                    // Disconnect is honored only while a remote connection exists; the session is
                    // stopped locally before the remote link is closed.
                    if (RemoteAssistanceManager.getInstance().isRemoteConnected()) {
                        controlledManager.onControlStop();
                        RemoteAssistanceManager.getInstance().disconnect();
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter("com.mitara.handinhand.DISCONNECT");
        // Uses LocalBroadcastManager, so the DISCONNECT action must be sent in-process through the
        // same manager, not as a system broadcast.
        LocalBroadcastManager.getInstance(context).registerReceiver(mDisconnectReceiver, intentFilter);
    }

    @Override
    public void onControlStop(ControlledManager controlledManager, Context context) {
        context.unregisterReceiver(mReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mDisconnectReceiver);
        mReceiver = null;
        mDisconnectReceiver = null;
    }
}
