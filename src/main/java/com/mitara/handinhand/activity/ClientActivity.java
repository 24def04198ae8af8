/*
 * Activity for the side asking for help. After a login check it shows INeedHelpFragment and reacts
 * to the remote contact's status: online moves to the ringing screen, while offline or an old
 * version offers an SMS instead. The SMS path runs a permission check, a dialog, a repeat-send
 * warning when an earlier send time is recorded, a SIM check, and a country-code check with an
 * extra confirmation for foreign numbers. It then sends a multipart text through the SIM slot
 * stored in LoginInfo. The inherited mOtherContact is the contact all these steps act on.
 */
package com.mitara.handinhand.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.mitara.handinhand.LoginInfo;
import com.mitara.handinhand.R;
import com.mitara.handinhand.business.ActivityLifeCycleManager;
import com.mitara.handinhand.business.webrtc.P2PManager;
import com.mitara.handinhand.fragment.AbsContactFragment;
import com.mitara.handinhand.fragment.ineedhelp.INeedHelpFragment;
import com.mitara.handinhand.multi.adapter.MultiSimAdapter;
import com.mitara.handinhand.utils.Constants;
import com.mitara.handinhand.utils.LogUtil;
import com.mitara.handinhand.utils.Tracker;
import com.mitara.handinhand.utils.TrackerUtils;
import com.mitara.handinhand.utils.UINotifyUtils;
import com.mitara.handinhand.utils.Utils;

import java.util.ArrayList;

public class ClientActivity extends AbsContactFragmentActivity {
    private static final String TAG = "ClientActivity";

    /**
     * Built on first use and reused on later shows.
     */
    private AlertDialog mForeignSmsDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initContactViewOrFinishToLogin();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replacing the stored intent lets getLaunchFrom and onBackPressed read launch_from from
        // the newest launch.
        setIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected AbsContactFragment createContactFragment() {
        return new INeedHelpFragment();
    }

    @Override
    protected void showDefaultFragment() {
        showContactFragment();
    }

    @Override
    protected int getLaunchFrom() {
        // A missing extra defaults to home, and every value other than the settings one maps to
        // controlled; for example, LAUNCH_FROM_HOME returns LAUNCH_FROM_CONTROLLED.
        int launchFrom = Utils.getIntentExtraSafe(getIntent(), "launch_from", Constants.LAUNCH_FROM_HOME);
        if (launchFrom == Constants.LAUNCH_FROM_SETTING) {
            return Constants.LAUNCH_FROM_SETTING;
        }
        return Constants.LAUNCH_FROM_CONTROLLED;
    }

    @Override
    public void onLoginSuccess() {
        super.onLoginSuccess();
        // The refresh is skipped while the fragment is not attached.
        if (null != mAbsContactFragment && mAbsContactFragment.isAdded()) {
            mAbsContactFragment.refreshHistoryList();
        }
    }

    @Override
    public void onBackPressed() {
        boolean isConsumed = false;
        // The fragment gets the first chance at the back press, but only while visible.
        if (null != mAbsContactFragment && mAbsContactFragment.isVisible()) {
            isConsumed = mAbsContactFragment.onBackPressed();
        }
        int launchFrom = Utils.getIntentExtraSafe(getIntent(), "launch_from", Constants.LAUNCH_FROM_HOME);
        LogUtil.d(TAG, "launch from " + launchFrom);
        // When launched from settings, back always exits the app, even if the fragment consumed
        // the press.
        if (launchFrom == Constants.LAUNCH_FROM_SETTING) {
            ActivityLifeCycleManager.getInstance().exitApp();
        } else {
            if (!isConsumed) {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onRemoteStatusWithoutDialog(P2PManager.P2PManagerCallback.RemoteStatus status, int probeId) {
        super.onRemoteStatusWithoutDialog(status, probeId);
        LogUtil.d(TAG, "onRemoteStatusWithoutDialog status = " + status);
        // Any status without a case here gets only the log line and the base handling.
        switch (status) {
            case REMOTE_AVAILABLE:
                TrackerUtils.onClickOncePerDayByPhone("provider_online");
                showRingingFragment(probeId, 0);
                break;
            case REMOTE_OFFLINE:
                TrackerUtils.onClickOncePerDayByPhone("provider_offline");
                showSendSmsDialog(R.string.send_help_msg_first_time);
                break;
            case REMOTE_WRONG_ROLE_CONTROLLED:
                showSendSmsDialog(R.string.old_version_controlled);
                break;
            case REMOTE_CALLING:
            case REMOTE_BUSY:
                UINotifyUtils.showToast(R.string.status_connecting);
                break;
            case REMOTE_UNKNOWN_ERROR:
                UINotifyUtils.showToast(R.string.status_error);
                break;
        }
    }

    public void showSendSmsDialog(final int messageId) {
        // The later steps cast and query this fragment for send times, so without it nothing is
        // shown.
        if (mAbsContactFragment == null) {
            return;
        }
        final MustHaveResultListener listener = new MustHaveResultListener(){
            public void onRequestPermissionsResult(boolean granted) {
                // A denied permission ends the flow here silently.
                if (granted) {
                    showSendSmsDialogIfPermission(messageId);
                }
            }
        };
        checkRequestMustHavePermission(Manifest.permission.SEND_SMS, R.string.permission_send_sms_for_request, listener);
    }

    private void showSendSmsDialogIfPermission(int messageId) {
        // The contact name, padded with a space on each side, fills the message's format
        // placeholder.
        final String displayName = String.format(getString(messageId), " " + mOtherContact.getDisplayName() + " ");
        showRemoteOfflineDialog(-1, displayName, R.string.btn_send_sms, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                final long currTime = SystemClock.elapsedRealtime();
                final long lastSendTime = ((INeedHelpFragment) mAbsContactFragment).getSmsSendTime(mOtherContact.getPhone());
                // Zero means no earlier send is recorded for this number, so the text goes out at
                // once; otherwise the user first sees the minute gap from Utils.getMinuteDiff and
                // must confirm again.
                if (lastSendTime == 0) {
                    checkAndSendMesssage();
                } else {
                    int diffMin = Utils.getMinuteDiff(lastSendTime, currTime);
                    showAgainSmsDialog(diffMin);
                }
            }
        }, android.R.string.cancel, null);
    }

    private void showAgainSmsDialog(int min) {
        final String message = getString(R.string.send_help_sms_message, min);
        showRemoteOfflineDialog(R.string.send_help_sms_title, message, android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                checkAndSendMesssage();
            }
        }, android.R.string.cancel, null);
    }

    /**
     * The SIM check comes first, so a phone without a SIM records TYPE_SMS_NO_SIM and stops before
     * any foreign-number dialog.
     */
    private void checkAndSendMesssage() {
        final boolean simAvaliable = checkSimAvaliable();
        if (!simAvaliable) {
            return;
        }
        final boolean isSameCountry = isSameCountry();
        if (isSameCountry) {
            sendMessage();
        } else {
            // The foreign-number dialog is posted on mHandler with a 100 ms delay rather than
            // shown immediately.
            mHandler.postDelayed(new Runnable() {
                @Override public void run() {
                    showForeignSmsDialog();
                }
            }, 100);
        }
    }

    private void showForeignSmsDialog() {
        if (mForeignSmsDialog == null) {
            mForeignSmsDialog = new AlertDialog.Builder(this).create();
            mForeignSmsDialog.setTitle(getString(R.string.notice));
            mForeignSmsDialog.setMessage(getString(R.string.foreign_sms));
            mForeignSmsDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.btn_coutinue_send_sms),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            sendMessage();
                        }
                    });
            mForeignSmsDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel),
                    (DialogInterface.OnClickListener) null);
        }
        mForeignSmsDialog.show();
    }

    private void dismissForeignSmsDialog() {
        if (mForeignSmsDialog != null && mForeignSmsDialog.isShowing()) {
            mForeignSmsDialog.dismiss();
        }
    }

    private boolean isSameCountry() {
        try {
            final String number = mOtherContact.getPhone();
            if (number == null) {
                return false;
            }
            // the country code is the part before the first "-"
            int split = number.indexOf("-");
            // With no "-" in the number, indexOf returns -1 and substring throws, which the catch
            // turns into false. A null own country code also lands there. For example, "44-12345"
            // gives "44".
            String thatCountryCode = number.substring(0, split);
            String myCountryCode = LoginInfo.getInstance().getCountryCode();

            LogUtil.d(TAG, "isCountryCodeEqual myCountryCode = " + myCountryCode + ", otherCountryCode = " + thatCountryCode);
            return myCountryCode.equals(thatCountryCode);
        } catch (Exception e) {
            LogUtil.e(TAG, "isCountryCodeEqual exception e = " + e);
            e.printStackTrace();
        }
        return false;
    }

    private boolean checkSimAvaliable() {
        // The slot comes from LoginInfo's SIM id. Only an absent SIM blocks sending; any other
        // state, such as locked, passes.
        int status = MultiSimAdapter.getSimState(getSlotId());
        if (status == TelephonyManager.SIM_STATE_ABSENT) {
            // The no-SIM status and toast happen only when the fragment exists, but sending is
            // refused either way.
            if (mAbsContactFragment != null) {
                ((INeedHelpFragment) mAbsContactFragment).recordSmsStatus(mOtherContact.getPhone(), INeedHelpFragment.SmsNumberStatus.TYPE_SMS_NO_SIM);
                UINotifyUtils.showToast(R.string.sms_send_no_sim_toast, Toast.LENGTH_LONG);
            }
            return false;
        }
        return true;
    }

    private int getSlotId() {
        int ret = 0;
        try {
            // A null or non-numeric SIM id makes parseInt throw NumberFormatException, leaving
            // slot 0.
            ret = Integer.parseInt(LoginInfo.getInstance().getSimId());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return ret;
    }

    private void sendMessage() {
        // Permission is checked again at send time, and the send runs only inside the granted
        // callback.
        final MustHaveResultListener listener = new MustHaveResultListener(){
            public void onRequestPermissionsResult(boolean granted) {
                if (!granted) {
                    return;
                }
                Tracker.onEvent("A220004");
                String msg = getString(R.string.requet_help_mms, LoginInfo.getInstance().getPhone());
                String phoneNumber = mOtherContact.getPhone();
                LogUtil.d(TAG, "sendMesssage: " + msg + " to:" + phoneNumber + " slot:" + getSlotId());
                // The sent broadcast is limited to this app's package, and its tel: uri carries
                // the recipient number.
                Intent sent = new Intent("com.mitara.handinhand.MESSAGE_SENT",
                        Uri.fromParts("tel", phoneNumber, null)).setPackage(getPackageName());
                PendingIntent pi = PendingIntent.getBroadcast(ClientActivity.this, 0, sent, 0);
                SmsManager sms = SmsManager.getDefault();
                // divideMessage splits text too long for one SMS into parts, and the pending list
                // below is built to the same length.
                ArrayList<String> textLst = sms.divideMessage(msg);
                int count = textLst.size();
                ArrayList<PendingIntent> pendLst = new ArrayList<PendingIntent>(count);
                // only the first part reports the sent result
                for (int i = 0; i < count; ++i) {
                    if (i == 0) {
                        pendLst.add(pi);
                    } else {
                        pendLst.add(null);
                    }
                }
                // Sent on the chosen slot with no delivery reports requested.
                MultiSimAdapter.sendMultipartTextMessage(phoneNumber, null, textLst, pendLst, null, getSlotId());
                // The timestamp and SMS status are recorded as soon as the send is handed off, not
                // when the sent broadcast arrives.
                Utils.recordSendMessageTimeStamp(ClientActivity.this, phoneNumber);
                if (mAbsContactFragment != null) {
                    ((INeedHelpFragment) mAbsContactFragment).recordSmsStatus(phoneNumber, INeedHelpFragment.SmsNumberStatus.TYPE_SMS_SEND);
                }
            }
        };
        checkRequestMustHavePermission(Manifest.permission.SEND_SMS, R.string.permission_send_sms_for_request, listener);
    }

    @Override
    protected int getServicePendingType() {
        // ForegroundService maps PENDING_TYPE_CONTROLLED to opening ClientActivity.
        return ForegroundService.PENDING_TYPE_CONTROLLED;
    }
}
