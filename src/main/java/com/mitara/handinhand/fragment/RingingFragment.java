/*
 * Shows the ringing screen for a remote-assistance request, in either direction, and hands the
 * user's decision to a CallingCallback set by the host. onCreateView reads the arguments, starts
 * watching phone-call state, inflates the view, chooses buttons and hint text from the caller and
 * master roles in RemoteAssistanceManager, and asks the host activity to start its request-state
 * service. The cancel button, reject button, back key, the caller's 60-second timeout and a local
 * ACTION_CANCEL_CALLING broadcast all end in cancel(); the phone listener calls cancelCalling
 * directly. Accepting passes low-power, still-ringing, stranger-confirmation, network and
 * microphone checks before acceptCalling.
 */
package com.mitara.handinhand.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mitara.handinhand.R;
import com.mitara.handinhand.activity.AbsBaseFragmentActivity;
import com.mitara.handinhand.business.BasePhoneStateListener;
import com.mitara.handinhand.business.NetworkManager;
import com.mitara.handinhand.business.RemoteAssistanceManager;
import com.mitara.handinhand.utils.LogUtil;
import com.mitara.handinhand.utils.MultiMediaCheckUtils;
import com.mitara.handinhand.utils.TelephoneyHelper;
import com.mitara.handinhand.utils.UINotifyUtils;
import com.mitara.handinhand.utils.Utils;
import com.mitara.handinhand.widget.AvatarImageView;

import mitara.api.VibratorSmt;

/**
 * setCallback must be called before the view is created, because the auto-accept branch in
 * initView and the phone listener only act when mCallback is non-null.
 */
public class RingingFragment extends WakeLockFragment implements View.OnClickListener{
    public static final String ACTION_CANCEL_CALLING = "com.mitara.handinhand.ACTION_CANCEL_CALLING";
    public static final String DATA_KEY_IS_AUTO_ACCEPT = "is_auto_accept";
    private static final String TAG = "RingingFragment";
    /**
     * What code of the single delayed message that ends an unanswered outgoing request.
     */
    private static final int MSG_ACCEPT_TIMEOUT = 0x8001;
    /**
     * Delay in milliseconds, 60 * 1000 = 60000, so the caller waits one minute.
     */
    private static final int WAIT_ACCEPT_TIMEOUT = 60 * 1000;
    private long mContactId;
    private String mName;
    private TextView mBtnReject;
    private TextView mBtnAccept;
    private TextView mBtnCancel;
    private TextView mHintView;
    private AvatarImageView mPhoto;
    private ImageView mPhotoFrame;
    private int mProbeId;
    private int mRemoteProbeId;
    /**
     * True only for a positive contact id, so the default 0 means an unknown contact.
     */
    private boolean mIsInDatabase;
    private boolean mIsAutoAccept;
    private CallingCallback mCallback;
    private AlertDialog mStrangerDialog;
    private Handler mTimeoutHandler;
    private BasePhoneStateListener mPhoneStateListener;
    /**
     * Set when a call is already in progress at setup, so that existing call does not cancel the
     * request; the listener resets it on CALL_STATE_IDLE.
     */
    private boolean mIsPhoneAlreadyUse = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The super call acquires the wake lock; its returned view is ignored and the one from
        // initView is used.
        super.onCreateView(inflater, container, savedInstanceState);
        LogUtil.d(TAG, "onCreateView");
        // Must run before initView and initPhoto, which read mName, mIsAutoAccept and
        // mIsInDatabase.
        initArguments();
        initPhoneListener();
        View view = initView(inflater);
        initPhoto();
        startRequestStateService();
        return view;
    }

    private void initArguments() {
        Bundle data = getArguments();
        mName = data.getString("name");
        mIsAutoAccept = data.getBoolean(DATA_KEY_IS_AUTO_ACCEPT, false);
        mContactId = data.getLong("contact_id", 0);
        // For example, a contact_id of 0 or a missing key makes this false and shows the default
        // avatar frame instead of the contact photo.
        mIsInDatabase = (mContactId > 0);
    }

    private View initView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.fragment_request_layout , null);
        mPhoto = (AvatarImageView)view.findViewById(R.id.photo);
        mPhotoFrame = (ImageView)view.findViewById(R.id.photo_frame);
        mHintView = (TextView)view.findViewById(R.id.type_hint);
        TextView nameView = (TextView)view.findViewById(R.id.name);
        TextView tipsView = (TextView)view.findViewById(R.id.tips);
        mBtnReject = (TextView)view.findViewById(R.id.btn_reject);
        mBtnAccept = (TextView)view.findViewById(R.id.btn_accept);
        mBtnCancel = (TextView)view.findViewById(R.id.btn_cancel);

        mBtnCancel.setOnClickListener(this);
        mBtnReject.setOnClickListener(this);
        mBtnAccept.setOnClickListener(this);

        nameView.setText(mName);

        // Only the calling side starts the timeout and sees just the cancel button; the receiving
        // side keeps accept and reject.
        if (RemoteAssistanceManager.getInstance().isCaller()) {
            initTimeout();
            if (!RemoteAssistanceManager.getInstance().isMaster()) {
                mHintView.setText(R.string.issue_request_request_help);
            } else {
                mHintView.setText(R.string.issue_request_offer_help);
            }
            mBtnCancel.setVisibility(View.VISIBLE);
            mBtnReject.setVisibility(View.GONE);
            mBtnAccept.setVisibility(View.GONE);
        } else {
            // The stranger tip appears only for a non-master receiver whose contact id was not
            // positive.
            if (!mIsInDatabase && !RemoteAssistanceManager.getInstance().isMaster()) {
                tipsView.setVisibility(View.VISIBLE);
            }
            if (RemoteAssistanceManager.getInstance().isMaster()) {
                mHintView.setText(R.string.accept_request_request_help);
            } else {
                mHintView.setText(R.string.accept_request_offer_help);
            }
            // Auto-accept skips every check in onClick, including the low-power and stranger
            // checks, and switches straight to the cancel-only layout.
            if (mIsAutoAccept && mCallback != null) {
                mCallback.acceptCalling();
                mBtnCancel.setVisibility(View.VISIBLE);
                mBtnReject.setVisibility(View.GONE);
                mBtnAccept.setVisibility(View.GONE);
            }
        }
        return view;
    }

    private void initPhoto() {
        mPhoto.setIsInDatabase(mIsInDatabase);
        if (mIsInDatabase) {
            mPhoto.setName(mName);
            mPhoto.setImageDrawable(Utils.getPhoto(getActivity(), mContactId));
        } else {
            mPhotoFrame.setBackgroundResource(R.drawable.avatar_default);
        }
    }

    private void initTimeout() {
        // A Handler built with no Looper binds to the current thread's looper, here the main
        // thread that runs onCreateView.
        mTimeoutHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if(msg.what == MSG_ACCEPT_TIMEOUT){
                    LogUtil.d(TAG, "MSG_ACCEPT_TIMEOUT");
                    Context context = getActivity();
                    if (context != null) {
                        Toast.makeText(context, R.string.cc_other_busy, Toast.LENGTH_LONG).show();
                    }
                    // Cancels even when the activity is gone and no toast could be shown.
                    cancel();
                }
            }
        };
        // Removed by onConnecting once a connection starts, and by onDestroyView, so it only fires
        // if neither happens within 60000 ms.
        mTimeoutHandler.sendEmptyMessageDelayed(MSG_ACCEPT_TIMEOUT, WAIT_ACCEPT_TIMEOUT);
    }

    private void initPhoneListener() {
        // The listener object is created once and reused if this runs again.
        if (null == mPhoneStateListener) {
            mPhoneStateListener = new BasePhoneStateListener() {
                @Override
                public void onCallStateChangedDelay(int state, String incomingnumber) {
                    LogUtil.d("mPhoneStateListener state = " + state + " 电话号码:" + incomingnumber);
                    switch (state) {
                        case TelephonyManager.CALL_STATE_IDLE:
                            mIsPhoneAlreadyUse = false;
                            break;
                        // Both a new incoming call and going off-hook cancel the request, but only
                        // when no call was active at setup or since the last idle state.
                        case TelephonyManager.CALL_STATE_RINGING:
                        case TelephonyManager.CALL_STATE_OFFHOOK:
                            if (!mIsPhoneAlreadyUse && mCallback != null) {
                                mCallback.cancelCalling();
                            }
                            break;
                        default:
                            break;
                    }
                }
            };
        }
        // Snapshot taken before the listener is registered, so a call already in progress is not
        // treated as new.
        mIsPhoneAlreadyUse = TelephoneyHelper.getInstance().isPhoneInUse(getActivity());
        Utils.initPhoneListener(getActivity(), mPhoneStateListener);

    }

    @Override
    public void onStart() {
        super.onStart();
        Vibrator vib = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        if (vib != null) {
            // Vibrates on every onStart, not only the first.
            VibratorSmt.vibrateEffect(vib, 2);
        }
        IntentFilter filter = new IntentFilter(ACTION_CANCEL_CALLING);
        // Registered only between onStart and onStop, so cancel broadcasts sent while stopped are
        // missed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
    }

    @Override
    public void onDestroyView() {
        LogUtil.d(TAG, "onDestroyView");
        // Pending timeout and stranger dialog are cleared so neither acts on a view that no longer
        // exists.
        NetworkManager.getInstance().dismissDialog();
        if (mTimeoutHandler != null) {
            mTimeoutHandler.removeMessages(MSG_ACCEPT_TIMEOUT);
            mTimeoutHandler = null;
        }
        if (mStrangerDialog != null && mStrangerDialog.isShowing()) {
            mStrangerDialog.dismiss();
        }
        // Unregistered here so later call-state changes stop reaching mCallback.
        Utils.unlistenPhoneListener(getActivity(), mPhoneStateListener);
        super.onDestroyView();
    }

    private void cancel() {
        if (mCallback != null) {
            mCallback.cancelCalling();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_reject:
            case R.id.btn_cancel:
                cancel();
                break;
            case R.id.btn_accept:
                // Low-power mode only blocks the non-master side; a master may still accept.
                if (Utils.checkIfLowerPowerMode(getActivity()) && !RemoteAssistanceManager.getInstance().isMaster()) {
                    UINotifyUtils.showToast(R.string.can_not_be_controlled_in_lowpowermode);
                    return;
                }
                // 对方取消发起时, 用户随后点击对应按钮的处理
                if (!RemoteAssistanceManager.getInstance().isRinging()) return;
                // A non-master accepting an unknown contact must confirm in a dialog first.
                if (!mIsInDatabase && !RemoteAssistanceManager.getInstance().isMaster()) {
                    showAcceptStrangerConfirmDialog();
                } else {
                    startAcceptHelpRequest();
                }
                break;
        }
    }

    private void startAcceptHelpRequest() {
        // The layout switches to cancel-only before the network check runs.
        mBtnReject.setVisibility(View.GONE);
        mBtnAccept.setVisibility(View.GONE);
        mBtnCancel.setVisibility(View.VISIBLE);
        // If the microphone check fails, the screen shows the audio dialog and cancels instead of
        // accepting.
        NetworkManager.getInstance().executeRequestWithNetWorkCheck(new Runnable() {
            @Override
            public void run() {
                // 如果没有麦克风权限或麦克风权限已被占用禁止接听,恢复正常状态
                if (!MultiMediaCheckUtils.checkMultiMedia(getActivity())) {
                    MultiMediaCheckUtils.showAudioUnAvailableDialog(getActivity());
                    cancel();
                    return;
                }
                if (mCallback != null) {
                    mCallback.acceptCalling();
                }
            }
        });
    }

    private void showAcceptStrangerConfirmDialog() {
        // The negative button has no listener, so it only closes the dialog and the request keeps
        // ringing; the dialog is kept so onDestroyView can dismiss it.
        mStrangerDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.attention)
                .setMessage(R.string.accept_stranger_confirm_dialog_message)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startAcceptHelpRequest();
                    }
                }).create();
        mStrangerDialog.show();
    }

    public boolean onBackPressed() {
        // Back always cancels the request and reports true.
        cancel();
        return true;
    }

    /**
     * The probe ids are only stored and returned here; nothing in this class reads them.
     */
    public int getProbeId() {
        return mProbeId;
    }

    public void setProbeId(int probeId) {
        mProbeId = probeId;
    }

    public int getRemoteProbeId() {
        return mRemoteProbeId;
    }

    public void setRemoteProbeId(int remoteProbeId) {
        mRemoteProbeId = remoteProbeId;
    }

    /**
     * Stops the caller timeout once connecting starts; both null checks allow calls before
     * initView or after onDestroyView.
     */
    public void onConnecting() {
        if (mTimeoutHandler != null) {
            mTimeoutHandler.removeMessages(MSG_ACCEPT_TIMEOUT);
        }
        if (mHintView != null) {
            mHintView.setText(R.string.cc_building_connection);
        }
    }
    
    public void startRequestStateService() {
        FragmentActivity activity = getActivity();
        // Does nothing when the host is not an AbsBaseFragmentActivity.
        if (activity instanceof AbsBaseFragmentActivity) {
            ((AbsBaseFragmentActivity)activity).startRequestStateService();
        }
    }

    public String getNotificationTip() {
        // Needs the view to exist, since mHintView is read directly.
        return mName + " " + mHintView.getText();
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_CANCEL_CALLING.equals(intent.getAction())) {
                // The isRinging check ignores a broadcast that arrives after the request has
                // already left the ringing state.
                if (RemoteAssistanceManager.getInstance().isRinging()) {
                    cancel();
                }
            }
        }
    };

    public interface CallingCallback {
        public void acceptCalling();
        public void cancelCalling();
    }

    public void setCallback(CallingCallback callback) {
        mCallback = callback;
    }
}
