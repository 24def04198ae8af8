/*
 * Declares the screen operations the login presenter calls to show validation errors, server
 * errors, progress and success.
 */
package com.mitara.handinhand.business.login;

public interface ILoginView {

    void showPhoneNumberEmptyError();

    void showPhoneNumberError();

    void hideKeyboard();

    void showLoginProgressBar();

    void showLoginError();

    void showCaptchaRequestFrequentError();

    void showCaptchaOverMaxTimesError();

    void showLoginSuccess();
}
