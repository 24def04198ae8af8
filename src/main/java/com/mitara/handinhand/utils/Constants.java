/*
 * Holds app-wide constants: a log tag, broadcast actions, a timeout, connection states, launch
 * sources, preference and intent extra keys, message type codes, country code helpers and device
 * color codes. All are compile-time constants, so their values are inlined into the classes that
 * use them, which must be rebuilt when one changes.
 */
package com.mitara.handinhand.utils;

/**
 * 常量类
 */
public class Constants {
    public static final String TAG = "HandInHand";

    /**
     * Every action string starts with the package name, which keeps it apart from actions of other
     * apps.
     */
    public static final String ACTION_DISCONNECT = "com.mitara.handinhand.DISCONNECT";
    public static final String ACTION_EXIT_DIALOG_SHOW = "com.mitara.handinhand.ACTION_EXIT_DIALOG_SHOW";
    public static final String ACTION_SECRET_APP_SHOW = "com.mitara.handinhand.ACTION_SECRET_APP_SHOW";
    public static final String ACTION_SECRET_APP_DISMISS = "com.mitara.handinhand.ACTION_SECRET_APP_DISMISS";
    public static final String ACTION_SECRET_APP_CANCEL = "com.mitara.handinhand.ACTION_SECRET_APP_CANCEL";
    public static final String ACTION_ON_CONTROL_STOP = "com.mitara.handinhand.ON_CONTROL_STOP";
    /**
     * 5 * 60 * 1000 is evaluated as int, giving 300000, and only then widened to long; writing a
     * factor with an L suffix keeps a larger product from overflowing int.
     */
    public static final long AUTO_ACCEPT_TIME_OUT = 5 * 60 * 1000;

    /**
     * The states are not contiguous: 0, 1 and 2, then 101.
     */
    public static final int CONNECT_STATE_OFFLINE = 0;
    public static final int CONNECT_STATE_BEING_CONTROLLED_CONTACT = 1;
    public static final int CONNECT_STATE_BEING_CONTROLLED_UNKNOWN = 2;
    public static final int CONNECT_STATE_PROVIDING = 101;

    // Launch from
    public static final int LAUNCH_FROM_CONTROLLED = 0;
    public static final int LAUNCH_FROM_PROVIDER = 1;
    public static final int LAUNCH_FROM_HOME = 2;
    public static final int LAUNCH_FROM_LOGIN = 3;
    /**
     * Launch source codes run 0 to 3 and then 5; no constant here takes 4.
     */
    public static final int LAUNCH_FROM_SETTING = 5;

    public static final boolean IS_H264_DEFAULT = true;

    // SP values
    public static final String SP_EXTRA_IS_NEW_VERSION = "is_new_version";
    public static final String SP_EXTRA_COUNTRY_CODE = "login_country_code";
    public static final String SP_EXTRA_PHONE = "login_phone";
    public static final String SP_EXTRA_CAPTCHA = "login_captcha";
    public static final String SP_EXTRA_SIM_ID = "login_sim_id";
    public static final String SP_EXTRA_LAST_SMS_TIME = "last_sms_time";
    public static final String SP_EXTRA_LAST_SMS_PROVIDER = "last_sms_provider";

    // Intent values
    public static final String EXTRA_PRE_EXIT = "pre_exit";
    /**
     * Key strings do not always echo the constant name, e.g. EXTRA_SETTINGS is "on_hand_in_hand"
     * and EXTRA_SECRET_APP_IS_OPEN is "is_open", so search for the constant rather than the text.
     */
    public static final String EXTRA_CONTACT_ID = "contact_id";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_SETTINGS = "on_hand_in_hand";
    public static final String EXTRA_CONNECT_LAYOUT = "connect_layout";
    public static final String EXTRA_MESSAGE_TYPE = "message_type";
    public static final String EXTRA_MIRROR_WIDTH = "mirror_width";
    public static final String EXTRA_MIRROR_HEIGHT = "mirror_height";
    public static final String EXTRA_SCREEN_OFF = "screen_off";
    public static final String EXTRA_VOICE = "voice";
    public static final String EXTRA_IS_DOODLE = "is_doodle";
    public static final String EXTRA_IS_SHOW_PRIVACY_POLICY = "is_show_privacy_policy";
    public static final String EXTRA_IS_SHOW_NETWORK_PERMISSION = "is_show_network_permission";
    public static final String EXTRA_WIFI_BSSID = "wifi_bssid";
    public static final String EXTRA_LAUNCH_FROM = "launch_from";
    public static final String EXTRA_DEVICE_TYPE = "device_type";
    public static final String EXTRA_DEVICE_COLOR = "device_color";
    public static final String EXTRA_SECRET_APP_IS_OPEN = "is_open";
    public static final String EXTRA_SECRET_APP_IS_CONTROLLED = "is_controlled";
    public static final String EXTRA_SECRET_APP_NAME = "app_name";


    /**
     * Message codes run 0 to 9 and 11 to 20; no constant here takes 10, and no two share a value.
     */
    public static final int MESSAGE_TYPE_CONNECT = 0;
    public static final int MESSAGE_TYPE_FORCE_STOP = 1;
    public static final int MESSAGE_TYPE_TOGGLE_VOICE = 2;
    public static final int MESSAGE_TYPE_REBOOT = 3;
    public static final int MESSAGE_TYPE_SCREEN_OFF = 4;
    public static final int MESSAGE_TYPE_SCREEN_ON = 5;
    public static final int MESSAGE_TYPE_WAKE_UP = 6;
    public static final int MESSAGE_TYPE_TOGGLE_DOODLE = 7;
    public static final int MESSAGE_TYPE_PAUSE = 8;
    public static final int MESSAGE_TYPE_RESUME = 9;
    public static final int MESSAGE_TYPE_REJECT_APP = 11;
    public static final int MESSAGE_TYPE_REQUEST_REMOTE_DESKTOP = 12;
    public static final int MESSAGE_TYPE_MOTION_EVENT = 13;
    public static final int MESSAGE_TYPE_KEY_EVENT = 14;
    public static final int MESSAGE_TYPE_REMOTE_DESKTOP_RESPONSE = 15;
    /**
     * Codes 16 to 18 mirror the three ACTION_SECRET_APP_* broadcast actions above: show, dismiss
     * and cancel.
     */
    public static final int MESSAGE_TYPE_SECRET_APP_SHOW = 16;
    public static final int MESSAGE_TYPE_SECRET_APP_DISMISS = 17;
    public static final int MESSAGE_TYPE_SECRET_APP_CANCEL = 18;
    public static final int MESSAGE_TYPE_REMOTE_TOGGLE_VOICE = 19;
    public static final int MESSAGE_TYPE_PRE_EXIT = 20;

    // CountryInfo Consts
    public static final String COUNTRY_INFO_SPLIT_TAG = ";";
    /**
     * The value keeps its leading plus sign.
     */
    public static final String CHINA_CODE = "+86";

    // Debug Broadcast
    public static final String ACTION_DEBUG_RECEIVE_SMS = "com.mitara.handinhand.DEBUG_RECEIVE_SMS";

    // Device Color
    public interface DeviceColor {
        /**
         * Fields of an interface are implicitly public, static and final; codes run 1 to 10, so 0
         * matches no color here.
         */
        public static final int WHITE = 1;
        public static final int BLACK = 2;
        public static final int BEIGE = 3;
        public static final int GOLDEN = 4;
        public static final int STEEL = 5;
        public static final int WINE_RED = 6;
        public static final int COPPER_RED = 7;
        public static final int LIGHT_GOLDEN = 8;
        public static final int BLUE = 9;
        public static final int PINE_GREEN = 10;
    }
}
