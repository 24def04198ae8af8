/*
 * Runs the shared screen for a remote-assistance session between two phones, on both sides of it.
 * The side for which isMaster() is true controls the other phone and shows its screen. The other
 * side is controlled and sends its device info. Two presenters report events to two inner
 * listeners, which show the ringing fragment for a request, the control fragment once connected,
 * and feed video packets to a lazily built renderer through the main-looper handler. Lifecycle
 * order matters: onCreate builds presenters and the local receiver, onStart registers listeners
 * and logs in, onStop unregisters only when idle, and onDestroy tears everything down. Subclasses
 * supply the default fragment and the service type.
 */
package com.mitara.handinhand.activity;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.mitara.handinhand.HIHApp;
import com.mitara.handinhand.LoginInfo;
import com.mitara.handinhand.R;
import com.mitara.handinhand.business.ActivityLifeCycleManager;
import com.mitara.handinhand.business.NetworkManager;
import com.mitara.handinhand.business.PhoneDataNotifier;
import com.mitara.handinhand.business.RemoteAssistanceManager;
import com.mitara.handinhand.business.webrtc.P2PManager;
import com.mitara.handinhand.device.DeviceType;
import com.mitara.handinhand.fragment.NetWorkTipsFragment;
import com.mitara.handinhand.fragment.RingingFragment;
import com.mitara.handinhand.fragment.helpother.AbsControlOtherFragment;
import com.mitara.handinhand.fragment.helpother.ControlOtherCloudFragment;
import com.mitara.handinhand.fragment.helpother.ControlOtherLocalFragment;
import com.mitara.handinhand.fragment.helpother.IRemoteClientListener;
import com.mitara.handinhand.fragment.helpother.ServerPresenter;
import com.mitara.handinhand.fragment.ineedhelp.ClientPresenter;
import com.mitara.handinhand.fragment.ineedhelp.IRemoteServerListener;
import com.mitara.handinhand.media.ScreenRenderer;
import com.mitara.handinhand.media.StreamPacket;
import com.mitara.handinhand.piece.base.IResult;
import com.mitara.handinhand.piece.model.XmlRequest;
import com.mitara.handinhand.utils.Constants;
import com.mitara.handinhand.utils.Contact;
import com.mitara.handinhand.utils.ContactCache;
import com.mitara.handinhand.utils.LogUtil;
import com.mitara.handinhand.utils.OtherUtils;
import com.mitara.handinhand.utils.SmartisanApi;
import com.mitara.handinhand.utils.SmartisanProgressDialogFactory;
import com.mitara.handinhand.utils.Tracker;
import com.mitara.handinhand.utils.TrackerUtils;
import com.mitara.handinhand.utils.UINotifyUtils;
import com.mitara.handinhand.utils.UserUtils;
import com.mitara.handinhand.utils.Utils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import mitara.app.SmartisanProgressDialog;

public abstract class AbsBaseFragmentActivity extends PermissionCheckActivity implements
        NetworkManager.NetworkListener, RingingFragment.CallingCallback,
        AbsControlOtherFragment.OnControlFragmentListener {

    /**
     * Log tag used by every LogUtil call in this class.
     */
    private static final String TAG = "AbsBaseFragmentActivity";

    /**
     * Delay in milliseconds between ticks of the idle-prompt countdown, so the displayed number
     * drops by one each second.
     */
    protected static final int INTERVAL_COUNT_DOWN = 1000;

    /**
     * Handler code that shows the idle prompt; it shares one handler with the private codes 1, 2
     * and 5, so its value must stay distinct from them.
     */
    protected static final int MESSAGE_WHAT_PROMPT = 3;

    /**
     * Handler code for one countdown tick; arg1 carries the seconds still shown in the prompt.
     */
    protected static final int MESSAGE_WHAT_PROMPT_COUNT_DOWN = 4;

    /**
     * Ten minutes (10 × 60 × 1000 = 600000 ms) without user activity before the prompt appears;
     * onAct and the prompt's cancel paths re-arm this timer.
     */
    protected static final int TIMEOUT_PROMPT = 10 * 60 * 1000;

    /**
     * Progress dialogs are created through this message rather than directly, so
     * dismissProgressDialog can drop one that is still queued.
     */
    private static final int MESSAGE_WHAT_SHOW_PROGRESS_DIALOG = 1;

    /**
     * Video packet message: obj holds the raw bytes and arg1 their length, so decoding always
     * happens on the main looper.
     */
    private static final int MESSAGE_WHAT_PROCESS_PACKET = 5;

    /**
     * Auto-call retry message, live only while the remote-offline dialog is showing.
     */
    private static final int MESSAGE_WHAT_AUTO_CALL = 2;

    /**
     * Gap in milliseconds between automatic request probes while the remote-offline dialog is up.
     */
    private static final long REQUEST_WHILE_OFFLINE_INTERVAL = 1000;

    /**
     * Loader id shared by restartLoader and both destroyLoader calls, so they all address the same
     * cloud-config load.
     */
    private static final int ID_LOAD_SERVER = 0;

    /**
     * Set only inside the handler, and cleared by dismissProgressDialog once shown.
     */
    private SmartisanProgressDialog mProgressDialog;

    /**
     * Built lazily on the first prompt and reused, and set back to null when the countdown reaches
     * zero, so the next prompt builds a new one.
     */
    private AlertDialog mTimeoutDialog;

    /**
     * Control fragment on the master side; checkRenderer takes its surface, and
     * onControlStopByMaster clears it.
     */
    protected AbsControlOtherFragment mControlFragment;

    /**
     * Current request fragment; its probe ids decide whether a delayed removal still applies to
     * it.
     */
    protected RingingFragment mRingingFragment;

    /**
     * Static, so every instance of every subclass shares the contact of the current or last
     * request; it is set when a request goes out or comes in.
     */
    protected static Contact mOtherContact;

    /**
     * Probe id from the latest automatic request; a status reply carrying this id is ignored when
     * no offline dialog is showing.
     */
    protected int mAutoCallProbeId;

    /**
     * Only one at a time: showRemoteOfflineDialog dismisses the previous dialog before building a
     * new one.
     */
    protected AlertDialog mRemoteOfflineDialog;

    /**
     * Timestamp taken when a connection attempt starts; connect-duration tracking subtracts it
     * from the current time.
     */
    protected long mStartConnectTime;

    /**
     * Created on the first video packet that finds a surface, and stopped and cleared in
     * onControlStopByMaster.
     */
    protected ScreenRenderer mRenderer;

    /**
     * startRequest without forceRetry proceeds only while this is true; this class only ever sets
     * it to true, so only a subclass clearing it blocks such calls.
     */
    protected boolean mHasRequestedFromSMS = true;

    /**
     * True after the remote forced a stop; it suppresses the "disconnected by remote" toast and is
     * reset on each successful connection.
     */
    protected boolean mIsForceStop = false;

    /**
     * Static, so any instance can dismiss a login-failure dialog shown by another one.
     */
    protected static AlertDialog mLoginFailDialog;

    /**
     * Built once per instance; the message passed on the first build stays, and later calls only
     * show it again.
     */
    private AlertDialog mConnectingDialog;

    /**
     * Presenter for the controlled side; its events arrive in RemoteServerListener.
     */
    private ClientPresenter mClientPresenter;

    /**
     * Presenter for the master side; its events arrive in RemoteClientListener.
     */
    private ServerPresenter mServerPresenter;

    /**
     * Exists only between a new master-side connection and onControlStopByMaster, which stops it
     * and clears it.
     */
    private PhoneDataNotifier mPhoneDataNotifier;

    /**
     * Bound to the main looper, so dialog creation, packet decoding and fragment changes run on
     * the UI thread whatever thread posts them.
     */
    protected Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MESSAGE_WHAT_SHOW_PROGRESS_DIALOG:
                    // A finishing activity can no longer host a new dialog window, so a queued
                    // request is dropped.
                    if (isFinishing()) {
                        return;
                    }
                    // arg1 is the message string resource and obj the optional cancel listener, as
                    // packed by showProgressDialog.
                    mProgressDialog = SmartisanProgressDialogFactory.createProgressDialog(AbsBaseFragmentActivity.this, msg.arg1,
                            (DialogInterface.OnCancelListener) msg.obj);
                    mProgressDialog.show();
                    break;
                case MESSAGE_WHAT_AUTO_CALL:
                    // Resends a request only while the offline dialog is still up; each status
                    // reply that is not REMOTE_AVAILABLE queues this message again, so probes
                    // repeat every second until the remote is available or the dialog closes.
                    if (isRemoteOfflineDialogShow() && mOtherContact != null) {
                        mAutoCallProbeId = RemoteAssistanceManager.getInstance().sendRequest(mOtherContact.getPhone(),
                                RemoteAssistanceManager.getInstance().isMaster());
                    }
                    break;
                case MESSAGE_WHAT_PROMPT:
                    showPromptDialog();
                    break;
                case MESSAGE_WHAT_PROMPT_COUNT_DOWN:
                    countDown(msg);
                    break;
                case MESSAGE_WHAT_PROCESS_PACKET:
                    // The renderer may not exist yet; checkRenderer creates it as soon as the
                    // control fragment has a surface.
                    checkRenderer();
                    if (mRenderer != null) {
                        // Without a renderer, packets that arrive before the surface exists are
                        // dropped.
                        mRenderer.processPacket(StreamPacket.Cast((byte[]) msg.obj), msg.arg1);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client);
        // Both presenters are built here with the application context, but they only start
        // delivering events after registerListener in onStart.
        mServerPresenter = new ServerPresenter(getApplicationContext());
        mServerPresenter.setRemoteClientListener(new RemoteClientListener());
        mClientPresenter = new ClientPresenter(getApplicationContext());
        mClientPresenter.setRemoteServerListener(new RemoteServerListener());
        // This local receiver stays registered for the whole life of the activity and is removed
        // in onDestroy.
        registerReceiver();
        ActivityLifeCycleManager.getInstance().onActivityCreate(this);
    }

    /**
     * Opens the login screen with the current intent's extras (or an empty bundle) plus a
     * launch_from value taken from getLaunchFrom, so subclasses can mark where login was started.
     */
    public void toLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            bundle = new Bundle();
        }

        Utils.putExtraValueSafe(bundle, "launch_from", getLaunchFrom());

        Utils.putIntentExtrasSafe(intent, bundle);
        OtherUtils.startActivityWithAnim(this, intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Listeners are registered on every start; onStop removes them only when the manager is
        // idle, so an active call keeps its callbacks while the app is in the background.
        NetworkManager.getInstance().registerNetworkListener(this);
        ActivityLifeCycleManager.getInstance().onActivityStart(this);

        mServerPresenter.registerListener();
        mClientPresenter.registerListener();
        autoLogin();
        // On return to the foreground, the master side drops the background notification service;
        // the controlled side, if a session is live, shows a dialog whose OK button and cancel
        // both just go to the home screen.
        if (RemoteAssistanceManager.getInstance().isMaster()) {
            Utils.stopForegroundService(this);
        }
        if (!RemoteAssistanceManager.getInstance().isMaster()
                && RemoteAssistanceManager.getInstance().isRemoteConnected()) {
            showConnectingDialog(getString(R.string.cchelp_running));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears every pending message and posted runnable (dialog creation, auto-call, countdown,
        // packets, the delayed fragment commit), so none of them touches the destroyed activity.
        mHandler.removeCallbacksAndMessages(null);
        dismissLoginFailDialog();
        mServerPresenter.unregisterListener();
        mClientPresenter.unregisterListener();
        ActivityLifeCycleManager.getInstance().onActivityDestroy(this);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mReceiver);
        // The master side ends any running control session before leaving; exitRequest then drops
        // any pending request on either side.
        if (RemoteAssistanceManager.getInstance().isMaster()) {
            onExit();
        }
        removeRequestFragmentForce();
        RemoteAssistanceManager.getInstance().exitRequest();
    }

    /**
     * Reconnects only when the remote service is not logged in and the stored account allows
     * auto-login; it is also the retry action of the login-failure dialog.
     */
    protected void autoLogin() {
        if (!RemoteAssistanceManager.getInstance().isLogin()
                && LoginInfo.getInstance().canAutoLogin(getApplicationContext())) {
            startConnect(false);
        }
    }

    /**
     * Needs a logged-in account but no remote login yet; the result comes back in
     * onReceiveRemoteClientLoginState, whose LOGIN branch closes the progress dialog.
     */
    public void startConnect(boolean displayDialog) {
        if (!LoginInfo.getInstance().isLogin()) {
            return;
        }
        if (RemoteAssistanceManager.getInstance().isLogin()) {
            return;
        }

        if (displayDialog) {
            showProgressDialog(R.string.please_wait);
        }
        RemoteAssistanceManager.getInstance().login();
    }

    /**
     * Clears any ringing fragment before trying again; without a network it returns, and
     * onNetworkUsable later calls startConnect when the network comes back.
     */
    protected void reconnect() {
        if (RemoteAssistanceManager.getInstance().isLogin()) {
            return;
        }

        removeRequestFragmentForce();
        if (!NetworkManager.getInstance().isNetworkAvailable()) {
            return;
        }
        RemoteAssistanceManager.getInstance().login();
    }

    /**
     * Handles ACCOUNT_ERROR logouts: the toast reports a login on another device and the local
     * account is logged out.
     */
    protected void alreadyLogin() {
        dismissProgressDialog();
        UINotifyUtils.showToast(R.string.login_on_other_device);
        if (LoginInfo.getInstance().isLogin()) {
            LoginInfo.getInstance().logout(getApplicationContext());
        }
    }

    /**
     * contact must be non-null, as it is dereferenced in the log line before any check; the checks
     * run in order: request gate, remote login, then canRequest.
     */
    protected void startRequest(Contact contact, boolean isMaster, boolean forceRetry) {
        LogUtil.d(TAG, "startRequest contact = " + contact + ", ContactPhone = " + contact.getPhone() + ", isMaster = " + isMaster);
        if (!forceRetry && !mHasRequestedFromSMS) {
            return;
        }
        if (!RemoteAssistanceManager.getInstance().isLogin()) {
            UINotifyUtils.showToast(R.string.network_warn_tip);
            return;
        }
        // Set before canRequest is checked, so a refused request still counts as having requested.
        mHasRequestedFromSMS = true;
        if (!RemoteAssistanceManager.getInstance().canRequest()) {
            UINotifyUtils.showToast(R.string.cant_request);
            return;
        }

        showProgressDialog(R.string.please_wait);
        // Stored before sending so the ringing fragment and the later connection steps can read
        // it.
        mOtherContact = contact;
        RemoteAssistanceManager.getInstance().sendRequest(mOtherContact.getPhone(), isMaster);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityLifeCycleManager.getInstance().onActivityStop(this);
        // Listeners are dropped only when no request or session is active; otherwise presenter
        // events keep reaching this activity in the background.
        if (RemoteAssistanceManager.getInstance().isIdle()) {
            mServerPresenter.unregisterListener();
            mClientPresenter.unregisterListener();
        }
        NetworkManager.getInstance().unregisterNetworkListener(this);

        // Both service starters return early while another activity of the app is still in the
        // foreground.
        startRequestStateService();
        startConnectedService();
        dismissRemoteOfflineDialog();
    }

    /**
     * Starts the background notification service once the app leaves the foreground during a
     * session.
     */
    private void startConnectedService() {
        if (ActivityLifeCycleManager.getInstance().isAppForeground()) {
            return;
        }
        // && binds tighter than ||: the service starts when either side is connecting, or when the
        // master side is connected; a connected controlled side gets none from here.
        if (RemoteAssistanceManager.getInstance().isRemoteConnecting()
                || RemoteAssistanceManager.getInstance().isMaster()
                && RemoteAssistanceManager.getInstance().isRemoteConnected()) {
            LogUtil.d(TAG, "startConnectedService");
            CharSequence title = getText(R.string.forgeground_service_notify_title);
            CharSequence tips = getText(R.string.forgeground_service_notify_tips);
            Utils.startForegroundService(this, getServicePendingType(), title, tips);
        }
    }

    /**
     * While a request is ringing or calling and the app is in the background, posts a foreground
     * notification whose text comes from the ringing fragment.
     */
    public void startRequestStateService() {
        if (ActivityLifeCycleManager.getInstance().isAppForeground()) {
            return;
        }
        LogUtil.d(TAG, "startRequestStateService");
        if (RemoteAssistanceManager.getInstance().isCalling()
                || RemoteAssistanceManager.getInstance().isRinging()) {
            // Without an attached ringing fragment there is no text to show, so no service is
            // started.
            if (mRingingFragment == null || !mRingingFragment.isAdded()) {
                return;
            }
            CharSequence title = getText(R.string.app_name);
            String tips = mRingingFragment.getNotificationTip();
            Utils.startForegroundService(this, getServicePendingType(), title, tips, true);
        }
    }

    @Override
    public void onBackPressed() {
        if (!onFragmentBackPressed()) {
            super.onBackPressed();
        }
    }

    /**
     * A visible control fragment is asked first, but an attached ringing fragment's answer
     * overwrites it, so the ringing fragment decides when both are present.
     */
    protected boolean onFragmentBackPressed() {
        boolean handled = false;
        if (mControlFragment != null && mControlFragment.isVisible()) {
            handled = mControlFragment.onBackPressed();
        }
        if (mRingingFragment != null && mRingingFragment.isAdded()) {
            handled = mRingingFragment.onBackPressed();
        }
        return handled;
    }

    /**
     * The -1 ids hit the unconditional case in checkAndRemoveRequestFragment, and the check runs
     * on the next handler turn rather than after a second.
     */
    protected void removeRequestFragmentForce() {
        LogUtil.d(TAG, "removeRequestFragmentForce");
        removeRequestFragment(false, -1, -1);
    }

    /**
     * The delayed, id-checked form used by remote callbacks, so a late event cannot remove a newer
     * call's fragment.
     */
    protected void removeRequestFragment(final int probeId, final int remoteProbeId) {
        removeRequestFragment(true, probeId, remoteProbeId);
    }

    /**
     * The foreground service stops at once, but the fragment check runs later: 1000 ms later when
     * delayed is true, or on the next handler turn otherwise. By then the fragment may belong to a
     * newer call, which the probe-id check guards against.
     */
    protected void removeRequestFragment(final boolean delayed, final int probeId, final int remoteProbeId) {
        Utils.stopForegroundService(this);
        LogUtil.d(TAG, "removeRequestFragment");
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkAndRemoveRequestFragment(probeId, remoteProbeId);
            }
        }, delayed ? 1000 : 0);
    }

    /**
     * Restores the default fragment only if the ringing fragment still belongs to the ended call,
     * then refreshes the user state.
     */
    protected void checkAndRemoveRequestFragment(int probeId, int remoteProbeId) {
        LogUtil.d(TAG, "checkAndRemoveRequestFragment probeId = " + probeId + ", remoteProbeId = " + remoteProbeId);
        if (mRingingFragment == null || !mRingingFragment.isAdded()) {
            return;
        }
        // An id of 0 never matches. Example: probeId 0, remoteProbeId 7 and a fragment whose
        // remote id is 7 means it is removed; if a new call gave the fragment remote id 9, it
        // stays. -1 and -1 always remove.
        if (probeId != 0 && probeId == mRingingFragment.getProbeId()
                || remoteProbeId != 0 && remoteProbeId == mRingingFragment.getRemoteProbeId()
                || probeId == -1 && remoteProbeId == -1) {
            LogUtil.d(TAG, "fragment.probeId = " + mRingingFragment.getProbeId() + ", fragment.remoteProbeId = " + mRingingFragment.getRemoteProbeId());
            showDefaultFragment();
            RemoteAssistanceManager.getInstance().updateUserState();
        }
    }

    /**
     * Subclasses put their idle screen into the content container here; every end-of-request path
     * calls it.
     */
    abstract protected void showDefaultFragment();

    /**
     * Skipped when the network dialog is already up, so the user never sees both; it cannot be
     * cancelled, leaving only exit or retry.
     */
    protected void showLoginFailDialog() {
        if (NetworkManager.getInstance().isNetworkDialogShown()) {
            return;
        }
        dismissLoginFailDialog();
        mLoginFailDialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setMessage(R.string.login_fail_tip)
                .setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityLifeCycleManager.getInstance().exitApp();
                    }
                })
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        autoLogin();
                    }
                })
                .create();
        mLoginFailDialog.setCanceledOnTouchOutside(false);
        mLoginFailDialog.setCancelable(false);
        mLoginFailDialog.show();
    }

    /**
     * Also clears the static field, so a later show starts from a fresh dialog.
     */
    protected void dismissLoginFailDialog() {
        if (mLoginFailDialog != null) {
            if (mLoginFailDialog.isShowing()) {
                mLoginFailDialog.dismiss();
            }
            mLoginFailDialog = null;
        }
    }

    /**
     * OK and cancel both send the user home without finishing this activity.
     */
    protected void showConnectingDialog(String msg) {
        if (mConnectingDialog == null) {
            mConnectingDialog = new AlertDialog.Builder(this).create();
            mConnectingDialog.setCanceledOnTouchOutside(false);
            mConnectingDialog.setMessage(msg);
            mConnectingDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    backToLauncher();
                }
            });
            mConnectingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    backToLauncher();
                }
            });
        }
        if (!mConnectingDialog.isShowing()) {
            mConnectingDialog.show();
        }
    }

    protected void dismissConnectingDialog() {
        if (mConnectingDialog != null && mConnectingDialog.isShowing()) {
            mConnectingDialog.dismiss();
        }
    }

    /**
     * Brings the home screen forward and leaves this activity alive behind it.
     */
    protected void backToLauncher() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    public void showProgressDialog(int messageId) {
        showProgressDialog(messageId, null);
    }

    /**
     * Any visible or queued dialog is removed first, then creation is queued on the handler, so a
     * dismiss that follows before the next turn cancels it.
     */
    public void showProgressDialog(int messageId, DialogInterface.OnCancelListener onCancelListener) {
        dismissProgressDialog();
        Message m = mHandler.obtainMessage(MESSAGE_WHAT_SHOW_PROGRESS_DIALOG, messageId, 0, onCancelListener);
        mHandler.sendMessage(m);
    }

    public void dismissProgressDialog() {
        // Drops a creation still in the queue, then closes the dialog if it is already showing.
        mHandler.removeMessages(MESSAGE_WHAT_SHOW_PROGRESS_DIALOG);
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    @Override
    public void cancelCalling() {
        if (RemoteAssistanceManager.getInstance().isRemoteConnected()) {
            LogUtil.d(TAG,  "cancelCalling connecting or connected");
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.mitara.handinhand.DISCONNECT"));
        } else {
            RemoteAssistanceManager.getInstance().exitRequest();
        }
        removeRequestFragmentForce();
    }

    @Override
    public void acceptCalling() {
        // Ignored unless the request is still ringing, since the remote may have cancelled
        // meanwhile.
        if (!RemoteAssistanceManager.getInstance().isRinging()) {
            return;
        }
        if (mRingingFragment != null) {
            mRingingFragment.onConnecting();
        }
        // Start of the connect-duration measurement, reported later through Tracker.connectResult.
        mStartConnectTime = System.currentTimeMillis();
        RemoteAssistanceManager.getInstance().acceptRequest();
    }

    /**
     * Always runs on the UI thread, so it is callable from presenter threads.
     */
    protected void showRemoteOfflineDialog(final int titleId,
            final String message,
            final int posTextId,
            final DialogInterface.OnClickListener positiveListener,
            final int negativeTextId,
            final DialogInterface.OnClickListener negativeListener) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mRemoteOfflineDialog != null && mRemoteOfflineDialog.isShowing()) {
                    mRemoteOfflineDialog.dismiss();
                }

                mRemoteOfflineDialog = new AlertDialog.Builder(AbsBaseFragmentActivity.this).create();
                // Only a positive resource id sets a title, so 0 shows a dialog without one.
                if (titleId > 0) {
                    mRemoteOfflineDialog.setTitle(getString(titleId));
                }
                mRemoteOfflineDialog.setMessage(message);
                mRemoteOfflineDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(posTextId), positiveListener);
                mRemoteOfflineDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(negativeTextId), negativeListener);
                // Dismiss and cancel both restore the user state and stop the auto-call loop.
                mRemoteOfflineDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        RemoteAssistanceManager.getInstance().updateUserState();
                        mHandler.removeMessages(MESSAGE_WHAT_AUTO_CALL);
                    }
                });
                mRemoteOfflineDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        RemoteAssistanceManager.getInstance().updateUserState();
                        mHandler.removeMessages(MESSAGE_WHAT_AUTO_CALL);
                    }
                });

                // The user state is AUTO_CALLING while the dialog is up; the first probe goes out
                // one second after it opens.
                RemoteAssistanceManager.getInstance().setUserStatus(P2PManager.P2PManagerCallback.UserStatus.AUTO_CALLING);
                mRemoteOfflineDialog.show();
                mHandler.removeMessages(MESSAGE_WHAT_AUTO_CALL);
                mHandler.sendEmptyMessageDelayed(MESSAGE_WHAT_AUTO_CALL, REQUEST_WHILE_OFFLINE_INTERVAL);
            }
        });
    }

    /**
     * Called from onStop, so the retry loop does not keep running in the background; the dismiss
     * listener stops it.
     */
    private void dismissRemoteOfflineDialog() {
        if (mRemoteOfflineDialog != null && mRemoteOfflineDialog.isShowing()) {
            mRemoteOfflineDialog.dismiss();
        }
    }

    protected boolean isRemoteOfflineDialogShow() {
        return mRemoteOfflineDialog != null && mRemoteOfflineDialog.isShowing();
    }

    /**
     * Hook for remote status replies that are not handled by the offline dialog; the base version
     * only closes the progress dialog, and subclasses extend it.
     */
    public void onRemoteStatusWithoutDialog(P2PManager.P2PManagerCallback.RemoteStatus status, int probeId) {
        dismissProgressDialog();
    }

    /**
     * Needs mOtherContact, since its phone and name fill the fragment arguments; the probe ids are
     * stored on the fragment so later removals can match them.
     */
    protected void showRingingFragment(int probeId, int remoteProbeId) {
        LogUtil.d(TAG, "showRingingFragment probeId = " + probeId + ", remoteProbeId = " + remoteProbeId);
        if (mOtherContact == null) {
            return;
        }
        if (isDestroyed()) {
            return;
        }
        mRingingFragment = new RingingFragment();
        mRingingFragment.setCallback(this);
        mRingingFragment.setProbeId(probeId);
        mRingingFragment.setRemoteProbeId(remoteProbeId);
        Bundle bundle = new Bundle();
        // Auto-accept applies only on the controlled side of a call it did not start: true when an
        // SMS was just sent to that phone and low-power mode is off.
        if (!RemoteAssistanceManager.getInstance().isMaster()
                && !RemoteAssistanceManager.getInstance().isCaller()) {
            Utils.putExtraValueSafe(bundle, "is_auto_accept",
                    Utils.isJustSendSms(this, mOtherContact.getPhone())
                    && !Utils.checkIfLowerPowerMode(this));
        }
        Utils.putExtraValueSafe(bundle, "contact_id", UserUtils.queryContactId(this, mOtherContact.getPhone()));
        Utils.putExtraValueSafe(bundle, "name", mOtherContact.getDisplayName());
        mRingingFragment.setArguments(bundle);
        // Uses commitAllowingStateLoss because requests can arrive after the activity's state was
        // saved, for example while it is in the background.
        getSupportFragmentManager().beginTransaction().replace(R.id.cc_fragment_content, mRingingFragment, "request").commitAllowingStateLoss();
    }

    /**
     * Sends the device color, board and network info to the manager's client log after a
     * connection.
     */
    private void sendBuildSuccessLog() {
        try {
            JSONObject log = new JSONObject();
            log.put("device_color", OtherUtils.getDeviceColor());
            log.put("board", Build.BOARD.toLowerCase(Locale.getDefault()));
            NetworkManager.getInstance().getNetworkInfo(log);
            String logText = log.toString();
            // The substring removes the outer braces of the JSON text, e.g. {"board":"x"} becomes
            // "board":"x".
            RemoteAssistanceManager.getInstance().sendClientLog("P2P connect", logText.substring(1, logText.length() - 1),
                    P2PManager.P2PManagerCallback.LOG_LEVEL_INFO);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the custom exit animation passed in the intent, read as an int array of enter and
     * exit animation ids.
     */
    @Override
    public void finish() {
        super.finish();
        if (getIntent() != null) {
            int[] idArr = (int[]) Utils.getIntentExtraSafe(getIntent(),
                    SmartisanApi.Intent_EXTRA_SMARTISAN_ANIM_RESOURCE_ID);
            // Only an array of exactly two ids is used; anything else keeps the default
            // transition.
            if (idArr != null && 2 == idArr.length) {
                overridePendingTransition(idArr[0], idArr[1]);
            }
        }
    }

    /**
     * Passing false finishes without the custom animation.
     */
    public void finish(boolean animFinish) {
        if (!animFinish) {
            super.finish();
        } else {
            finish();
        }
    }

    /**
     * Master-side teardown of a control session; it holds the activity monitor, the same lock
     * checkRenderer takes, so the renderer cannot be recreated halfway through teardown.
     */
    synchronized protected void onControlStopByMaster() {
        if (!RemoteAssistanceManager.getInstance().isMaster()) {
            return;
        }
        LogUtil.d(TAG, "onContrlStop");
        removeRequestFragmentForce();
        // The renderer is stopped only if its thread is still alive, and it is cleared either way.
        if (mRenderer != null) {
            if (mRenderer.isAlive()) {
                mRenderer.stopRender();
            }
            mRenderer = null;
        }
        // The default fragment is restored only if the control fragment is still attached, and the
        // field is cleared either way.
        if (mControlFragment != null) {
            if (mControlFragment.isAdded()) {
                mControlFragment.remoteDesktopDisconnect();
                showDefaultFragment();
            }
            mControlFragment = null;
        }
        // Stops the idle prompt and any running countdown, since the session has ended.
        mHandler.removeMessages(MESSAGE_WHAT_PROMPT);
        mHandler.removeMessages(MESSAGE_WHAT_PROMPT_COUNT_DOWN);
        Utils.stopForegroundService(this);
        // Writes the offline state to the system setting that the connect path sets to providing.
        Settings.System.putInt(getContentResolver(), "on_hand_in_hand", Constants.CONNECT_STATE_OFFLINE);
        RemoteAssistanceManager.getInstance().updateUserState();

        if (mPhoneDataNotifier != null) {
            mPhoneDataNotifier.onControlStop(null, this);
            mPhoneDataNotifier = null;
        }
    }

    /**
     * Reads the device info sent by the controlled side (see sendMessageToMasterViaRtc) and builds
     * the matching control fragment.
     */
    protected void showControlFragment(JSONObject jsonObj, IResult result) {
        int color = jsonObj.optInt("device_color", Constants.DeviceColor.WHITE);
        int clientDeviceType = jsonObj.optInt("device_type", DeviceType.UNKNOWN);
        String wifiBSSID = jsonObj.optString("wifi_bssid", null);
        boolean isScreenOff = jsonObj.optBoolean("screen_off", false);

        // A null cloud result always falls back to the local fragment; the cloud fragment needs
        // both a result and a device type that asks for cloud config.
        if (result == null || !DeviceType.needReadClientConfigFromCloud(clientDeviceType)) {
            LogUtil.d(TAG, "connect from local: " + clientDeviceType);
            mControlFragment = new ControlOtherLocalFragment();
        } else {
            LogUtil.d(TAG, "connect from server");
            mControlFragment = new ControlOtherCloudFragment();
        }
        LogUtil.d(TAG, " showControlFragment isScreenOff = " + isScreenOff + "  " + mControlFragment.getClass().getName());
        // Pads the ringing content by the status bar height, since the control fragment may switch
        // the window to full screen.
        if (mRingingFragment != null) {
            View rootView = mRingingFragment.getView();
            if (rootView != null) {
                rootView.findViewById(R.id.request_content).setPadding(0, Utils.getStatusBarHeight(this), 0, 0);
            }
        }
        if (mControlFragment.shouldFullScreen()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        mControlFragment.setOnControlFragmentListener(this);
        Bundle bundle = new Bundle();
        Utils.putExtraValueSafe(bundle, "device_type", clientDeviceType);
        Utils.putExtraValueSafe(bundle, "device_color", color);
        Utils.putExtraValueSafe(bundle, "wifi_bssid", wifiBSSID);
        Utils.putExtraValueSafe(bundle, "screen_off", isScreenOff);
        Utils.putExtraValueSafe(bundle, "connect_layout", result);
        mControlFragment.setArguments(bundle);
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The exit animation is used only while the app is in the foreground.
        if (ActivityLifeCycleManager.getInstance().isAppForeground()) {
            transaction.setCustomAnimations(0, R.anim.request_out);
        }
        transaction.replace(R.id.cc_fragment_content, mControlFragment, "control");
        // commit the transaction after a short delay
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                transaction.commitAllowingStateLoss();
            }
        }, 100);
    }

    /**
     * Events for the controlled side: an incoming request for help and a finished connection to
     * the master.
     */
    private class RemoteServerListener implements IRemoteServerListener {
        @Override
        public void onRemoteServerCallingForHelpMe(String phoneNumber, int probeId) {
            TrackerUtils.onClickOncePerDayByPhone("controlled_on_other_request");
            mOtherContact = ContactCache.getInstance().getContact(getApplicationContext(), phoneNumber);
            // Probe id 0 never matches in checkAndRemoveRequestFragment, so only the remote probe
            // id can remove this fragment later.
            showRingingFragment(0, probeId);
            onNeedMeHelpCallReceive();
        }

        @Override
        public void onConnectToRemoteServerSuccess(boolean isNewConnect) {
            onConnectToRemoteSuccess();
            sendBuildSuccessLog();
            mIsForceStop = false;
            if (isNewConnect) {
                sendMessageToMasterViaRtc();
                showScreenToMaster();
            }
            if (mControlFragment != null) {
                mControlFragment.onConnectStateChange(true);
                if (!isNewConnect) {
                    mControlFragment.onReconnectSuccess();
                }
            }
        }
    }

    /**
     * Master-side events: video data, request replies, disconnects, device info, login state and
     * dialogs relayed from the controlled phone.
     */
    private class RemoteClientListener implements IRemoteClientListener {
        @Override
        public void onReceiveRemoteScreenRecorderH264Data(byte[] data, final int len) {
            // Data may arrive off the UI thread; it is passed to the main-looper handler together
            // with its length.
            Message m = mHandler.obtainMessage(MESSAGE_WHAT_PROCESS_PACKET, len, 0, data);
            mHandler.sendMessage(m);
        }

        @Override
        public void showAppReject() {
            UINotifyUtils.showToast(R.string.controlled_only);
        }

        @Override
        public void onRemoteClientCallingForHelp(String phoneNumber, int probeId) {
            TrackerUtils.onClickOncePerDayByPhone("provider_on_other_request");
            mOtherContact = ContactCache.getInstance().getContact(getApplicationContext(), phoneNumber);
            showRingingFragment(0, probeId);
            onNeedMeHelpCallReceive();
        }

        @Override
        public void onRemoteClientDisconnectViaHuman(int probeId, int remoteProbeId) {
            removeRequestFragment(probeId, remoteProbeId);
            Tracker.disconnect(false, false);
            if (!mIsForceStop) {
                Context context = getApplicationContext();
                UINotifyUtils.showToast(context.getString(R.string.tip_prefix)
                        + context.getString(R.string.disconnected_by_remote));
                if (mControlFragment != null && mControlFragment.isAdded()) {
                    mControlFragment.dismissPreExitDialog();
                }
            }
            onControlStopByMaster();
        }

        @Override
        public void onRemoteClientDisconnectViaNoSignal(int probeId, int remoteProbeId) {
            // A signal loss only removes the request fragment and records the event; it does not
            // run the control teardown.
            removeRequestFragment(probeId, remoteProbeId);
            Tracker.disconnect(true, false);
            TrackerUtils.onClickOncePerDayByPhone("control_stop_out_of_expectation");
        }

        @Override
        public void onRemoteClientConnectTimeout(int probeId, int remoteProbeId) {
            removeRequestFragment(probeId, remoteProbeId);
            Tracker.connectResult(false, System.currentTimeMillis() - mStartConnectTime);
        }

        @Override
        public void onRemoteClientScreenOff() {
            if (mControlFragment != null && mControlFragment.isAdded()) {
                mControlFragment.onClientScreenOff();
            }
        }

        @Override
        public void onRemoteClientScreenOn() {
            if (mControlFragment != null && mControlFragment.isAdded()) {
                mControlFragment.onClientScreenOn();
            }
        }

        @Override
        public void onRemoteClientAcceptHelpRequest(int probeId, int remoteProbeId) {
            // Restarts the connect timer once the other side accepts, then sets the ringing
            // fragment to connecting.
            mStartConnectTime = System.currentTimeMillis();
            if (RemoteAssistanceManager.getInstance().isMaster()) {
                TrackerUtils.onClickOncePerDayByPhone("controlled_accept_by_provider");
            } else {
                TrackerUtils.onClickOncePerDayByPhone("provider_accept_by_controlled");
            }
            if (mRingingFragment != null) {
                mRingingFragment.onConnecting();
            }
            // Keeps a background notification alive while connecting if the app is not in the
            // foreground.
            startConnectedService();
        }

        @Override
        public void onRemoteClientDenyHelpRequest(int probeId, int remoteProbeId) {
            removeRequestFragment(probeId, remoteProbeId);
            if (RemoteAssistanceManager.getInstance().isMaster()) {
                TrackerUtils.onClickOncePerDayByPhone("controlled_reject_by_provider");
            } else {
                TrackerUtils.onClickOncePerDayByPhone("provider_reject_by_controlled");
            }
            UINotifyUtils.showToast(R.string.cc_other_reject);
        }

        @Override
        public void onRemoteClientCancelCalling(int probeId, int remoteProbeId) {
            removeRequestFragment(probeId, remoteProbeId);
            removeRequestFragmentForce();
            if (RemoteAssistanceManager.getInstance().isCaller()) {
                UINotifyUtils.showToast(R.string.cc_other_reject);
            }
        }

        @Override
        public void onRemoteClientWantToDisconnect() {
            if (mControlFragment != null && mControlFragment.isAdded()) {
                mControlFragment.toggleClientPreExitDialog(true);
            }
        }

        @Override
        public void onRemoteClientWantToContinue() {
            if (mControlFragment != null && mControlFragment.isAdded()) {
                mControlFragment.toggleClientPreExitDialog(false);
            }
        }

        @Override
        public void onRemoteClientSecretAppShow(String changedInfo) {
            if (mControlFragment != null && mControlFragment.isAdded()) {
                try {
                    JSONObject jsonObj = new JSONObject(changedInfo);
                    boolean isControlled = jsonObj.optBoolean("is_controlled");
                    String appName = jsonObj.optString("app_name");
                    mControlFragment.showSecretAppDialog(isControlled, appName);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onRemoteClientSecretAppDismiss(String changedInfo) {
            if (mControlFragment != null && mControlFragment.isAdded()) {
                try {
                    JSONObject jsonObj = new JSONObject(changedInfo);
                    boolean isControlled = jsonObj.optBoolean("is_controlled");
                    boolean isOpen = jsonObj.optBoolean("is_open");
                    mControlFragment.dismissSecretAppDialog(isControlled, isOpen);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onReceiveRemoteClientDeviceInfo(String jsonStr) {
            try {
                processConnectMessage(new JSONObject(jsonStr));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Synchronized on the listener, so device-info messages are handled one at a time; the
         * device type decides between cloud and local config.
         */
        private synchronized void processConnectMessage(final JSONObject jsonObj) {
            int clientDeviceType = jsonObj.optInt("device_type", DeviceType.UNKNOWN);
            if (DeviceType.needReadClientConfigFromCloud(clientDeviceType)) {
                startFromServer(jsonObj);
            } else {
                startFromLocal(jsonObj);
            }
        }

        private void startFromLocal(JSONObject jsonObj) {
            // Acts only while a connection is in progress or up; it shows the local fragment and
            // arms the ten-minute idle prompt.
            if (RemoteAssistanceManager.getInstance().isRemoteConnecting()
                    || RemoteAssistanceManager.getInstance().isRemoteConnected()) {
                Tracker.connectResult(true, System.currentTimeMillis() - mStartConnectTime);
                TrackerUtils.onClickOncePerDayByPhone("controlled_success_user");
                showControlFragment(jsonObj, null);
                mHandler.sendEmptyMessageDelayed(MESSAGE_WHAT_PROMPT, TIMEOUT_PROMPT);

                // mOtherContact must be set here, as its phone is concatenated into the tracking
                // key.
                TrackerUtils.onClickOncePerDay("start_control", LoginInfo.getInstance().getPhone() + mOtherContact.getPhone());
                Settings.System.putInt(getContentResolver(), "on_hand_in_hand", Constants.CONNECT_STATE_PROVIDING);
                startConnectedService();
            }
        }

        private void startFromServer(final JSONObject jsonObj) {
            if (RemoteAssistanceManager.getInstance().isRemoteConnecting()
                    || RemoteAssistanceManager.getInstance().isRemoteConnected()) {
                // restartLoader drops any earlier load with the same id, so only the latest device
                // info shows a fragment.
                getLoaderManager().restartLoader(ID_LOAD_SERVER, null, new LoaderManager.LoaderCallbacks<IResult>() {
                    @Override
                    public Loader<IResult> onCreateLoader(int id, Bundle args) {
                        return new AsyncTaskLoader<IResult>(AbsBaseFragmentActivity.this) {
                            @Override
                            protected void onStartLoading() {
                                forceLoad();
                            }

                            @Override
                            public IResult loadInBackground() {
                                int clientDeviceType = jsonObj.optInt("device_type", DeviceType.UNKNOWN);
                                int color = jsonObj.optInt("device_color", Constants.DeviceColor.WHITE);
                                LogUtil.d(TAG, " showControlFragment startFromServer() client:" + clientDeviceType + " color:" + color);
                                // An unknown device type gives a null result, which
                                // showControlFragment turns into the local fragment.
                                if (clientDeviceType == DeviceType.UNKNOWN) {
                                    return null;
                                }
                                XmlRequest request = new XmlRequest();
                                request.setDeviceType(clientDeviceType);
                                request.setDeviceColor(color);
                                request.setFileTag("control_summary");
                                return HIHApp.getInstance().getPieceEngine().load(request);
                            }
                        };
                    }

                    @Override
                    public void onLoadFinished(Loader<IResult> loader, IResult result) {
                        // The connection is checked again, since it may have dropped while the
                        // config loaded.
                        if (RemoteAssistanceManager.getInstance().isRemoteConnecting()
                                || RemoteAssistanceManager.getInstance().isRemoteConnected()) {
                            Tracker.connectResult(true, System.currentTimeMillis() - mStartConnectTime);
                            TrackerUtils.onClickOncePerDayByPhone("controlled_success_user");
                            showControlFragment(jsonObj, result);
                            mHandler.sendEmptyMessageDelayed(MESSAGE_WHAT_PROMPT, TIMEOUT_PROMPT);

                            TrackerUtils.onClickOncePerDay("start_control", LoginInfo.getInstance().getPhone() + mOtherContact.getPhone());
                            Settings.System.putInt(getContentResolver(), "on_hand_in_hand", Constants.CONNECT_STATE_PROVIDING);
                            AbsBaseFragmentActivity.this.startConnectedService();
                            // The loader is destroyed after use; the disconnect handler destroys
                            // it too, so a late result is not delivered.
                            getLoaderManager().destroyLoader(ID_LOAD_SERVER);
                        } else {
                            LogUtil.d(TAG, "dissconnected for load finished");
                        }
                    }

                    @Override
                    public void onLoaderReset(Loader<IResult> loader) {
                    }
                });
            }
        }

        @Override
        public void onReceiveRemoteClientStatus(P2PManager.P2PManagerCallback.RemoteStatus status, int probeId) {
            if (isRemoteOfflineDialogShow()) {
                switch (status) {
                    case REMOTE_AVAILABLE:
                        dismissRemoteOfflineDialog();
                        onRemoteStatusWithoutDialog(status, probeId);
                        break;
                    default:
                        mHandler.sendEmptyMessageDelayed(MESSAGE_WHAT_AUTO_CALL, REQUEST_WHILE_OFFLINE_INTERVAL);
                        break;
                }
            } else if (mAutoCallProbeId != probeId) {
                onRemoteStatusWithoutDialog(status, probeId);
            }
        }

        @Override
        public void onReceiveRemoteClientLoginState(P2PManager.P2PManagerCallback.LoginState state,
                P2PManager.P2PManagerCallback.LoginError reason) {
            // Refreshes the network warning on the "main" fragment before acting on the login
            // state.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("main");
            if (fragment != null && fragment.isVisible()
                    && fragment instanceof NetWorkTipsFragment) {
                ((NetWorkTipsFragment) fragment).showOrHideNetworkErrorTips();
            }

            switch(state) {
                case LOGOUT:
                    // A logout always drops the pending request; with no account logged in,
                    // nothing else is done.
                    RemoteAssistanceManager.getInstance().exitRequest();
                    if (!LoginInfo.getInstance().isLogin()) {
                        return;
                    }
                    // A network error retries quietly, an account error means another device
                    // logged in, and any other error asks the user.
                    if (reason == P2PManager.P2PManagerCallback.LoginError.NETWORK_PROBLEM) {
                        reconnect();
                    } else {
                        if (reason == P2PManager.P2PManagerCallback.LoginError.ACCOUNT_ERROR) {
                            alreadyLogin();
                        } else {
                            showLoginFailDialog();
                        }
                    }
                    break;
                case LOGIN:
                    onLoginSuccess();
                    dismissProgressDialog();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onConnectToRemoteClientSuccess(boolean isNewConnect) {
            onConnectToRemoteSuccess();
            sendBuildSuccessLog();
            mIsForceStop = false;
            if (isNewConnect) {
                mPhoneDataNotifier = new PhoneDataNotifier();
                mPhoneDataNotifier.onControlStart(null, getApplicationContext());
                if (mOtherContact != null) {
                    UserUtils.addUser(getApplicationContext(), mOtherContact.getPhone(), mOtherContact.getPhone());
                    ContactCache.getInstance().addUser(mOtherContact, true);
                }
            }
            if (mControlFragment != null) {
                mControlFragment.onConnectStateChange(true);
                if (!isNewConnect) {
                    mControlFragment.onReconnectSuccess();
                }
            }
        }

        @Override
        public void showOnConnectStateChange(P2PManager.P2PManagerCallback.ConnectState state) {
            if (state == P2PManager.P2PManagerCallback.ConnectState.DISCONNECT) {
                if (mControlFragment != null) {
                    mControlFragment.onConnectStateChange(false);
                    getLoaderManager().destroyLoader(ID_LOAD_SERVER);
                }
            }
        }

        @Override
        public void onRemoteClientForceStop() {
            mIsForceStop  = true;
            UINotifyUtils.showToast(R.string.timeout_force_stop, Toast.LENGTH_LONG);
        }

        @Override
        public void onRemoteClientScreenRespond() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mControlFragment != null && mControlFragment.isAdded()) {
                        mControlFragment.showProgressAfterRemoteResponse();
                    }
                }
            });
        }
    }

    /**
     * Locks the activity like onControlStopByMaster; it creates the renderer only when none
     * exists, a session is connected and the control fragment has a surface.
     */
    private void checkRenderer() {
        synchronized (this) {
            if (mRenderer == null && RemoteAssistanceManager.getInstance().isRemoteConnected() && mControlFragment != null && mControlFragment.getSurface() != null) {
                mRenderer = new ScreenRenderer(mControlFragment.getSurface());
                LogUtil.d(TAG, " checkRenderer mRenderer.start");
                mRenderer.start();
                // Video is started on the fragment after the renderer has started, on a later
                // handler turn.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mControlFragment != null) {
                            LogUtil.d(TAG, "  mControlFragment.startVideo");
                            mControlFragment.startVideo();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onExit() {
        LogUtil.d(TAG, "onExit");
        if (RemoteAssistanceManager.getInstance().isRemoteConnected()) {
            Tracker.disconnect(false, true);
        }
        onControlStopByMaster();
        RemoteAssistanceManager.getInstance().disconnect();
    }

    @Override
    public void onAct() {
        LogUtil.d(TAG, "onAct");
        mHandler.removeMessages(MESSAGE_WHAT_PROMPT);
        mHandler.sendEmptyMessageDelayed(MESSAGE_WHAT_PROMPT, TIMEOUT_PROMPT);
    }

    @Override
    public void onNetworkUsable() {
        if (!RemoteAssistanceManager.getInstance().isLogin()) {
            startConnect(false);
        }
    }

    /**
     * Shows a ten-second countdown: "10" at once, "9" after one second, down to "0" after ten
     * seconds, then exit at eleven seconds unless cancel re-arms the ten-minute timer.
     */
    private void showPromptDialog() {
        if (isFinishing()) {
            return;
        }
        if (mTimeoutDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Cancel stops the countdown and re-arms the prompt for another ten minutes; back
            // press does the same through the cancel listener.
            builder.setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mHandler.removeMessages(MESSAGE_WHAT_PROMPT_COUNT_DOWN);
                    mHandler.sendEmptyMessageDelayed(MESSAGE_WHAT_PROMPT, TIMEOUT_PROMPT);
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mHandler.removeMessages(MESSAGE_WHAT_PROMPT_COUNT_DOWN);
                    mHandler.sendEmptyMessageDelayed(MESSAGE_WHAT_PROMPT, TIMEOUT_PROMPT);
                }
            });
            mTimeoutDialog = builder.create();
            mTimeoutDialog.setCanceledOnTouchOutside(false);
        }
        Message msg = mHandler.obtainMessage(MESSAGE_WHAT_PROMPT_COUNT_DOWN, 10, 0);
        String message = getResources().getString(R.string.timeout_prompt, msg.arg1);
        mTimeoutDialog.setMessage(message);
        mTimeoutDialog.show();
        mHandler.sendMessageDelayed(msg, INTERVAL_COUNT_DOWN);
    }

    /**
     * At 0 the dialog closes and the session ends; otherwise it shows arg1 - 1 and queues the next
     * tick one second later.
     */
    private void countDown(Message msg) {
        if (msg.arg1 == 0) {
            dismissTimeoutDialog();
            onExit();
        } else {
            Message newMsg = mHandler.obtainMessage(msg.what, msg.arg1 - 1, 0);
            String message = getResources().getString(R.string.timeout_prompt, newMsg.arg1);
            mTimeoutDialog.setMessage(message);
            mHandler.sendMessageDelayed(newMsg, INTERVAL_COUNT_DOWN);
        }
    }

    private void dismissTimeoutDialog() {
        if (mTimeoutDialog != null) {
            if (mTimeoutDialog.isShowing()) {
                mTimeoutDialog.dismiss();
            }
            mTimeoutDialog = null;
        }
    }

    /**
     * Type passed to the foreground-service helpers for this activity's notification.
     */
    abstract protected int getServicePendingType();

    /**
     * DISCONNECT ends the session only on a connected master side; ON_CONTROL_STOP closes the
     * connecting dialog.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.mitara.handinhand.DISCONNECT".equals(intent.getAction())) {
                if (RemoteAssistanceManager.getInstance().isRemoteConnected() && RemoteAssistanceManager.getInstance().isMaster()) {
                    onExit();
                }
            } else if ("com.mitara.handinhand.ON_CONTROL_STOP".equals(intent.getAction())) {
                AbsBaseFragmentActivity.this.dismissConnectingDialog();
            }
        }
    };

    /**
     * Uses the local broadcast manager, so only broadcasts from within the app reach it.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.mitara.handinhand.DISCONNECT");
        filter.addAction("com.mitara.handinhand.ON_CONTROL_STOP");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mReceiver, filter);
    }

    /**
     * Empty hook run after a successful remote login; subclasses override it.
     */
    public void onLoginSuccess() {
    }

    /**
     * Empty hook run on each successful connection, on both sides.
     */
    public void onConnectToRemoteSuccess() {
    }

    /**
     * Empty hook run after an incoming request has shown its ringing fragment.
     */
    public void onNeedMeHelpCallReceive() {
    }

    @Override
    public void onNetworkTypeChange(int type) {
    }

    /**
     * Default origin written into the login intent by toLogin.
     */
    protected int getLaunchFrom() {
        return Constants.LAUNCH_FROM_HOME;
    }

    /**
     * Controlled side after a new connection: it saves the master as a provider, records the
     * connect, goes home and hands control to the app; mOtherContact must be set.
     */
    protected void showScreenToMaster() {
        UserUtils.addProvider(getApplicationContext(), mOtherContact.getId(), mOtherContact.getPhone());
        ContactCache.getInstance().addProvider(mOtherContact, true);

        String userInfo = LoginInfo.getInstance().getPhone() + mOtherContact.getPhone();
        Tracker.connectResult(true, System.currentTimeMillis() - mStartConnectTime);
        TrackerUtils.onClickOncePerDay("start_control", userInfo);
        backToLauncher();

        removeRequestFragmentForce();
        HIHApp.getInstance().onControlStart(mOtherContact);
        // Listeners are dropped, so later session events no longer reach this activity.
        mServerPresenter.unregisterListener();
        mClientPresenter.unregisterListener();
    }

    /**
     * Sends the same keys that showControlFragment reads on the master side; wifi_bssid is null,
     * and screen_off is true when the screen is off.
     */
    private void sendMessageToMasterViaRtc() {
        Bundle params = new Bundle();
        Utils.putExtraValueSafe(params, "device_color", OtherUtils.getDeviceColor());
        Utils.putExtraValueSafe(params, "device_type", DeviceType.getDeviceType());
        Utils.putExtraValueSafe(params, "wifi_bssid", null);
        Utils.putExtraValueSafe(params, "screen_off", !((PowerManager) getSystemService(Context.POWER_SERVICE)).isScreenOn());
        OtherUtils.sendMessageToMaster(Constants.MESSAGE_TYPE_CONNECT, params);
    }
}
