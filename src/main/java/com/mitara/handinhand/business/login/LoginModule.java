/*
 * Validates a phone number, asks the remote assistance manager to register
 * "countryCode-phoneNumber", and turns the server's answer, or its absence, into LoginListener
 * calls. registerToServer arms a one-minute TIME_OUT message on a main-looper Handler.
 * RegisterListener's success and error callbacks cancel that message; if neither arrives first,
 * handleMessage reports a timeout. registerListener and unregisterListener pair the broker
 * callback subscription with pausing and re-arming that timer through mTimeOutPending. The SIM id,
 * country code and number kept by registerToServer are what onRegisterSuccess later reports.
 */
package com.mitara.handinhand.business.login;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.mitara.handinhand.business.RemoteAssistanceManager;
import com.mitara.handinhand.business.RemoteCallbacksWrapper;
import com.mitara.handinhand.utils.LogUtil;
import com.mitara.handinhand.utils.Tracker;
import com.mitara.handinhand.utils.TrackerUtils;
import com.mitara.handinhand.utils.Utils;

public class LoginModule {
    private static final String TAG = LoginModule.class.getSimpleName();
    /**
     * Message.what value marking the login timeout; it is the only message this Handler acts on.
     */
    private static final int TIME_OUT = 1;

    private LoginListener mLoginListener;
    private RegisterListener mRegisterListener;
    private String mLoginPhoneNumber;
    private String mCountryCode;
    private String mSimId;
    /**
     * True when a timeout was still queued at unregister time; registerListener clears it when it
     * re-arms the timer.
     */
    private boolean mTimeOutPending;

    /**
     * Bound to the main Looper, so the timeout callback reaches the listener on the main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case TIME_OUT:
                    if (mLoginListener != null) {
                        mLoginListener.onLoginErrorTimeOut();
                    }
                    break;
            }
        }
    };

    public LoginModule(LoginListener loginListener) {
        mLoginListener = loginListener;
        mRegisterListener = new RegisterListener();
    }

    /**
     * A timeout still pending when the listener was unregistered starts again for a full minute.
     */
    public void registerListener() {
        RemoteAssistanceManager.getInstance().registerCallback(mRegisterListener);
        if (mTimeOutPending) {
            mTimeOutPending = false;
            mHandler.sendEmptyMessageDelayed(TIME_OUT, 1 * 60 * 1000);
        }
    }

    public void unregisterListener() {
        RemoteAssistanceManager.getInstance().unregisterCallback(mRegisterListener);
        // This must be read before removeMessages, which would otherwise make hasMessages false
        // and lose the pending state. Example: unregistering 40 s after the request and
        // registering again re-arms 60 s, so the timeout fires about 100 s after the request.
        mTimeOutPending = mHandler.hasMessages(TIME_OUT);
        mHandler.removeMessages(TIME_OUT);
    }

    public void registerToServer(String simId, String countryCode, String phoneNumber) {
        // The fields are stored before validation, so even a rejected number replaces the values
        // onRegisterSuccess would report.
        mSimId = simId;
        mCountryCode = countryCode;
        mLoginPhoneNumber = phoneNumber;
        TrackerUtils.onClickOncePerDayByPhone("click_start_login");
        // Checked before the country-specific check, so an empty number gets the empty error
        // rather than the incorrect one; both rejections return before onLoginStart and before any
        // timeout is armed.
        if (TextUtils.isEmpty(phoneNumber)) {
            TrackerUtils.onClickOncePerDayByPhone("phone_number_invalid");
            LogUtil.d(TAG, "Phone number is empty!");
            if (mLoginListener != null) {
                mLoginListener.onLoginErrorPhoneNumberEmpty();
            }
            return;
        }

        if (!Utils.checkPhoneNumberByCountryCode(countryCode, phoneNumber)) {
            TrackerUtils.onClickOncePerDayByPhone("phone_number_invalid");
            LogUtil.d(TAG, "Phone number is invalid! number = " + phoneNumber
                    + ", countryCode = " + countryCode);
            if (mLoginListener != null) {
                mLoginListener.onLoginErrorPhoneNumberIncorrect();
            }
            return;
        }

        TrackerUtils.onClickOncePerDayByPhone("phone_number_valid");
        if (mLoginListener != null) {
            mLoginListener.onLoginStart();
        }

        // The server identifier joins both parts with a hyphen, e.g. country code "1" and number
        // "5550100" give "1-5550100".
        RemoteAssistanceManager.getInstance().register(countryCode + "-" + phoneNumber);
        // Report a timeout if the server does not answer within one minute
        mHandler.sendEmptyMessageDelayed(TIME_OUT, 1 * 60 * 1000);
    }

    public void verifyCaptcha(String countryCode, String phoneNumber, String captcha) {
        // The login result is tracked as true before the verification request is sent, and no
        // timeout is armed for this request. Success is reported with the fields stored by
        // registerToServer, not these arguments.
        Tracker.loginResult(true);
        RemoteAssistanceManager.getInstance().verifyCaptcha(countryCode + "-" + phoneNumber, captcha);
    }

    public interface LoginListener {
        void onLoginErrorTimeOut();
        void onLoginErrorCaptchaOverMaxTimes();
        void onLoginErrorCaptchaRequestFrequent();
        void onLoginError();
        void onLoginErrorPhoneNumberIncorrect();
        void onLoginErrorPhoneNumberEmpty();
        void onLoginStart();
        void onLoginSuccess(String countryCode, String loginName, String token, String simId);
    }

    private class RegisterListener extends RemoteCallbacksWrapper {
        @Override
        public void onBrokerError(int errorCode) {
            // removeMessages drops every queued TIME_OUT, so no timeout follows an error even if
            // registerToServer was called more than once.
            mHandler.removeMessages(TIME_OUT);
            switch (errorCode) {
                // Codes 10 and 21 get the same generic error as the default case but also record a
                // verification-code failure event; the default records nothing.
                case 10:
                case 21:
                    TrackerUtils.onClickOncePerDayByPhone("get_verification_code_fail");
                    if (mLoginListener != null) {
                        mLoginListener.onLoginError();
                    }
                    break;
                case 12:
                    TrackerUtils.onClickOncePerDayByPhone("get_verification_code_fail");
                    if (mLoginListener != null) {
                        mLoginListener.onLoginErrorCaptchaOverMaxTimes();
                    }
                    break;
                case 11:
                    TrackerUtils.onClickOncePerDayByPhone("get_verification_code_fail");
                    if (mLoginListener != null) {
                        mLoginListener.onLoginErrorCaptchaRequestFrequent();
                    }
                    break;
                default:
                    if (mLoginListener != null) {
                        mLoginListener.onLoginError();
                    }
                    break;
            }
        }

        @Override
        public void onRegisterSuccess(String token) {
            mHandler.removeMessages(TIME_OUT);
            TrackerUtils.onClickOncePerDayByPhone("login_success");
            LogUtil.d(TAG, "onRegisterSuccess");
            if (mLoginListener != null) {
                // loginName is rebuilt in the same "countryCode-phoneNumber" form that was sent to
                // the server.
                mLoginListener.onLoginSuccess(mCountryCode,
                        mCountryCode + "-" + mLoginPhoneNumber, token, mSimId);
            }
        }
    }
}
