package com.mitara.handinhand.business;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.mitara.handinhand.business.webrtc.P2PManager;
import com.mitara.handinhand.utils.Constants;
import com.mitara.handinhand.utils.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screens' single entry to remote assistance. init() builds the RemoteAssistanceCallback, which
 * hands events to the registered RemoteCallbacks on the main thread, and the P2PManager, whose
 * callback this is. Most calls go straight on to the P2PManager.
 *
 * The screen request, touches, keys and the pre-exit state travel as JSON strings
 * {"message_type": N, ...}: the master sends 12 (with the mirror size), 13 (a touch) and 14 (a
 * key); the controlled side answers 12 with 15 and sends 20 (pre_exit). Other strings go to
 * onReceivedString.
 */
public class RemoteAssistanceManager implements P2PManager.P2PManagerCallback {
    private static final String TAG = "RemoteAssistanceManager";
    /**
     * Device id of the touches that come from the master (FloattingView tells them by it).
     */
    private static final int REMOTE_DEVICE_ID = 666;
    private static final String EXTRA_KEY_CODE = "key_code";
    private static final String EXTRA_ACTION = "action";
    private static final String EXTRA_DOWN_TIME = "down_time";
    private static final String EXTRA_EVENT_TIME = "event_time";
    private static final String EXTRA_POINTERS = "pointers";
    private static final String EXTRA_POINTER_ID = "id";
    private static final String EXTRA_X = "x";
    private static final String EXTRA_Y = "y";
    private static final String EXTRA_PRESSURE = "pressure";
    private static final String EXTRA_SIZE = "size";

    private Context mContext;
    private RemoteAssistanceCallback mRemoteAssistanceCallback;
    private P2PManager mP2PManager;
    /**
     * The status a screen last asked for.
     */
    private P2PManager.P2PManagerCallback.UserStatus mRequestedStatus =
            P2PManager.P2PManagerCallback.UserStatus.ONLINE;

    private RemoteAssistanceManager() {
    }

    private static class Holder {
        private static final RemoteAssistanceManager sInstance = new RemoteAssistanceManager();
    }

    public static RemoteAssistanceManager getInstance() {
        return Holder.sInstance;
    }

    /**
     * Must run on the main thread, whose Looper the callback's Handler takes.
     */
    public void init(Context context) {
        mContext = context.getApplicationContext();
        mRemoteAssistanceCallback = new RemoteAssistanceCallback();
        mP2PManager = new P2PManager(mContext);
        mP2PManager.setCallback(this);
    }

    public void registerCallback(RemoteCallbacks callback) {
        mRemoteAssistanceCallback.registerCallback(callback);
    }

    public void unregisterCallback(RemoteCallbacks callback) {
        mRemoteAssistanceCallback.unregisterCallback(callback);
    }

    public void login() {
        mP2PManager.login();
    }

    public void logout() {
        mP2PManager.logout();
    }

    public void register(String phoneNumber) {
        mP2PManager.register(phoneNumber);
    }

    public void verifyCaptcha(String phoneNumber, String captcha) {
        mP2PManager.verifyCaptcha(phoneNumber, captcha);
    }

    public boolean isLogin() {
        return mP2PManager.isLogin();
    }

    public boolean isMaster() {
        return mP2PManager.isMaster();
    }

    public boolean isCaller() {
        return mP2PManager.isCaller();
    }

    public boolean isCalling() {
        return mP2PManager.isCalling();
    }

    public boolean isRinging() {
        return mP2PManager.isRinging();
    }

    public boolean isRemoteConnecting() {
        return mP2PManager.isRemoteConnecting();
    }

    public boolean isRemoteConnected() {
        return mP2PManager.isRemoteConnected();
    }

    /**
     * No call going out or ringing, and no session connecting or connected.
     */
    public boolean isIdle() {
        return !isCalling() && !isRinging() && !isRemoteConnecting() && !isRemoteConnected();
    }

    public boolean canRequest() {
        return mP2PManager.canRequest();
    }

    /**
     * Returns the probe id, which the answer events carry.
     */
    public int sendRequest(String account, boolean master) {
        return mP2PManager.sendRequest(account, master);
    }

    public void acceptRequest() {
        mP2PManager.acceptRequest();
    }

    /**
     * Drops a request that is not connected yet: refuses one ringing here, cancels one going out or
     * still connecting. A connected session is left alone; disconnect() ends it.
     */
    public void exitRequest() {
        if (isRinging()) {
            mP2PManager.refuseRequest();
        } else if (isCalling() || isRemoteConnecting() && !isRemoteConnected()) {
            mP2PManager.cancelRequest();
        }
    }

    public void disconnect() {
        mP2PManager.disconnect();
    }

    public void setUserStatus(P2PManager.P2PManagerCallback.UserStatus status) {
        mRequestedStatus = status;
        mP2PManager.setUserStatus(status);
    }

    public void updateUserState() {
        updateUserState(false);
    }

    /**
     * LEAVE in the background. In the foreground ONLINE, which ends AUTO_CALLING, unless a screen
     * has asked for LEAVE (the privacy page while it shows). Left as it is while a session is
     * connecting or connected, unless force: the controlled side forces it as its session stops,
     * before the disconnect has gone through.
     */
    public void updateUserState(boolean force) {
        if (!force && (isRemoteConnecting() || isRemoteConnected())) {
            return;
        }
        P2PManager.P2PManagerCallback.UserStatus status = P2PManager.P2PManagerCallback.UserStatus.LEAVE;
        if (ActivityLifeCycleManager.getInstance().isAppForeground()
                && mRequestedStatus != P2PManager.P2PManagerCallback.UserStatus.LEAVE) {
            status = P2PManager.P2PManagerCallback.UserStatus.ONLINE;
        }
        mP2PManager.setUserStatus(status);
    }

    public void sendClientLog(String itemName, String content, int errorLevel) {
        mP2PManager.sendClientLog(itemName, content, errorLevel);
    }

    /**
     * Returns the backlog the screen recorder uses for congestion, or -1 when not connected.
     */
    public long sendH264DataControlled(byte[] data, int packetId) {
        return mP2PManager.sendH264DataControlled(data, packetId);
    }

    public long flushH264Data() {
        return mP2PManager.flushH264Data();
    }

    public void sendString(String string) {
        mP2PManager.sendString(string);
    }

    /**
     * enable true sends the local voice.
     */
    public void toggleVoice(boolean enable, boolean fromLocal) {
        mP2PManager.toggleVoice(enable, fromLocal);
    }

    /**
     * Master side: asks for the controlled screen, giving the size it is shown at.
     */
    public void startRemoteDesktopMaster(int height, int width) {
        try {
            JSONObject message = newMessage(Constants.MESSAGE_TYPE_REQUEST_REMOTE_DESKTOP);
            message.put(Constants.EXTRA_MIRROR_WIDTH, width);
            message.put(Constants.EXTRA_MIRROR_HEIGHT, height);
            sendString(message.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Master side: sends a touch, its coordinates already in the controlled screen's 1080x1920
     * recording space (TouchViewGroup), which the controlled side scales to its display.
     */
    public void sendMotionEvent(MotionEvent event) {
        try {
            JSONObject message = newMessage(Constants.MESSAGE_TYPE_MOTION_EVENT);
            message.put(EXTRA_ACTION, event.getAction());
            message.put(EXTRA_DOWN_TIME, event.getDownTime());
            message.put(EXTRA_EVENT_TIME, event.getEventTime());
            JSONArray pointers = new JSONArray();
            for (int i = 0; i < event.getPointerCount(); i++) {
                JSONObject pointer = new JSONObject();
                pointer.put(EXTRA_POINTER_ID, event.getPointerId(i));
                pointer.put(EXTRA_X, event.getX(i));
                pointer.put(EXTRA_Y, event.getY(i));
                pointer.put(EXTRA_PRESSURE, event.getPressure(i));
                pointer.put(EXTRA_SIZE, event.getSize(i));
                pointers.put(pointer);
            }
            message.put(EXTRA_POINTERS, pointers);
            sendString(message.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Master side: the controlled side presses and releases this key.
     */
    public void sendKeyEvent(short keyCode) {
        try {
            JSONObject message = newMessage(Constants.MESSAGE_TYPE_KEY_EVENT);
            message.put(EXTRA_KEY_CODE, keyCode);
            sendString(message.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Controlled side: tells the master whether the user is about to end the session.
     */
    public void setClientPreExiting(boolean preExiting) {
        try {
            JSONObject message = newMessage(Constants.MESSAGE_TYPE_PRE_EXIT);
            message.put(Constants.EXTRA_PRE_EXIT, preExiting);
            sendString(message.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static JSONObject newMessage(int type) throws JSONException {
        JSONObject message = new JSONObject();
        message.put(Constants.EXTRA_MESSAGE_TYPE, type);
        return message;
    }

    @Override
    public void onLoginStateChange(LoginState loginstate, LoginError error) {
        mRemoteAssistanceCallback.onLoginStateChange(loginstate, error);
    }

    @Override
    public void onDisconnectedToRoom(int reason) {
        mRemoteAssistanceCallback.onBrokerError(reason);
    }

    @Override
    public void onRemoteCall(String device, int probeId, boolean masterRole) {
        mRemoteAssistanceCallback.onRemoteCall(device, probeId, masterRole);
    }

    @Override
    public void onRemoteStatus(RemoteStatus status, int probeId) {
        mRemoteAssistanceCallback.onRemoteStatus(status, probeId);
    }

    @Override
    public void onRemoteAnswer(RemoteAnswer answer, int probeId, int remoteProbeId) {
        mRemoteAssistanceCallback.onRemoteAnswer(answer, probeId, remoteProbeId);
    }

    @Override
    public void onDisconnectedToRemote() {
        mRemoteAssistanceCallback.onRemoteDesktopDisconnected();
    }

    @Override
    public void onConnectedToRemote(boolean initial) {
        mRemoteAssistanceCallback.onConnectToRemoteSuccess(initial);
    }

    @Override
    public void onRemoteData(byte[] data, int count) {
        mRemoteAssistanceCallback.onRemoteDesktopUpdateH264Data(data, data.length);
    }

    /**
     * The master's messages (12, 13, 14) are acted on by the controlled side only, the answer 15 by
     * the master only. Anything else, JSON or not, goes to the listeners.
     */
    @Override
    public void onRemoteString(String str) {
        JSONObject message;
        int messageType;
        try {
            message = new JSONObject(str);
            messageType = message.optInt(Constants.EXTRA_MESSAGE_TYPE);
        } catch (JSONException e) {
            mRemoteAssistanceCallback.onReceivedString(str);
            return;
        }
        switch (messageType) {
            case Constants.MESSAGE_TYPE_REQUEST_REMOTE_DESKTOP:
                if (!isMaster()) {
                    LogUtil.d(TAG, "remote desktop request, mirror "
                            + message.optInt(Constants.EXTRA_MIRROR_WIDTH) + "x"
                            + message.optInt(Constants.EXTRA_MIRROR_HEIGHT));
                    mRemoteAssistanceCallback.onRemoteDesktopRequest();
                    try {
                        sendString(newMessage(Constants.MESSAGE_TYPE_REMOTE_DESKTOP_RESPONSE).toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case Constants.MESSAGE_TYPE_REMOTE_DESKTOP_RESPONSE:
                if (isMaster()) {
                    mRemoteAssistanceCallback.onRemoteDesktopRespond();
                }
                break;
            case Constants.MESSAGE_TYPE_MOTION_EVENT:
                if (!isMaster()) {
                    MotionEvent event = toMotionEvent(message);
                    if (event != null) {
                        mRemoteAssistanceCallback.onReceiverMotionEventFromMaster(event);
                    }
                }
                break;
            case Constants.MESSAGE_TYPE_KEY_EVENT:
                if (!isMaster()) {
                    injectKey(message.optInt(EXTRA_KEY_CODE, KeyEvent.KEYCODE_UNKNOWN));
                }
                break;
            default:
                mRemoteAssistanceCallback.onReceivedString(str);
                break;
        }
    }

    @Override
    public void onRemoteBytes(byte[] data) {
        // No listener takes raw bytes, and this app sends none.
        Log.w(TAG, "onRemoteBytes dropped " + data.length + " bytes");
    }

    @Override
    public void onConnectStateChange(ConnectState st) {
        mRemoteAssistanceCallback.onConnectStateChange(st);
    }

    @Override
    public void onRegisterSuccess(String pass) {
        mRemoteAssistanceCallback.onRegisterSuccess(pass);
    }

    /**
     * Rebuilt on this phone's clock, keeping the time since the touch went down.
     */
    private MotionEvent toMotionEvent(JSONObject message) {
        try {
            JSONArray pointers = message.getJSONArray(EXTRA_POINTERS);
            int count = pointers.length();
            if (count == 0) {
                return null;
            }
            MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
            for (int i = 0; i < count; i++) {
                JSONObject pointer = pointers.getJSONObject(i);
                properties[i] = new MotionEvent.PointerProperties();
                properties[i].id = pointer.getInt(EXTRA_POINTER_ID);
                properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
                coords[i] = new MotionEvent.PointerCoords();
                coords[i].x = (float) pointer.getDouble(EXTRA_X);
                coords[i].y = (float) pointer.getDouble(EXTRA_Y);
                coords[i].pressure = (float) pointer.optDouble(EXTRA_PRESSURE, 1);
                coords[i].size = (float) pointer.optDouble(EXTRA_SIZE, 1);
            }
            long eventTime = SystemClock.uptimeMillis();
            long downTime = eventTime
                    - Math.max(0, message.getLong(EXTRA_EVENT_TIME) - message.getLong(EXTRA_DOWN_TIME));
            return MotionEvent.obtain(downTime, eventTime, message.getInt(EXTRA_ACTION), count, properties,
                    coords, 0, 0, 1f, 1f, REMOTE_DEVICE_ID, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Presses and releases the key as the system's virtual keyboard would.
     */
    private void injectKey(int keyCode) {
        InputManager inputManager = (InputManager) mContext.getSystemService(Context.INPUT_SERVICE);
        if (inputManager == null) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0, 0,
                KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_FROM_SYSTEM, InputDevice.SOURCE_KEYBOARD);
        KeyEvent up = KeyEvent.changeAction(down, KeyEvent.ACTION_UP);
        inputManager.injectInputEvent(down, InputManager.INJECT_INPUT_EVENT_MODE_ASYNC);
        inputManager.injectInputEvent(up, InputManager.INJECT_INPUT_EVENT_MODE_ASYNC);
    }
}
