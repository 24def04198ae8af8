package com.mitara.handinhand;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.mitara.handinhand.utils.ContactCache;
import com.mitara.handinhand.utils.LogUtil;
import com.mitara.handinhand.utils.TrackerUtils;
import com.mitara.handinhand.utils.UINotifyUtils;
import com.mitara.handinhand.utils.UserUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Process-wide login state. It is held in memory and mirrored to the default shared preferences.
 */
public class LoginInfo {

    private static final String TAG = "LoginInfo";

    private static final int MESSAGE_NOTIFY_LOGIN = 0;
    private static final int MESSAGE_NOTIFY_LOGOUT = 1;
    private static final String KEY_LAST_LOGIN_USER = "last_login_phone";

    private String mCountryCode, mPhone, mCaptcha, mSimId;
    private boolean mIsLogin;
    /**
     * LinkedHashSet keeps registration order and ignores a listener that is already registered.
     */
    private Set<LoginListener> mLoginListeners;

    /**
     * Bound to the main looper, so onLogin and onLogout always run on the main thread, whichever
     * thread records the login or logout.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MESSAGE_NOTIFY_LOGIN:
                    notifyLogin();
                    break;
                case MESSAGE_NOTIFY_LOGOUT:
                    notifyLogout();
                    break;
                default:
                    break;
            }
        }
    };

    public interface LoginListener {
        void onLogin();

        void onLogout();
    }

    private LoginInfo() {
        mLoginListeners = new LinkedHashSet<>();
    }

    private static class Holder {
        private static LoginInfo instance = new LoginInfo();
    }

    public static LoginInfo getInstance() {
        return Holder.instance;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public String getPhone() {
        return mPhone;
    }

    public String getCaptcha() {
        return mCaptcha;
    }

    public String getSimId() {
        return mSimId;
    }

    public boolean isLogin() {
        return mIsLogin;
    }

    @Override
    public String toString() {
        if (isLogin()) {
            return "卡槽:" + getSimId() + " " + getPhone() + " Captcha:" + getCaptcha();
        } else {
            return "没有登陆";
        }
    }

    /**
     * Synchronized on this instance, like the notify loops, so other threads cannot change the set
     * while it is being iterated.
     */
    public synchronized void registerLoginListener(LoginListener listener) {
        mLoginListeners.add(listener);
    }

    public synchronized void unregisterLoginListener(LoginListener listener) {
        mLoginListeners.remove(listener);
    }

    /**
     * Always returns true. The fields are set before the notification is posted, so listeners read
     * the new values.
     */
    public boolean recordLogin(Context context, String countryCode, String phone, String captcha, String simId) {
        mIsLogin = true;
        mCountryCode = countryCode;
        mPhone = phone;
        mCaptcha = captcha;
        mSimId = simId;
        // Compares against the last recorded phone and may clear history and the contact cache
        // before listeners hear of the login.
        checkLoginPhone(context, mPhone);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("login_sim_id", mSimId)
                .putString("login_country_code", mCountryCode)
                .putString("login_phone", mPhone)
                .putString("login_captcha", mCaptcha)
                .putBoolean("is_new_version", true).apply();
        mHandler.sendEmptyMessage(MESSAGE_NOTIFY_LOGIN);

        TrackerUtils.uploadInfo(context);

        return true;
    }

    public boolean canAutoLogin(Context context) {
        return canAutoLogin(context, false);
    }

    /**
     * Without forceLogin, an existing in-memory login wins. With forceLogin, state is reloaded
     * from preferences. Login needs a non-empty country code, phone and captcha, while the sim id
     * may be empty. Every success posts a login notification.
     */
    public boolean canAutoLogin(Context context, boolean forceLogin) {
        if (!forceLogin && isLogin()) return true;
        if (forceLogin) {
            mIsLogin = false;
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        mSimId = sp.getString("login_sim_id", "");
        mCountryCode = sp.getString("login_country_code", "");
        mPhone = sp.getString("login_phone", "");
        mCaptcha = sp.getString("login_captcha", "");
        boolean isNewVersion = sp.getBoolean("is_new_version", false);
        if (!TextUtils.isEmpty(mCountryCode) && !TextUtils.isEmpty(mPhone) && !TextUtils.isEmpty(mCaptcha)) {
            mIsLogin = true;
            mHandler.sendEmptyMessage(MESSAGE_NOTIFY_LOGIN);
            return true;
        }
        // Runs only on a forced check with no stored credentials. Data in the old preference file
        // shows one tip and is cleared. Otherwise the generic tip shows once, since is_new_version
        // is set afterwards.
        if (forceLogin) {
            SharedPreferences oldSp = context.getSharedPreferences("cchelper_sp", Context.MODE_PRIVATE);
            String phone = oldSp.getString("phone_number", null);
            if (!TextUtils.isEmpty(phone)) {
                oldSp.edit().clear().apply();
                UINotifyUtils.showToast(R.string.update_success_for_logined);
            } else if (!isNewVersion) {
                UINotifyUtils.showToast(R.string.update_success_tip);
            }
            sp.edit().putBoolean("is_new_version", true).apply();
        }
        return false;
    }

    /**
     * Clears memory and the stored credentials, and notifies listeners only if a login was active.
     * last_login_phone is kept, so the next login can detect a changed user.
     */
    public void logout(Context context) {
        boolean wasLogin = mIsLogin;
        mIsLogin = false;
        mCountryCode = null;
        mPhone = null;
        mCaptcha = null;
        mSimId = null;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
         sp.edit().remove("login_sim_id").apply();
        sp.edit().remove("login_country_code").apply();
        sp.edit().remove("login_phone").apply();
        sp.edit().remove("login_captcha").apply();
        if (wasLogin) {
            mHandler.sendEmptyMessage(MESSAGE_NOTIFY_LOGOUT);
        }
    }

    private synchronized void notifyLogin() {
        for (LoginListener listener : new ArrayList<>(mLoginListeners)) {
            listener.onLogin();
        }
    }

    private synchronized void notifyLogout() {
        for (LoginListener listener : new ArrayList<>(mLoginListeners)) {
            listener.onLogout();
        }
    }

    // If the phone number has been changed, clear the history data.
    private void checkLoginPhone(Context context, String newPhone) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String lastLoginUser = sp.getString(KEY_LAST_LOGIN_USER, null);
        LogUtil.d(TAG, "checkLoginPhone phone = " + newPhone + ", lastLoginPhone = " + lastLoginUser);
        // An empty or absent previous phone counts as no change, so the first login clears
        // nothing.
        if (!TextUtils.isEmpty(lastLoginUser) && !TextUtils.equals(lastLoginUser, newPhone)) {
            // Clear history if the login user is changed.
            UserUtils.clearHistory();
            ContactCache.getInstance().reset();
        }
        sp.edit().putString(KEY_LAST_LOGIN_USER, newPhone).apply();
    }
}
