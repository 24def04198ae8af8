/*
 * Opens a help request toward a phone number. The number can come from an intent extra, from the
 * last path segment of a handinhand link, or from the n query parameter of an http or https link
 * whose request type is 1. loadData fills mNumberNeedHelp and makes it start with '+'.
 * processFromSms then shows the contact view and, once logged in, starts a request through
 * StartRequestTask, which looks up the contact off the main thread. If a call to another number is
 * already running, that call is exited first and the new request is posted two seconds later.
 */
package com.mitara.handinhand.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.mitara.handinhand.LoginInfo;
import com.mitara.handinhand.R;
import com.mitara.handinhand.business.NetworkManager;
import com.mitara.handinhand.business.RemoteAssistanceManager;
import com.mitara.handinhand.business.webrtc.P2PManager;
import com.mitara.handinhand.fragment.AbsContactFragment;
import com.mitara.handinhand.fragment.helpother.HelpOtherFragment;
import com.mitara.handinhand.utils.Constants;
import com.mitara.handinhand.utils.Contact;
import com.mitara.handinhand.utils.ContactCache;
import com.mitara.handinhand.utils.LogUtil;
import com.mitara.handinhand.utils.Tracker;
import com.mitara.handinhand.utils.TrackerUtils;
import com.mitara.handinhand.utils.UINotifyUtils;
import com.mitara.handinhand.utils.Utils;

public class HelperOtherActivity extends AbsContactFragmentActivity {
    private static final String TAG = "HelperOtherActivity";
    private static final String SCHEME_HAND_IN_HAND = "handinhand";
    private static final String SCHEME_HTTP = "http";
    private static final String SCHEME_HTTPS = "https";
    private static final String PARAMETER_NAME_REQUEST_TYPE = "t";
    private static final String PARAMETER_NAME_PHONE_NUMBER = "n";
    public static final String DATA_KEY_CONTROLLED_NUMBER = "controlled_number";
    /**
     * Request type used when the t parameter is absent or is not a number; only this type reads
     * the n parameter.
     */
    private static final int REQUEST_TYPE_OFFER_HELP = 1;

    /**
     * Number to request help toward, set by loadData. It is cleared to an empty string once a
     * request is started or skipped. onLoginSuccess checks it again, so a link opened before login
     * still leads to a request.
     */
    private String mNumberNeedHelp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.TRANSPARENT);
        // Must run before processFromSms, because that method reads mNumberNeedHelp.
        loadData(getIntent());
        processFromSms();
    }

    @Override
    protected void showDefaultFragment() {
        showContactFragment();
    }

    @Override
    protected AbsContactFragment createContactFragment() {
        return new HelpOtherFragment();
    }

    /**
     * A non-empty extra wins over the URI data. The URI handling, the write-back of the number
     * into the intent and the launch tracking run only when the extra is empty and the intent
     * carries data.
     */
    private void loadData(Intent intent) {
        if (intent == null) {
            return;
        }
        String number = (String) Utils.getIntentExtraSafe(intent, DATA_KEY_CONTROLLED_NUMBER);
        LogUtil.d(TAG, "loadData number = " + number);
        if (!TextUtils.isEmpty(number)) {
            mNumberNeedHelp = number;
            checkNumberNeedHelp();
        } else {
            Uri uri = intent.getData();
            if (uri != null) {
                String scheme = uri.getScheme();
                LogUtil.d(TAG, "loadData scheme = " + scheme);
                if (SCHEME_HAND_IN_HAND.equals(scheme)) {
                    mNumberNeedHelp = uri.getLastPathSegment();
                } else if (SCHEME_HTTP.equals(scheme) || SCHEME_HTTPS.equals(scheme)) {
                    String requestTypeStr = uri.getQueryParameter(PARAMETER_NAME_REQUEST_TYPE);
                    LogUtil.d(TAG, "loadData requestTypeStr = " + requestTypeStr);
                    // A value such as t=abc fails to parse and keeps type 1. A value such as t=2
                    // skips reading n, so mNumberNeedHelp keeps its previous value.
                    int requestType = REQUEST_TYPE_OFFER_HELP;
                    if (requestTypeStr != null) {
                        try {
                            requestType = Integer.parseInt(requestTypeStr);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    if (requestType == REQUEST_TYPE_OFFER_HELP) {
                        mNumberNeedHelp = uri.getQueryParameter(PARAMETER_NAME_PHONE_NUMBER);
                    }
                }
                checkNumberNeedHelp();
                // Writes the resolved number back as the extra, so a later loadData of this same
                // intent takes the extra branch and skips the URI tracking.
                intent.putExtra(DATA_KEY_CONTROLLED_NUMBER, mNumberNeedHelp);
                LogUtil.d(TAG, "loadData mNumberNeedHelp = " + mNumberNeedHelp);
                if (LoginInfo.getInstance().canAutoLogin(this)) {
                    TrackerUtils.onClickOncePerDayByPhone("launch_app_login");
                    TrackerUtils.onClickOncePerDayByPhone("launch_by_sms_login");
                } else {
                    TrackerUtils.onClickOncePerDayByPhone("launch_app_logut");
                    TrackerUtils.onClickOncePerDayByPhone("launch_by_sms_logout");
                }
                TrackerUtils.onClickOncePerDayByPhone("launch_by_sms");
                TrackerUtils.flush();
            }
        }
    }

    private void checkNumberNeedHelp() {
        // Null or empty values and numbers already starting with '+' are left alone. A leading
        // space is replaced by '+', and any other number gets '+' prepended: ' 123' and '123' both
        // become '+123'.
        if (!TextUtils.isEmpty(mNumberNeedHelp) && !mNumberNeedHelp.startsWith("+")) {
            if (mNumberNeedHelp.startsWith(" ")) {
                mNumberNeedHelp = mNumberNeedHelp.replaceFirst(" ", "+");
            } else {
                mNumberNeedHelp = "+" + mNumberNeedHelp;
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent, so the number written back in loadData
        // lands on the intent the activity keeps.
        setIntent(intent);
        loadData(intent);
        processFromSms();
    }

    /**
     * Shows the contact view unless the control or ringing fragment is visible. When logged in
     * with a pending number there are three cases. If a call to that same contact is running, the
     * number is dropped. If a call to someone else is running, that call is exited and the new
     * number is requested after a delay. If there is no call and no remote connection, the request
     * starts at once. While connecting or connected to a remote, the number is kept. When logged
     * out, it waits for onLoginSuccess.
     */
    private void processFromSms() {
        if ((mControlFragment == null || !mControlFragment.isVisible()) && (mRingingFragment == null || !mRingingFragment.isVisible())) {
            initContactViewOrFinishToLogin();
        }
        if (RemoteAssistanceManager.getInstance().isLogin()) {
            LogUtil.d(TAG, "onNewIntent isProviderLogin");
            if (!TextUtils.isEmpty(mNumberNeedHelp)) {
                LogUtil.d(TAG, "onNewIntent mNumberNeedHelp is not empty");
                if (RemoteAssistanceManager.getInstance().isCalling() && (mOtherContact != null && mNumberNeedHelp.equals(mOtherContact.getPhone()))) {
                    LogUtil.d(TAG, "onNewIntent requesting other");
                    mNumberNeedHelp = "";
                } else if (RemoteAssistanceManager.getInstance().isCalling()) {
                    // Copied before clearing, so the delayed request still has the number while
                    // onLoginSuccess and later intents see it as empty and do not request it
                    // again.
                    final String tempNumberNeedHelp = mNumberNeedHelp;
                    mNumberNeedHelp = "";
                    LogUtil.d(TAG, "onNewIntent isRequesting = " + RemoteAssistanceManager.getInstance().isCalling());
                    // The running request is exited and its fragment removed before the new
                    // request is queued.
                    RemoteAssistanceManager.getInstance().exitRequest();
                    removeRequestFragmentForce();
                    NetworkManager.getInstance().executeRequestWithNetWorkCheck(
                    new Runnable() {
                        public void run() {
                            postExecuteRequestTask(tempNumberNeedHelp);
                        }
                    });
                } else if (!RemoteAssistanceManager.getInstance().isRemoteConnecting() && !RemoteAssistanceManager.getInstance().isRemoteConnected()) {
                    NetworkManager.getInstance().executeRequestWithNetWorkCheck(
                    new Runnable() {
                        public void run() {
                            executeRequestTask();
                        }
                    });
                }
            }
        }
    }

    /**
     * The array is built from the value read before the clear, so the task still gets the number
     * even though mNumberNeedHelp is emptied right after.
     */
    private void executeRequestTask() {
        mHasRequestedFromSMS = false;
        new StartRequestTask().execute(new String[] { mNumberNeedHelp });
        mNumberNeedHelp = "";
    }

    private void postExecuteRequestTask(final String tempNumberNeedHelp) {
        mHasRequestedFromSMS = false;
        // The task starts on mHandler 2000 ms after processFromSms has already called exitRequest
        // and removeRequestFragmentForce.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                new StartRequestTask().execute(new String[] { tempNumberNeedHelp });
            }
        }, 2000);
    }

    /**
     * Resolves the phone number to a Contact through ContactCache in the background and passes it
     * to startRequest. When no contact is found it only logs an error, and the number is lost
     * because the callers already cleared mNumberNeedHelp.
     */
    private class StartRequestTask extends AsyncTask<String, Void, Void> {
        private StartRequestTask() {
        }

        protected Void doInBackground(String... params) {
            Tracker.onEvent("A220006");
            TrackerUtils.onClickOncePerDayByPhone("request_by_sms");
            String phone = params[0];
            Contact provider = ContactCache.getInstance().getContact(HelperOtherActivity.this, phone);
            if (provider != null) {
                HelperOtherActivity.this.startRequest(provider, true, true);
            } else {
                LogUtil.e(HelperOtherActivity.TAG, "StartRequestTask provider = null!!!! phone = " + phone);
            }
            return null;
        }
    }

    public void onBackPressed() {
        // The contact fragment gets first chance at back only while it is visible. The default
        // handling runs when the fragment is missing, hidden, or returns false.
        if (mAbsContactFragment == null || !mAbsContactFragment.isVisible() || !mAbsContactFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    protected int getLaunchFrom() {
        return Constants.LAUNCH_FROM_PROVIDER;
    }

    /**
     * Does nothing without a known mOtherContact or once the activity is destroyed. The call
     * dialog appears only after CALL_PHONE is granted; if the permission is refused, nothing is
     * shown.
     */
    private void showNotifyDialog(final int remoteNotAvailablResId) {
        if (mOtherContact != null && !isDestroyed()) {
            checkRequestMustHavePermission("android.permission.CALL_PHONE", new PermissionCheckActivity.MustHaveResultListener() {
                public void onRequestPermissionsResult(boolean isAllGranted) {
                    if (isAllGranted) {
                        HelperOtherActivity.this.showCallPhone(remoteNotAvailablResId);
                    }
                }
            });
        }
    }

    private void showCallPhone(int remoteNotAvailablResId) {
        // The contact name, with a leading space, fills the format slot of the given string.
        // Confirm places a direct call to the contact's number, and cancel only dismisses.
        showRemoteOfflineDialog(-1, String.format(getString(remoteNotAvailablResId), new Object[] { " " + mOtherContact.getDisplayName() }), R.string.call_contact, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Tracker.onEvent("A220005");
                TrackerUtils.onClickOncePerDayByPhone("confirm_call");
                HelperOtherActivity.this.startActivity(new Intent("android.intent.action.CALL", Uri.fromParts("tel", mOtherContact.getPhone(), null)));
            }
        }, android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                TrackerUtils.onClickOncePerDayByPhone("cancel_call");
                dialog.dismiss();
            }
        });
    }

    /**
     * A number saved while logged out is requested now. Otherwise the contact list is shown only
     * when the assistance manager reports idle. In both cases the history list refreshes if the
     * fragment is attached.
     */
    public void onLoginSuccess() {
        super.onLoginSuccess();
        LogUtil.d(TAG, "onLoginSuccess state = " + P2PManager.P2PManagerCallback.LoginState.LOGIN);
        if (!TextUtils.isEmpty(mNumberNeedHelp)) {
            executeRequestTask();
        } else if (RemoteAssistanceManager.getInstance().isIdle()) {
            showContactFragment();
        }
        if (mAbsContactFragment != null && mAbsContactFragment.isAdded()) {
            mAbsContactFragment.refreshHistoryList();
        }
    }

    public void onNeedMeHelpCallReceive() {
        super.onNeedMeHelpCallReceive();
        if (mAbsContactFragment != null && mAbsContactFragment.isAdded()) {
            Utils.hideKeyBoard(this, mAbsContactFragment.getView());
        }
    }

    /**
     * Maps the probe result to the UI. Available hides the keyboard and shows the ringing screen
     * for probeId. Calling and busy show a connecting toast. Offline and wrong role offer a phone
     * call through showNotifyDialog. Unknown error shows an error toast, and any other status does
     * nothing here.
     */
    public void onRemoteStatusWithoutDialog(P2PManager.P2PManagerCallback.RemoteStatus status, int probeId) {
        super.onRemoteStatusWithoutDialog(status, probeId);
        LogUtil.d(TAG, "onRemoteStatusWithoutDialog status = " + status);
        switch (status) {
            case REMOTE_AVAILABLE:
                TrackerUtils.onClickOncePerDayByPhone("controlled_online");
                if (mAbsContactFragment != null && mAbsContactFragment.isAdded()) {
                    Utils.hideKeyBoard(this, mAbsContactFragment.getView());
                }
                showRingingFragment(probeId, 0);
                return;
            case REMOTE_CALLING:
            case REMOTE_BUSY:
                UINotifyUtils.showToast(R.string.status_connecting);
                return;
            case REMOTE_OFFLINE:
                TrackerUtils.onClickOncePerDayByPhone("controlled_offline");
                showNotifyDialog(R.string.status_master_offline);
                return;
            case REMOTE_WRONG_ROLE_MASTER:
                showNotifyDialog(R.string.old_version_provider);
                return;
            case REMOTE_UNKNOWN_ERROR:
                UINotifyUtils.showToast(R.string.status_error);
                return;
            default:
                return;
        }
    }

    public void onConnectToRemoteSuccess() {
        super.onConnectToRemoteSuccess();
        // Clears the typed number after a successful connection. This assumes the contact fragment
        // is the HelpOtherFragment built by createContactFragment.
        if (mAbsContactFragment != null) {
            ((HelpOtherFragment) mAbsContactFragment).clearPhoneNumberInput();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results without data are not forwarded to the fragment.
        if (data != null && mAbsContactFragment != null) {
            ((HelpOtherFragment) mAbsContactFragment).onActivityResult(requestCode, resultCode, data);
        }
    }

    protected int getServicePendingType() {
        return ForegroundService.PENDING_TYPE_PROVIDER;
    }
}
