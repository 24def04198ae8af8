/*
 * A thin facade over the Agent tracker singleton. It holds fixed event ids, helpers that encode a
 * login, connect, disconnect or secure-app outcome as a small JSON string, and guarded
 * pass-throughs for events, status, timing and lifecycle calls. Each helper builds its JSON and
 * sends it through onEvent(id, value), which logs and forwards only non-empty ids and values. init
 * hands the Application to the agent.
 */
package com.mitara.handinhand.utils;

import android.app.Application;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import mitara.app.tracker.Agent;

public class Tracker {
    private static final String TAG = "HIHTracker";

    /**
     * The helpers below send LOGIN_RESULT, CONNECT, DISCONNECT and the two SECURE_APP ids; the
     * other ids reach the agent only through the public onEvent overloads.
     */
    public static final String EVENT_ID_LAUNCH = "A220001";
    public static final String EVENT_ID_CALL = "A220005";
    public static final String EVENT_ID_FROM_SMS = "A220006";
    public static final String EVENT_ID_LOGIN_RESULT = "A220003";
    public static final String EVENT_ID_SEND_SMS = "A220004";
    public static final String EVENT_ID_VOICE = "A220010";
    public static final String EVENT_ID_DOODLE = "A220009";
    public static final String EVENT_ID_FLOAT_VIEW = "A220012";
    public static final String EVENT_ID_REBOOT = "A220011";
    public static final String EVENT_ID_CONNECT = "A220007";
    public static final String EVENT_ID_DISCONNECT = "A220008";
    public static final String EVENT_ID_DISCONNECT_BY_MASTER = "A220013";
    public static final String EVENT_ID_SECURE_APP_OPEN = "A220014";
    public static final String EVENT_ID_SECURE_APP_CLOSE = "A220015";

    /**
     * JSON keys of the event payloads built by the helpers below.
     */
    private static final String EVENT_KEY_RESULT = "result";
    private static final String EVENT_KEY_TIME = "time";
    private static final String EVENT_KEY_TYPE = "type";
    private static final String EVENT_KEY_USER_TYPE = "user_type";
    private static final String EVENT_KEY_PACKAGE_NAME = "pkg_name";

    public static void init(Application application) {
        agent().init(application);
    }

    private static Agent agent() {
        return Agent.getInstance();
    }

    /**
     * Any exception from the agent is printed and swallowed, as in flush; the other forwarding
     * methods let exceptions propagate.
     */
    public static void onLaunch() {
        try {
            LogUtil.d(TAG, "onLaunch");
            agent().onLaunch();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sends {"result":1} on success and {"result":0} on failure.
     */
    public static void loginResult(boolean result) {
        try {
            final JSONObject jsonObject = new JSONObject();
            final int res = result ? 0x1 : 0x0;
            jsonObject.put(EVENT_KEY_RESULT, res);
            onEvent(EVENT_ID_LOGIN_RESULT, jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The time is added only on success, so a failed connect is sent as {"result":0}.
     */
    public static void connectResult(boolean result, long time) {
        try {
            final JSONObject jsonObject = new JSONObject();
            final int res = result ? 0x1 : 0x0;
            jsonObject.put(EVENT_KEY_RESULT, res);
            if (result) {
                jsonObject.put(EVENT_KEY_TIME, time);
            }
            onEvent(EVENT_ID_CONNECT, jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A local disconnect sends {"type":1}; a remote one adds user_type, giving for example
     * {"type":0,"user_type":1} when this side is master.
     */
    public static void disconnect(boolean fromLocal, boolean isMaster) {
        // fromLocal : local ? 1 : 0 (0 for remote)
        // master indicates that if your are master, if(fromLocal) this value
        // is useless.
        try {
            final JSONObject jsonObject = new JSONObject();
            final int type = fromLocal ? 0x1 : 0x0;
            jsonObject.put(EVENT_KEY_TYPE, type);
            if (!fromLocal) {
                int userType = isMaster ? 1 : 0;
                jsonObject.put(EVENT_KEY_USER_TYPE, userType);
            }
            onEvent(EVENT_ID_DISCONNECT, jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * open chooses between SECURE_APP_OPEN and SECURE_APP_CLOSE, and the package name goes under
     * pkg_name. A null appName leaves the key out, because JSONObject.put with a null value
     * removes the mapping, so the payload becomes "{}".
     */
    public static void secureApp(String appName, boolean open) {
        try {
            String eventId = open ? EVENT_ID_SECURE_APP_OPEN : EVENT_ID_SECURE_APP_CLOSE;
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put(EVENT_KEY_PACKAGE_NAME, appName);
            onEvent(eventId, jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The id is logged even when empty, but only a non-empty id is forwarded.
     */
    public static void onEvent(String id) {
        LogUtil.d(TAG, "eventId: " + id);
        if (!TextUtils.isEmpty(id)) {
            agent().onEvent(id);
        }
    }

    /**
     * Both id and value must be non-empty. The helpers' JSON payloads are never empty strings, so
     * for them only an empty id blocks the call.
     */
    public static void onEvent(String id, String value) {
        LogUtil.d(TAG, "eventId: " + id + ", eventData: " + value);
        if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(value)) {
            agent().onEvent(id, value);
        }
    }

    public static void onStatus(String key, String value) {
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            agent().onStatus(key, value);
        }
    }

    public static void onBeginTiming(String id) {
        if (!TextUtils.isEmpty(id)) {
            agent().onBeginTiming(id);
        }
    }

    public static void onEndTiming(String id) {
        if (!TextUtils.isEmpty(id)) {
            agent().onEndTiming(id);
        }
    }

    /**
     * Forwarded with no guard and no exception handling, as is onPause.
     */
    public static void onResume() {
        agent().onResume();
    }

    public static void onPause() {
        agent().onPause();
    }

    public static void flush() {
        try {
            agent().flush();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
