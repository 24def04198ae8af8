/*
 * Keeps the app in the foreground for the whole session. On start it launches a foreground service
 * whose notification carries the exit tip and marks the task persistent, and on stop it reverses
 * both in the same order.
 */
package com.mitara.handinhand.business.controlled.plugins;

import android.content.Context;

import com.mitara.handinhand.R;
import com.mitara.handinhand.activity.ForegroundService;
import com.mitara.handinhand.fragment.ineedhelp.ControlledManager;
import com.mitara.handinhand.utils.OtherUtils;
import com.mitara.handinhand.utils.Utils;

public class ForegroudServicePlugin implements IControlledPlugin {

    @Override
    public void onControlStart(ControlledManager controlledManager, Context context) {
        Utils.startForegroundService(context, ForegroundService.PENDING_TYPE_CONTROLLED_EXIT,
                context.getText(R.string.forgeground_service_notify_title),
                context.getText(R.string.forgeground_service_exit_tips));
        OtherUtils.setTaskPersist(context, true);
    }

    @Override
    public void onControlStop(ControlledManager controlledManager, Context context) {
        Utils.stopForegroundService(context);
        OtherUtils.setTaskPersist(context, false);
    }
}
