/*
 * Sends usage tracking through a shared tracker Agent, and tags every click or event with APP_TAG.
 * Plain clicks go straight through. onClickOncePerDay and uploadInfo also check a per-key
 * timestamp in the default SharedPreferences, so that an extra marker click or the device info
 * line goes out at most once per calendar day. init must run before those two paths, because the
 * timestamp helpers read preferences through the stored Application. init also registers a
 * lifecycle listener that flushes the agent when the app goes to background or exits.
 */
package com.mitara.handinhand.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.mitara.handinhand.LoginInfo;
import com.mitara.handinhand.business.ActivityLifeCycleManager;

import java.util.Calendar;

import mitara.app.tracker.Agent;

public class TrackerUtils {
    public static final String TAG = "TrackerUtils";

    public static final String APP_TAG = "hand_in_hand";

    /**
     * Set by the first init call that gets a non-null Application and never cleared;
     * hasOperationToday and operationToday read preferences through it.
     */
    private static Application mApp;

    //launch count
    public static final String LAUNCH_APP_LOGOUT = "launch_app_logut";
    public static final String LAUNCH_APP_LOGIN = "launch_app_login";

    //launch by other
    public static final String REQUEST_BY_SMS = "request_by_sms";
    public static final String LAUNCH_BY_SMS = "launch_by_sms";
    public static final String LAUNCH_BY_SMS_LOGOUT = "launch_by_sms_logout";
    public static final String LAUNCH_BY_SMS_LOGIN = "launch_by_sms_login";
    public static final String CLICK_FLOATTING_VIEW = "click_floatting_view";
    public static final String CLICK_OK_FLOATTING_VIEW = "click_ok_floatting_view";
    public static final String CLICK_CANCEL_FLOATTING_VIEW = "click_cancel_floatting_view";

    public static final String CLICK_SIDE_KEY = "click_side_key";
    public static final String CLICK_BOTTOM_KEY_INSIDE = "click_bottom_key_inside";
    public static final String CLICK_BOTTOM_KEY_OUTSIDE = "click_bottom_key_outside";
    public static final String CLICK_LOGIN = "click_login";
    public static final String CLICK_LOGOUT = "click_logout";
    public static final String CLICK_START_LOGIN = "click_start_login";
    public static final String CLICK_EXIT_CONTROLL_PROVIDER = "click_exit_controll_provider";
    public static final String CLICK_OK_EXIT_CONTROLL_PROVIDER = "click_ok_exit_controll_provider";
    public static final String CLICK_CANCEL_EXIT_CONTROLL_PROVIDER = "click_cancel_exit_controll_provider";

    public static final String CLICK_OTHER_OFFER_HELP = "click_other_offer_help";
    public static final String CLICK_OFFER_HELP_IN_HISTORY = "click_offer_help_in_history";

    public static final String CLICK_ASK_HELP = "click_ask_help";
    public static final String CLICK_TO_ASK_HELP_LOGIN = "click_to_ask_help_login";
    public static final String CLICK_TO_ASK_HELP_LOGOUT = "click_to_ask_help_logout";

    public static final String CLICK_TO_OFFER_HELP_LOGIN = "click_to_offer_help_login";
    public static final String CLICK_TO_OFFER_HELP_LOGOUT = "click_to_offer_help_logout";

    public static final String PRIVACY_OK = "privacy_ok";
    public static final String PRIVACY_CANCEL = "privacy_cancel";

    public static final String START_CONTROL = "start_control";
    public static final String STOP_VOICE = "stop_voice";
    public static final String START_VOICE = "start_voice";

    public static final String CONTROL_TIME = "control_time";
    public static final String AUDIO_TIME = "audio_time";
    public static final String CONTROL_STOP_OUT_OF_EXPECTATION = "control_stop_out_of_expectation";

    public static final String CONFIRM_CALL = "confirm_call";
    public static final String CANCEL_CALL = "cancel_call";

    public static final String PROVIDER_ON_OTHER_REQUEST = "provider_on_other_request";
    public static final String PROVIDER_REJECT_BY_CONTROLLED = "provider_reject_by_controlled";
    public static final String PROVIDER_CANCEL = "provider_cancel";
    public static final String PROVIDER_REJECT = "provider_reject";
    public static final String PROVIDER_OFFLINE = "provider_offline";
    public static final String PROVIDER_ONLINE = "provider_online";
    public static final String PROVIDER_ACCEPT = "provider_accept";
    public static final String PROVIDER_ACCEPT_BY_CONTROLLED = "provider_accept_by_controlled";

    public static final String CONTROLLED_ON_OTHER_REQUEST = "controlled_on_other_request";
    public static final String CONTROLLED_CANCEL = "controlled_cancel";
    public static final String CONTROLLED_REJECT = "controlled_reject";
    public static final String CONTROLLED_OFFLINE = "controlled_offline";
    public static final String CONTROLLED_ONLINE = "controlled_online";
    public static final String CONTROLLED_ACCEPT = "controlled_accept";
    public static final String CONTROLLED_ACCEPT_BY_PROVIDER = "controlled_accept_by_provider";

    public static final String START_CONTROLL_BY_CONTROLLED = "start_controll_by_controlled";
    public static final String START_CONTROLL_BY_PROVIDER = "start_controll_by_provider";

    public static final String GET_VERIFICATION_CODE_SUCCESS = "get_verification_code_success";
    public static final String GET_VERIFICATION_CODE_FAIL = "get_verification_code_fail";
    public static final String LOGIN_SUCCESS = "login_success";
    public static final String SEND_SMS = "send_sms";
    public static final String PHONE_NUMBER_VALID = "phone_number_valid";
    public static final String PHONE_NUMBER_INVALID = "phone_number_invalid";

    public static final String CONTROLLED_REBOOT = "controlled_reboot";
    public static final String CONTROLLED_SUCCESS_USER = "controlled_success_user";

    public static final String CLICK_START_DOODLE = "click_start_doodle";

    /**
     * Serves both as the event name and as the preference key that holds the last upload time.
     */
    public static final String UPLOAD_INFO = "send_info";
    public static final String CLICK_OTHER_OFFER_HELP_NO_HISTORY = "click_other_offer_help_no_history";
    public static final String CLICK_OTHER_OFFER_HELP_WITH_HISTORY = "click_other_offer_help_with_history";

    /**
     * Prefix for the daily de-duplication preference key and for the marker click sent once per
     * day, e.g. "unduplicate_click_ask_help".
     */
    public static final String UNDUPLICATE = "unduplicate_";
    /**
     * Check value used when no user is logged in, so all logged-out use of a click shares one
     * daily key.
     */
    public static final String CHECK_TAG_NO_LOGIN = "no_login";
    private static Agent mTrackerAgent;

    public static final int ACTION_UPLOAD_INFO = 1;

    /**
     * Flushes the agent when the app moves to background or exits, so buffered data is pushed at
     * those points; foreground does nothing.
     */
    private static ActivityLifeCycleManager.ApplicationStateListener mApplicationStateListener
            = new ActivityLifeCycleManager.ApplicationStateListener() {
        @Override
        public void onBackground() {
            mTrackerAgent.flush();
        }

        @Override
        public void onForeground() {
        }

        @Override
        public void onExit() {
            mTrackerAgent.flush();
        }
    };

    static {
        // Fetched at class load, so mTrackerAgent is non-null in every method, but the agent's own
        // init(app) only runs inside init.
        mTrackerAgent = Agent.getInstance();
    }

    public static void init(Application app) {
        // Only the first call with a non-null app takes effect and later calls are ignored, so the
        // listener is registered once. Because release does not reset mApp, calling init after
        // release does not register it again.
        if (mApp == null && app != null) {
            mApp = app;
            mTrackerAgent.init(app);
            ActivityLifeCycleManager.getInstance().registerAppStateListener(mApplicationStateListener);
        }
    }

    /**
     * Unregisters the flush listener only; the agent and mApp stay as they are.
     */
    public static void release() {
        ActivityLifeCycleManager.getInstance().unregisterAppStateListener(mApplicationStateListener);
    }

    public static void onClick(String click){
        mTrackerAgent.onClick(APP_TAG,click);
    }

    /**
     * The logged-in phone becomes the check value, so each account gets its own daily marker,
     * while logged-out use shares CHECK_TAG_NO_LOGIN.
     */
    public static void onClickOncePerDayByPhone(String click){
        if(LoginInfo.getInstance().isLogin()){
            onClickOncePerDay(click, LoginInfo.getInstance().getPhone());
        }else{
            onClickOncePerDay(click, CHECK_TAG_NO_LOGIN);
        }
    }

    /**
     * Always records the plain click, then sends the UNDUPLICATE marker only if this
     * click-plus-check key has no timestamp from today. Example: click "click_ask_help" with check
     * "no_login" gives key "unduplicate_click_ask_help_no_login". The first call today sends
     * "unduplicate_click_ask_help" and stores the current time, and repeat calls that day send
     * only the plain click. An empty check leaves the key without a suffix.
     */
    public static void onClickOncePerDay(String click, String check){
        LogUtil.d(TAG, "onClickOncePerDay tag = "+click+", id = "+check);
        onClick(click);
        String key = UNDUPLICATE + click;
        if(!TextUtils.isEmpty(check)){
            key = key + "_" + check;
        }
        if(!hasOperationToday(key)) {
            // The marker name leaves out the check value; check only separates the stored keys.
            mTrackerAgent.onClick(APP_TAG,UNDUPLICATE + click);
            operationToday(key);
        }
    }

    public static void onEvent(String click, String event){
        // Passes a fixed 1 alongside the click name and the event string.
        mTrackerAgent.onEvent(APP_TAG,click, 1, event);
    }

    /**
     * Builds one comma-separated line: maker, brand, model, imei, SDK, release, plus the phone
     * number when logged in. It is sent only if the UPLOAD_INFO key holds no timestamp from today,
     * and sending writes that timestamp.
     */
    public static void uploadInfo(Context context) {
        String imei = TelephoneyHelper.getInstance().getImei(context);
        String info = Build.MANUFACTURER
                + "," + Build.BRAND
                + "," + Build.MODEL
                + "," + imei
                + "," + Build.VERSION.SDK
                + "," + Build.VERSION.RELEASE;
        // Both branches use the same UPLOAD_INFO key, so once a line has been sent that day,
        // logging in later does not send a second line with the phone number.
        if(LoginInfo.getInstance().isLogin()) {
            info = info + "," + LoginInfo.getInstance().getPhone();
            if(!hasOperationToday(UPLOAD_INFO)){
                mTrackerAgent.onEvent(APP_TAG,UPLOAD_INFO, 1, info);
                operationToday(UPLOAD_INFO);
            }
        }else{
            if(!hasOperationToday(UPLOAD_INFO)){
                mTrackerAgent.onEvent(APP_TAG,UPLOAD_INFO, 1, info);
                operationToday(UPLOAD_INFO);
            }
        }
    }

    /**
     * Compares the local calendar year and day-of-year of now with those of the stored time. A
     * missing key reads as 0, the epoch, whose year is earlier, so the result is false. Example:
     * stored day 45 and today day 46 of the same year gives 46 <= 45, false. The same day gives
     * true. A stored time in a later year than now also gives true.
     */
    private static boolean hasOperationToday(String tag) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApp);
        long lastTime = sp.getLong(tag, 0);
        // One Calendar is reused, so the current fields must be read before setTimeInMillis
        // overwrites it.
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);
        int currentDay = calendar.get(Calendar.DAY_OF_YEAR);
        calendar.setTimeInMillis(lastTime);
        int hisYear = calendar.get(Calendar.YEAR);
        int hisDay = calendar.get(Calendar.DAY_OF_YEAR);
        if (currentYear < hisYear) {
            return true;
        }
        if (currentYear == hisYear) {
            return (currentDay <= hisDay);
        }
        return false;
    }

    /**
     * Pushes whatever the agent has buffered right now, outside the lifecycle-triggered flushes.
     */
    public static void flush(){
        mTrackerAgent.flush();
    }

    private static void operationToday(String tag) {
        // commit writes synchronously on the calling thread, so the new time is stored before this
        // method returns.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putLong(tag, System.currentTimeMillis()).commit();
    }

}
