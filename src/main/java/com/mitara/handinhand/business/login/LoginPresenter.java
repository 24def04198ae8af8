/*
 * Adapts LoginModule results into ILoginView updates and forwards registration, captcha and
 * listener calls to the one module it creates. A timeout and a generic error both show the same
 * login error, while the two captcha errors and the two phone-number errors each map to their own
 * view method. On success the login is recorded in LoginInfo before the view is told.
 */
package com.mitara.handinhand.business.login;

import android.content.Context;

import com.mitara.handinhand.BasePresenter;
import com.mitara.handinhand.LoginInfo;

public class LoginPresenter extends BasePresenter {
    private static final String TAG = LoginPresenter.class.getSimpleName();

    private LoginModule mLoginModule;
    private ILoginView mLoginView;

    /**
     * The view must be non-null, because every listener callback calls it without a check.
     */
    public LoginPresenter(Context context, ILoginView loginView) {
        super(context);
        mLoginView = loginView;
        mLoginModule = new LoginModule(new LoginModule.LoginListener() {
            @Override
            public void onLoginErrorTimeOut() {
                mLoginView.showLoginError();
            }

            @Override
            public void onLoginErrorCaptchaOverMaxTimes() {
                mLoginView.showCaptchaOverMaxTimesError();
            }

            @Override
            public void onLoginErrorCaptchaRequestFrequent() {
                mLoginView.showCaptchaRequestFrequentError();
            }

            @Override
            public void onLoginError() {
                mLoginView.showLoginError();
            }

            @Override
            public void onLoginErrorPhoneNumberIncorrect() {
                mLoginView.showPhoneNumberError();
            }

            @Override
            public void onLoginErrorPhoneNumberEmpty() {
                mLoginView.showPhoneNumberEmptyError();
            }

            @Override
            public void onLoginStart() {
                // This runs only after the number passed validation; the keyboard is hidden before
                // the progress bar appears.
                mLoginView.hideKeyboard();
                mLoginView.showLoginProgressBar();
            }

            @Override
            public void onLoginSuccess(String countryCode, String loginName, String token, String simId) {
                // The application context is passed rather than the presenter's, and recording
                // happens before showLoginSuccess, so the login is already stored when the view is
                // told.
                LoginInfo.getInstance().recordLogin(getContext().getApplicationContext(), countryCode,
                        loginName, token, simId);
                mLoginView.showLoginSuccess();
            }
        });
    }

    public void registerToServer(String simId, String countryCode, String phoneNumber) {
        mLoginModule.registerToServer(simId, countryCode, phoneNumber);
    }

    public void verifyCaptcha(String countryCode, String phoneNumber, String captcha) {
        mLoginModule.verifyCaptcha(countryCode, phoneNumber, captcha);
    }

    @Override
    public void registerListener() {
        mLoginModule.registerListener();
    }

    @Override
    public void unregisterListener() {
        mLoginModule.unregisterListener();
    }
}
