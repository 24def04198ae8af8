/*
 * Runs the controlled side of an assistance session. onControlStart, guarded by mIsStart, starts a
 * fixed list of plugins, registers a RemoteListener and writes the "on_hand_in_hand" system
 * setting according to whether the provider's phone number is in contacts. onControlStop reverses
 * this: it stops the plugins and the screen recorder, may exit the app, broadcasts ON_CONTROL_STOP
 * locally and writes the offline state. The recorder is created on the first remote-desktop
 * request and sends its H.264 output through RemoteAssistanceManager. Messages from the master
 * pause or resume it, toggle voice and doodling, request a reboot or dismiss the secure-app
 * dialog.
 */
package com.mitara.handinhand.fragment.ineedhelp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.mitara.handinhand.BasePresenter;
import com.mitara.handinhand.R;
import com.mitara.handinhand.business.ActivityLifeCycleManager;
import com.mitara.handinhand.business.MuteManager;
import com.mitara.handinhand.business.PhoneDataNotifier;
import com.mitara.handinhand.business.RemoteAssistanceManager;
import com.mitara.handinhand.business.RemoteCallbacksWrapper;
import com.mitara.handinhand.business.controlled.plugins.BroadcastPlugin;
import com.mitara.handinhand.business.controlled.plugins.FloattingView;
import com.mitara.handinhand.business.controlled.plugins.ForegroudServicePlugin;
import com.mitara.handinhand.business.controlled.plugins.IControlledPlugin;
import com.mitara.handinhand.business.controlled.plugins.PhoneStatePlugin;
import com.mitara.handinhand.business.controlled.plugins.PowerSaveModePlugin;
import com.mitara.handinhand.business.controlled.plugins.SecureAppPlugin;
import com.mitara.handinhand.business.controlled.plugins.TimeRecordPlugin;
import com.mitara.handinhand.business.controlled.plugins.TouchTraceWindow;
import com.mitara.handinhand.business.controlled.plugins.WakeLockPlugin;
import com.mitara.handinhand.business.webrtc.P2PManager;
import com.mitara.handinhand.media.ScreenRecorder;
import com.mitara.handinhand.utils.Constants;
import com.mitara.handinhand.utils.Contact;
import com.mitara.handinhand.utils.HandInHandSecureUtils;
import com.mitara.handinhand.utils.LogUtil;
import com.mitara.handinhand.utils.Tracker;
import com.mitara.handinhand.utils.TrackerUtils;
import com.mitara.handinhand.utils.UINotifyUtils;
import com.mitara.handinhand.utils.Utils;
import com.mitara.handinhand.widget.TouchViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ControlledManager extends BasePresenter {
    private static final String TAG = "ControlledManager";

    /**
     * Rebuilt by initPlugins on each start and cleared on stop; plugins are stopped in the same
     * order they were started.
     */
    private List<IControlledPlugin> mPlugins;

    /**
     * Null until the first desktop request of a started session and set back to null by stopH264,
     * so every recorder call checks for null first.
     */
    private ScreenRecorder mScreenRecorder;

    /**
     * Also held in mPlugins; kept as a field so doodle toggles and master motion events reach it
     * directly. Assigned only by initPlugins, so it must not be used before a session starts.
     */
    private TouchTraceWindow mTouchTraceWindow;

    private Contact mProvider;

    /**
     * Changed only inside synchronized methods, so a second start or stop while already in that
     * state returns without doing anything.
     */
    private boolean mIsStart = false;

    /**
     * The context passed to onControlStart, not the constructor's; it stays null until the first
     * start, which is why onConfigurationChanged checks mIsStart before using it.
     */
    private Context mContext;

    private RemoteListener mRemoteListener;

    private AlertDialog mExitDialog;

    /**
     * Kept outside the list so voice toggles reach it directly; assigned only by initPlugins.
     */
    private TimeRecordPlugin mTimeRecordPlugin;


    public ControlledManager(Context context) {
        super(context);
    }

    /**
     * Copies the default display's rotation into the recorder so the encoded stream follows the
     * device orientation; it does nothing while no session or recorder exists.
     */
    public void onConfigurationChanged(Configuration config) {
        if (!mIsStart || mScreenRecorder == null) {
            return;
        }
        WindowManager wm = (WindowManager) mContext.getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            if (display != null) {
                mScreenRecorder.setScreenRotation(display.getRotation());
            }
        }
    }

    /**
     * Synchronized with the private stop and with startH264/stopH264, so testing and setting
     * mIsStart cannot interleave with a stop or a recorder start.
     */
    public synchronized void onControlStart(Contact contact, Context context) {
        if (mIsStart) {
            return;
        }
        mProvider = contact;
        mIsStart = true;
        mContext = context;
        // Plugins are started before the remote callback is registered, so their state exists
        // before any remote event can call into this manager.
        initPlugins();
        mRemoteListener = new RemoteListener(mContext);
        getRemoteAssistanceManager().registerCallback(mRemoteListener);

        // A null provider counts as a stranger, as does a provider whose phone number is not found
        // in contacts.
        if (mProvider == null || !Utils.isPhoneNumberInContact(mContext, mProvider.getPhone())) {
            Settings.System.putInt(mContext.getContentResolver(),
                    "on_hand_in_hand", Constants.CONNECT_STATE_BEING_CONTROLLED_UNKNOWN); // strangers - 2
        } else {
            Settings.System.putInt(mContext.getContentResolver(),
                    "on_hand_in_hand", Constants.CONNECT_STATE_BEING_CONTROLLED_CONTACT); // contacts - 1
        }

    }

    private void initPlugins() {
        mPlugins = new ArrayList<>();
        mTimeRecordPlugin = new TimeRecordPlugin();
        mTouchTraceWindow = new TouchTraceWindow(mContext);
        mPlugins.add(mTimeRecordPlugin);
        mPlugins.add(mTouchTraceWindow);
        mPlugins.add(new WakeLockPlugin());
        mPlugins.add(new FloattingView(mContext));
        mPlugins.add(new BroadcastPlugin());
        mPlugins.add(new PhoneStatePlugin());
        mPlugins.add(new ForegroudServicePlugin());
        mPlugins.add(new PowerSaveModePlugin());
        mPlugins.add(new PhoneDataNotifier());
        mPlugins.add(new SecureAppPlugin());
        // Each plugin receives this manager and the session context; list order is start order.
        for (IControlledPlugin plugin : mPlugins) {
            plugin.onControlStart(this, mContext);
        }
    }

    private void releasePlugin() {
        for (IControlledPlugin plugin : mPlugins) {
            plugin.onControlStop(this, mContext);
        }
        // Drops the stopped plugins; the next start assigns a new list in initPlugins.
        mPlugins.clear();
    }

    /**
     * The public stop lets the app exit if it is in the background, then flushes Tracker after the
     * synchronized stop returns; the flush runs even when no session was active.
     */
    public void onControlStop() {
        onControlStop(true);
        Tracker.flush();
    }

    /**
     * exitApp is false on signal loss, where the caller opens the home activity instead of
     * exiting.
     */
    private synchronized void onControlStop(boolean exitApp) {
        if (!mIsStart) {
            return;
        }
        mIsStart = false;
        // The callback is removed before the recorder stops, and startH264 checks mIsStart under
        // the same lock, so a late desktop request cannot build a new recorder after stopH264.
        getRemoteAssistanceManager().unregisterCallback(mRemoteListener);
        releasePlugin();
        dismissExitDialog();
        stopH264();
        // exit application
        if (exitApp && !ActivityLifeCycleManager.getInstance().isAppForeground()) {
            ActivityLifeCycleManager.getInstance().exitApp();
        }

        getRemoteAssistanceManager().updateUserState(true);

        // notify local receivers that control has stopped
        Intent intent = new Intent("com.mitara.handinhand.ON_CONTROL_STOP");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        // Written last, replacing the contact or stranger value set in onControlStart.
        Settings.System.putInt(mContext.getContentResolver(), "on_hand_in_hand", Constants.CONNECT_STATE_OFFLINE);
    }

    /**
     * Any earlier dialog is dismissed first, so mExitDialog tracks at most one. Confirming stops
     * control locally through the public stop, then asks the manager to disconnect and shows the
     * disconnected toast.
     */
    public void showExitDialog() {
        dismissExitDialog();
        mExitDialog = new ExitDialog(mContext);
        mExitDialog.setButton(AlertDialog.BUTTON_POSITIVE, getContext().getText(R.string.cc_disconnect),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Tracker.disconnect(false, false);
                        TrackerUtils.onClickOncePerDayByPhone("click_ok_floatting_view");
                        ControlledManager.this.onControlStop();
                        RemoteAssistanceManager.getInstance().disconnect();
                        Utils.showDisconnectedToast(getContext(), null);
                    }
                });
        mExitDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getContext().getText(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TrackerUtils.onClickOncePerDayByPhone("click_cancel_floatting_view");
                    }
                });
        // Together with the show listener, this keeps the client pre-exiting flag true only while
        // the dialog is on screen, however it is closed: either button, a cancel or
        // dismissExitDialog.
        mExitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                RemoteAssistanceManager.getInstance().setClientPreExiting(false);
            }
        });

        mExitDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                RemoteAssistanceManager.getInstance().setClientPreExiting(true);
            }
        });

        mExitDialog.show();
    }

    /**
     * The field is cleared only when the dialog is showing; one that was created but not shown
     * stays referenced until the next showExitDialog replaces it.
     */
    public void dismissExitDialog() {
        if (mExitDialog != null && mExitDialog.isShowing()) {
            mExitDialog.dismiss();
            mExitDialog = null;
        }
    }


    /**
     * Builds the recorder only while a session is started and only if none exists, so repeated
     * desktop requests do nothing more. The listener sends profile switches as debug client logs,
     * calls flushH264Data when the encoder is ready, and sends each encoded chunk through
     * sendH264DataControlled, returning its long result to the recorder.
     */
    private synchronized void startH264() {
        LogUtil.d(TAG, "startH264 mScreenRecorder = " + mScreenRecorder);
        if (mIsStart && mScreenRecorder == null) {
            mScreenRecorder = new ScreenRecorder(mContext, TouchViewGroup.REMOTE_WIDTH, TouchViewGroup.REMOTE_HEIGHT);
            mScreenRecorder.setScreenRecordDataListener(new ScreenRecorder.ScreenRecordDataListener() {
                @Override
                public void onScreenRecordProfileSwitch(String from, String to) {
                    RemoteAssistanceManager.getInstance().sendClientLog(from, to, P2PManager.P2PManagerCallback.LOG_LEVEL_DEBUG);
                }

                @Override
                public void onScreenRecordDataEncoderReady() {
                    RemoteAssistanceManager.getInstance().flushH264Data();
                }

                @Override
                public long onScreenRecordDataReady(byte[] h264, int length) {
                    return RemoteAssistanceManager.getInstance().sendH264DataControlled(h264, length);
                }
            });
            mScreenRecorder.start();
        }
    }


    /**
     * Called only from the stop path after mIsStart is cleared, so a new recorder can be built
     * only by the first desktop request of a later session.
     */
    private synchronized void stopH264() {
        LogUtil.d(TAG, "stopH264");
        if (mScreenRecorder != null) {
            mScreenRecorder.quit();
            mScreenRecorder = null;
        }
    }

    /**
     * Used when the connection drops; in this file the recorder resumes only through onResume, on
     * a resume message from the master.
     */
    private void pauseRecorder() {
        LogUtil.d(TAG, "pauseRecorder");
        if (mScreenRecorder != null) {
            mScreenRecorder.pauseRecord();
        }
    }

    private void resumeRecorder() {
        LogUtil.d(TAG, "resumeRecorder");
        if (mScreenRecorder != null) {
            mScreenRecorder.resumeRecord();
        }
    }

    private void onVoiceChange(boolean open) {
        mTimeRecordPlugin.onVoiceChange(open);
    }

    private void onDoodleChange(boolean open) {
        mTouchTraceWindow.setDoodle(open);
    }

    private void onPause() {
        if (mScreenRecorder != null) {
            mScreenRecorder.pauseRecord();
        }
    }

    private void onResume() {
        if (mScreenRecorder != null) {
            mScreenRecorder.resumeRecord();
        }
    }


    private void onMotionEvent(MotionEvent event) {
        mTouchTraceWindow.dispatchMotionEvent(event);
    }

    /**
     * Looks the number up again on every call, so the answer follows current contacts and may
     * differ from the setting written at start.
     */
    public boolean isContact() {
        return mProvider != null && Utils.isPhoneNumberInContact(mContext, mProvider.getPhone());
    }

    /**
     * The manager registers its callback in onControlStart instead, so these BasePresenter hooks
     * have nothing to do.
     */
    @Override
    public void registerListener() {

    }

    @Override
    public void unregisterListener() {

    }

    /**
     * Non-static, so its handlers call the manager's private methods directly; a new instance is
     * made on each start.
     */
    public class RemoteListener extends RemoteCallbacksWrapper {
        private static final String TAG = "ControlledCallback";

        private static final int MESSAGE_WHAT_DISMISS_SECURE_APP_DIALOG = 1;

        /**
         * Bound to the main looper, so the delayed secure-app dismissal runs on the UI thread
         * whatever thread delivered the master's message.
         */
        private Handler mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == MESSAGE_WHAT_DISMISS_SECURE_APP_DIALOG) {
                    HandInHandSecureUtils.getInstance().dismiss();
                }
            }
        };

        /**
         * Shadows the outer mContext and holds the same session context passed at start.
         */
        private Context mContext;

        RemoteListener(Context context) {
            this.mContext = context;
        }

        @Override
        public void onRemoteDesktopRequest() {
            startH264();
        }

        @Override
        public void onConnectStateChange(P2PManager.P2PManagerCallback.ConnectState state) {
            // Only DISCONNECT acts; every other state leaves the recorder untouched.
            if (state == P2PManager.P2PManagerCallback.ConnectState.DISCONNECT) {
                pauseRecorder();
            }
        }

        @Override
        public void onReceiverMotionEventFromMaster(MotionEvent event) {
            LogUtil.d(TAG, "onReceiverMotionEventFromMaster");
            ControlledManager.this.onMotionEvent(event);
        }


        @Override
        public void onRemoteAnswer(P2PManager.P2PManagerCallback.RemoteAnswer result, int probeId, int remoteProbeId) {
            LogUtil.d(TAG, "onRemoteAnswer result = " + result);
            switch (result) {
                // A hang-up by the other side uses the public stop, which may exit the app when it
                // is in the background.
                case REMOTE_DISCONNECTED_BY_OTHER: // when another one hang up
                    Tracker.disconnect(false, true);
                    Utils.showDisconnectedToast(mContext, result);
                    ControlledManager.this.onControlStop();
                    break;
                case REMOTE_DISCONNECTED_NO_SIGNAL: // connection lost
                    Tracker.disconnect(true, false);
                    // On signal loss control stops without exiting, then the home activity opens
                    // and the toast is shown.
                    ControlledManager.this.onControlStop(false);
                    Utils.startHomeActivity(mContext, false);
                    Utils.showDisconnectedToast(mContext, result);
                    TrackerUtils.onClickOncePerDayByPhone("control_stop_out_of_expectation");
                    break;
                default:
                    break;
            }
            // The wrapper's handling runs after the local handling for every result, including
            // those the switch ignores.
            super.onRemoteAnswer(result, probeId, remoteProbeId);
        }

        @Override
        public void onReceivedString(String data) {
            LogUtil.d(TAG, "onReceivedStringFromMaster messageJson=" + data);
            JSONObject result;
            try {
                result = new JSONObject(data);
                // As on the master side, a missing message_type reads as 0, and types matching no
                // case are ignored.
                int messageType = result.optInt("message_type");
                switch (messageType) {
                    case Constants.MESSAGE_TYPE_REBOOT: // stop control and reboot
                        // Control is stopped and the session disconnected before the reboot
                        // request, so the other side and local state are released first.
                        ControlledManager.this.onControlStop();
                        ControlledManager.this.getRemoteAssistanceManager().disconnect();
                        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                        if (pm != null) {
                            pm.reboot("Master_Reboot_From_Remote");
                        }
                        break;
                    case Constants.MESSAGE_TYPE_TOGGLE_VOICE: // voice state
                        // A missing voice field throws and is caught below, leaving the voice
                        // state unchanged. Example: voice=true arrives while global voice is off,
                        // so the start toast shows, TimeRecordPlugin is told, then the flag is set
                        // true; if voice was already on, only the flag is rewritten.
                        boolean open = result.getBoolean("voice");
                        boolean isVoiceOn = MuteManager.getInstance().isGlobalVoiceOn();
                        if (open != isVoiceOn) {
                            int strId = open ? R.string.controlled_audio_start : R.string.controlled_audio_stop;
                            UINotifyUtils.showToast(strId);
                            ControlledManager.this.onVoiceChange(open);
                        }
                        MuteManager.getInstance().setGlobalVoiceOn(open);
                        break;
                    case Constants.MESSAGE_TYPE_TOGGLE_DOODLE: // doodle state
                        // A missing is_doodle field throws and skips the toggle.
                        boolean isDoodle = result.getBoolean("is_doodle");
                        ControlledManager.this.onDoodleChange(isDoodle);
                        break;
                    case Constants.MESSAGE_TYPE_PAUSE:
                        LogUtil.d(TAG, "pause");
                        ControlledManager.this.onPause();
                        break;
                    case Constants.MESSAGE_TYPE_RESUME:
                        LogUtil.d(TAG, "resume");
                        ControlledManager.this.onResume();
                        break;
                    case Constants.MESSAGE_TYPE_SECRET_APP_CANCEL:
                        LogUtil.d(TAG, "MESSAGE_TYPE_SECRET_APP_CANCEL");
                        // Dismissal runs 500 ms later on the main thread; each cancel message
                        // queues its own dismissal.
                        mHandler.sendEmptyMessageDelayed(MESSAGE_WHAT_DISMISS_SECURE_APP_DIALOG, 500);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
