/*
 * Ends any controlled session after one hour. onControlStart schedules a delayed message. When it
 * fires, the master is told, the session is stopped, the remote link is closed and a toast
 * explains the timeout. onControlStop cancels the pending message, so it depends on onControlStart
 * having created the handler.
 */
package com.mitara.handinhand.business.controlled.plugins;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.mitara.handinhand.R;
import com.mitara.handinhand.business.RemoteAssistanceManager;
import com.mitara.handinhand.fragment.ineedhelp.ControlledManager;
import com.mitara.handinhand.utils.Constants;
import com.mitara.handinhand.utils.OtherUtils;
import com.mitara.handinhand.utils.UINotifyUtils;

public class ForceStopPlugin implements IControlledPlugin {
    /**
     * 1 * 60 * 60 * 1000 = 3,600,000 ms, one hour, which fits in an int.
     */
    private static final int TIMEOUT_FORCE_STOP = 1 * 60 * 60 * 1000;
    private static final int MESSAGE_WHAT_FORCE_STOP = 1;
    private Handler mHandler;

    @Override
    public void onControlStart(final ControlledManager controlledManager, Context context) {
        // Created without a looper argument, so it binds to the looper of the thread that calls
        // onControlStart.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == MESSAGE_WHAT_FORCE_STOP) {
                    OtherUtils.sendMessageToMaster(Constants.MESSAGE_TYPE_FORCE_STOP);
                    controlledManager.onControlStop();
                    RemoteAssistanceManager.getInstance().disconnect();
                    UINotifyUtils.showToast(R.string.timeout_force_stop, Toast.LENGTH_LONG);
                }
            }
        };
        mHandler.sendEmptyMessageDelayed(MESSAGE_WHAT_FORCE_STOP, TIMEOUT_FORCE_STOP);
    }

    @Override
    public void onControlStop(ControlledManager controlledManager, Context context) {
        mHandler.removeMessages(MESSAGE_WHAT_FORCE_STOP);
    }
}
