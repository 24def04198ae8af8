/*
 * Routes call audio between speaker, wired headset and Bluetooth headset while a listening session
 * runs, and tells RemoteAssistanceManager whether voice should be on. init must run before
 * startListen. startListen saves the music volume and speakerphone state, switches to
 * communication mode, opens the headset profile proxy, and registers a receiver and a settings
 * observer. Every such event calls refreshState, which sets SCO and the speakerphone and then
 * recomputes the voice state. stopListen undoes this and restores the saved values.
 */
package com.mitara.handinhand.business;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.provider.Settings;

import com.mitara.handinhand.utils.LogUtil;
import com.mitara.handinhand.utils.SmartisanApi;
import com.mitara.handinhand.utils.Utils;

public class MuteManager {
    private static final String TAG = "MuteManager";
    private AudioManager mAudioManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothHeadset mHeadset;
    private ContentResolver mContentResolver;
    /**
     * Set by startListen and cleared by stopListen; refreshState does nothing while it is false.
     */
    private boolean mIsStarted = false;
    private BroadcastReceiver mReceiver;
    private ContentObserver mMuteObserver;
    /**
     * Reset to false by each startListen, so a value set while stopped does not carry into the
     * next session.
     */
    private boolean mGlobalVoiceOn = false;
    /**
     * Captured at startListen and written back by releaseAudio.
     */
    private int mPreMusicVolume;
    private boolean mPreSpeakerState;
    private final Object mHeadsetLock = new Object();

    private MuteManager() {
    }

    public static MuteManager getInstance() {
        return Holder.mInstance;
    }

    public void init(Context context) {
        mContentResolver = context.getContentResolver();
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Only logged; init goes on and the null stays in place.
        if (mAudioManager == null) {
            LogUtil.e(TAG, "mAudioManager shouldn't be null !!!");
        }

        mBluetoothAdapter = ((BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public synchronized void startListen(Context context) {
        LogUtil.d(TAG, "startListen, mIsStarted:" + mIsStarted);
        // A repeated start returns here, so the volume and speaker state saved by the first start
        // are kept.
        if (mIsStarted) {
            return;
        }
        mIsStarted = true;
        mGlobalVoiceOn = false;
        mPreMusicVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        catchAudio();
        mPreSpeakerState = mAudioManager.isSpeakerphoneOn();
        initBluetooth(context);
        initReceiver(context);
        // new Handler() takes the calling thread's looper, so mute observer callbacks run on that
        // thread, which must have a looper.
        initMuteListener(new Handler());
        refreshState();
    }

    public synchronized void stopListen(Context context) {
        LogUtil.d(TAG, "stopListen, mIsStarted:" + mIsStarted);
        if (!mIsStarted) {
            return;
        }
        mIsStarted = false;
        // SCO is stopped while mHeadset is still open, since stopSco queries its connected
        // devices; the proxy is closed only afterwards.
        stopSco();
        releaseAudio();
        context.unregisterReceiver(mReceiver);
        mContentResolver.unregisterContentObserver(mMuteObserver);
        if (mHeadset != null) {
            mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mHeadset);
        }
        mReceiver = null;
        mMuteObserver = null;
    }

    private void releaseAudio() {
        LogUtil.d(TAG, "releaseAudio");
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mPreMusicVolume, 0);
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
        mAudioManager.setSpeakerphoneOn(mPreSpeakerState);
        // Null matches the null listener passed to requestAudioFocus in catchAudio.
        mAudioManager.abandonAudioFocus(null);
    }

    public boolean isGlobalVoiceOn() {
        return mGlobalVoiceOn;
    }

    /**
     * Not synchronized; refreshState applies the value only while a session runs.
     */
    public void setGlobalVoiceOn(boolean on) {
        LogUtil.d(TAG, "setGlobalVoiceOn on = " + on);
        this.mGlobalVoiceOn = on;
        refreshState();
    }

    private void catchAudio() {
        LogUtil.d(TAG, "catchAudio");
        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    private void initBluetooth(Context context) {
        mBluetoothAdapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {

            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                // Written on the callback thread under mHeadsetLock; hasBluetoothHeadset reads it
                // under the same lock. A proxy that comes after stopListen is closed at once and
                // leaves the restored volume alone.
                synchronized (MuteManager.this) {
                    if (!mIsStarted) {
                        mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, proxy);
                        return;
                    }
                    synchronized (mHeadsetLock) {
                        mHeadset = (BluetoothHeadset) proxy;
                    }
                }
                // Runs after mHeadset is stored, so the SCO and speaker checks see the new
                // headset.
                refreshState();
                if (hasBluetoothHeadset()) {
                    // Music volume drops to zero only when the headset has a connected device;
                    // releaseAudio writes the saved value back at stop.
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                }
            }

            @Override
            public void onServiceDisconnected(int profile) {
                refreshState();
            }
        }, BluetoothProfile.HEADSET);
    }

    private void initReceiver(Context context) {
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LogUtil.d(TAG, "onReceive action = " + intent.getAction());
                if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
                    // The default -1 matches neither state, so a missing extra, like the
                    // intermediate connecting or disconnecting states, triggers no refresh.
                    int state = Utils.getIntentExtraSafe(intent, BluetoothAdapter.EXTRA_CONNECTION_STATE, -1);
                    if (state == BluetoothAdapter.STATE_CONNECTED || state == BluetoothAdapter.STATE_DISCONNECTED) {
                        refreshState();
                    }
                } else {
                    // Volume changes and wired headset plugs always refresh.
                    refreshState();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction("android.media.VOLUME_CHANGED_ACTION");
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        context.registerReceiver(mReceiver, filter);
    }

    private void initMuteListener(Handler handler) {
        mMuteObserver = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                LogUtil.d(TAG, "mute onChange");
                refreshState();
            }
        };
        mContentResolver.registerContentObserver(Settings.System.getUriFor(SmartisanApi.Settings_System_VOLUME_PANEL_MUTE_ENABLE),
                true, mMuteObserver);
    }

    private void refreshState() {
        // Also makes events that arrive after stopListen, such as a late ServiceListener callback,
        // do nothing.
        if (!mIsStarted) {
            return;
        }
        // Routing is set first and checkMute runs last, so the voice decision reads the audio
        // route after these changes.
        checkBluetooth();
        checkHeadSet();
        checkMute();
    }

    private void checkMute() {
        int volume = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        int mute = Settings.System.getInt(mContentResolver, SmartisanApi.Settings_System_VOLUME_PANEL_MUTE_ENABLE, 0);
        // Voice is on only with global voice on and either the panel mute not set with a nonzero
        // call volume, or a wired or A2DP headset. Example: global on, mute setting 1, no headset
        // gives isMute true; with a wired headset isMute turns false despite the mute setting;
        // mute 0 with call volume 0 and no headset is muted.
        boolean isMute = !((1 != mute && 0 != volume) || (mAudioManager.isWiredHeadsetOn() || mAudioManager.isBluetoothA2dpOn())) || !mGlobalVoiceOn;
        LogUtil.d(TAG, "checkMute mode = " + mute + ", volume = " + volume + ", mGlobalVoiceOn = " + mGlobalVoiceOn + ", isMute = " + isMute);
        RemoteAssistanceManager.getInstance().toggleVoice(!isMute, false);
    }

    private void checkHeadSet() {
        LogUtil.d(TAG, "checkHeadSet isWiredHeadsetOn() = " + mAudioManager.isWiredHeadsetOn() + ", hasBluetoothHeadset = " + hasBluetoothHeadset());
        // The speakerphone is turned off with any headset and on without one; each branch writes
        // only when the current state differs.
        if (mAudioManager.isWiredHeadsetOn() || hasBluetoothHeadset()) {
            if (mAudioManager.isSpeakerphoneOn()) {
                LogUtil.d(TAG, "closeSpeaker");
                mAudioManager.setSpeakerphoneOn(false);
            }
        } else {
            if (!mAudioManager.isSpeakerphoneOn()) {
                LogUtil.d(TAG, "openSpeaker");
                mAudioManager.setSpeakerphoneOn(true);
            }
        }
    }

    private void checkBluetooth() {
        // SCO follows the headset's connected devices: it starts when one is present and SCO is
        // off, and stops when none remain.
        if (hasBluetoothHeadset()) {
            if (!mAudioManager.isBluetoothScoOn()) {
                LogUtil.d(TAG, "startBluetoothSco");
                mAudioManager.setBluetoothScoOn(true);
                mAudioManager.startBluetoothSco();
            }
        } else {
            if (mAudioManager.isBluetoothScoOn()) {
                mAudioManager.setBluetoothScoOn(false);
                mAudioManager.stopBluetoothSco();
                LogUtil.d(TAG, "stopBluetoothSco");
            }
        }
    }

    private void stopSco() {
        // Acts only while a headset device is connected; besides stopping SCO it turns A2DP on.
        if (hasBluetoothHeadset()) {
            if (mAudioManager.isBluetoothScoOn()) {
                mAudioManager.setBluetoothScoOn(false);
                mAudioManager.stopBluetoothSco();
                LogUtil.d(TAG, "stopBluetoothSco");
            }
            LogUtil.d(TAG, "stopSco !mAudioManager.isBluetoothA2dpOn()");
            if (!mAudioManager.isBluetoothA2dpOn()) {
                mAudioManager.setBluetoothA2dpOn(true);
                LogUtil.d(TAG, "setBluetoothA2dpOn true");
            }
        }
    }

    private boolean hasBluetoothHeadset() {
        synchronized (mHeadsetLock) {
            // False for a missing proxy and for a null or empty device list.
            return mHeadset != null && mHeadset.getConnectedDevices() != null && !mHeadset.getConnectedDevices().isEmpty();
        }
    }

    private static class Holder {
        private static final MuteManager mInstance = new MuteManager();
    }
}
