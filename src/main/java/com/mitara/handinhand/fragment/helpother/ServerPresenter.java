/*
 * Relays remote-assistance events from the shared RemoteAssistanceManager to one view-side
 * IRemoteClientListener on the helping (master) device. registerListener attaches the inner
 * RemoteListener to the manager, and unregisterListener detaches the same instance. Events that
 * arrive between those calls reach the view only when setRemoteClientListener has supplied a
 * listener; otherwise they are dropped after any logging. Answers to a help call are mapped case
 * by case onto listener methods. Text messages from the other device are parsed as JSON and routed
 * by their message_type field.
 */
package com.mitara.handinhand.fragment.helpother;

import android.content.Context;

import com.mitara.handinhand.BasePresenter;
import com.mitara.handinhand.business.RemoteAssistanceManager;
import com.mitara.handinhand.business.RemoteCallbacksWrapper;
import com.mitara.handinhand.business.webrtc.P2PManager;
import com.mitara.handinhand.utils.Constants;
import com.mitara.handinhand.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerPresenter extends BasePresenter {
    private final static String TAG = ServerPresenter.class.getSimpleName();

    /**
     * Set by the view and may stay null, so every relay checks it before calling; events that
     * arrive while it is null are lost, not queued.
     */
    private IRemoteClientListener mRemoteClientListener;
    /**
     * A single instance is created with the presenter, so registerCallback and unregisterCallback
     * both receive the same object and removal can match it.
     */
    private RemoteListener mRemoteListener = new RemoteListener();

    public ServerPresenter(Context context) {
        super(context);
    }

    @Override
    public void registerListener() {
        getRemoteAssistanceManager().registerCallback(mRemoteListener);
    }

    @Override
    public void unregisterListener() {
        getRemoteAssistanceManager().unregisterCallback(mRemoteListener);
    }

    public void setRemoteClientListener(IRemoteClientListener remoteClientListener) {
        this.mRemoteClientListener = remoteClientListener;
    }

    /**
     * Declared as an inner, non-static class so each callback reads the outer
     * mRemoteClientListener at event time; a listener replaced through setRemoteClientListener
     * takes effect from the next event. Callbacks not overridden here fall to
     * RemoteCallbacksWrapper.
     */
    private class RemoteListener extends RemoteCallbacksWrapper {

        @Override
        public void onConnectStateChange(P2PManager.P2PManagerCallback.ConnectState state) {
            if (mRemoteClientListener != null) {
                mRemoteClientListener.showOnConnectStateChange(state);
            }
        }

        @Override
        public void onConnectToRemoteSuccess(boolean initial) {
            // Only the master side is told here; ClientPresenter tells the controlled side.
            boolean isMaster = RemoteAssistanceManager.getInstance().isMaster();
            LogUtil.d(TAG, "onConnectToRemoteSuccess initial = " + initial + ", isMaster = " + isMaster);
            if (isMaster && mRemoteClientListener != null) {
                mRemoteClientListener.onConnectToRemoteClientSuccess(initial);
            }
        }

        @Override
        public void onRemoteStatus(P2PManager.P2PManagerCallback.RemoteStatus remoteStatus, int probeId) {
            LogUtil.d(TAG, "onRemoteStatus state = " + remoteStatus);
            if (mRemoteClientListener != null) {
                mRemoteClientListener.onReceiveRemoteClientStatus(remoteStatus, probeId);
            }
        }

        @Override
        public void onLoginStateChange(P2PManager.P2PManagerCallback.LoginState state,
                P2PManager.P2PManagerCallback.LoginError loginError) {
            LogUtil.d(TAG, "onLoginStateChange state = " + state);
            if (mRemoteClientListener != null) {
                mRemoteClientListener.onReceiveRemoteClientLoginState(state, loginError);
            }
        }

        @Override
        public void onRemoteCall(String phone, int remoteProbeId, boolean isMaster) {
            LogUtil.d(TAG, "onRemoteCall phone = " + phone + ", remoteProbeId = " + remoteProbeId
                    + ", isMaster = " + isMaster);
            // This check uses the isMaster flag delivered with the call, not the manager singleton
            // that onConnectToRemoteSuccess asks, so an incoming call flagged as non-master is
            // ignored here.
            if (isMaster && mRemoteClientListener != null) {
                mRemoteClientListener.onRemoteClientCallingForHelp(phone, remoteProbeId);
            }
        }

        @Override
        public void onRemoteDesktopRespond() {
            LogUtil.d(TAG, "onRemoteDesktopRespond");
            if (mRemoteClientListener != null) {
                mRemoteClientListener.onRemoteClientScreenRespond();
            }
        }

        @Override
        public void onRemoteDesktopUpdateH264Data(byte[] h264, int length) {
            // The wrapper's own handling runs first, then the same array and length are handed to
            // the view unchanged.
            super.onRemoteDesktopUpdateH264Data(h264, length);

            if (mRemoteClientListener != null) {
                mRemoteClientListener.onReceiveRemoteScreenRecorderH264Data(h264, length);
            }
        }

        @Override
        public void onRemoteAnswer(P2PManager.P2PManagerCallback.RemoteAnswer result, int probeId, int remoteProbeId) {
            LogUtil.d("onRemoteAnswer result = " + result + ", probeId = " + probeId
                    + ", remoteProbeId = " + remoteProbeId);
            // Any RemoteAnswer value not listed falls out of the switch without calling the
            // listener.
            switch (result) {
                case REMOTE_ACCEPT:
                    if (mRemoteClientListener != null) {
                        mRemoteClientListener.onRemoteClientAcceptHelpRequest(probeId, remoteProbeId);
                    }
                    break;
                case REMOTE_CANCEL:
                    if (mRemoteClientListener != null) {
                        mRemoteClientListener.onRemoteClientCancelCalling(probeId, remoteProbeId);
                    }
                    break;
                case REMOTE_DENY:
                    if (mRemoteClientListener != null) {
                        mRemoteClientListener.onRemoteClientDenyHelpRequest(probeId, remoteProbeId);
                    }
                    break;
                case REMOTE_CONNECT_TIMEOUT:
                    if (mRemoteClientListener != null) {
                        mRemoteClientListener.onRemoteClientConnectTimeout(probeId, remoteProbeId);
                    }
                    break;
                case REMOTE_DISCONNECTED_BY_OTHER:
                    if (mRemoteClientListener != null) {
                        mRemoteClientListener.onRemoteClientDisconnectViaHuman(probeId, remoteProbeId);
                    }
                    break;
                case REMOTE_DISCONNECTED_NO_SIGNAL:
                    if (mRemoteClientListener != null) {
                        mRemoteClientListener.onRemoteClientDisconnectViaNoSignal(probeId, remoteProbeId);
                    }
                    break;
            }
        }

        @Override
        public void onReceivedString(String data) {
            LogUtil.d(TAG, "onReceivedStringFromControlled messageJson = " + data);
            JSONObject result;
            try {
                result = new JSONObject(data);
                // optInt yields 0 when message_type is missing or not numeric, so such a message
                // is routed as whichever case equals 0, if any; types matching no case are
                // ignored.
                int messageType = result.optInt("message_type");
                switch (messageType) {
                    case Constants.MESSAGE_TYPE_CONNECT: // device info
                        if (mRemoteClientListener != null) {
                            // Device info and the two secret-app cases pass the raw JSON text on
                            // rather than the parsed object, so the listener extracts its own
                            // fields.
                            mRemoteClientListener.onReceiveRemoteClientDeviceInfo(data);
                        }
                        break;
                    case Constants.MESSAGE_TYPE_REJECT_APP: // app rejected
                        if (mRemoteClientListener != null) {
                            mRemoteClientListener.showAppReject();
                        }
                        break;
                    case Constants.MESSAGE_TYPE_FORCE_STOP: // force stop
                        if (mRemoteClientListener != null) {
                            mRemoteClientListener.onRemoteClientForceStop();
                        }
                        break;
                    case Constants.MESSAGE_TYPE_SCREEN_OFF: // screen off
                        if (mRemoteClientListener != null) {
                            mRemoteClientListener.onRemoteClientScreenOff();
                        }
                        break;
                    case Constants.MESSAGE_TYPE_SCREEN_ON: // screen on
                        if (mRemoteClientListener != null) {
                            mRemoteClientListener.onRemoteClientScreenOn();
                        }
                        break;
                    case Constants.MESSAGE_TYPE_SECRET_APP_SHOW: // secret app shown
                        if (mRemoteClientListener != null) {
                            mRemoteClientListener.onRemoteClientSecretAppShow(data);
                        }
                        break;
                    case Constants.MESSAGE_TYPE_SECRET_APP_DISMISS: // secret app dismissed
                        if (mRemoteClientListener != null) {
                            mRemoteClientListener.onRemoteClientSecretAppDismiss(data);
                        }
                        break;
                    case Constants.MESSAGE_TYPE_PRE_EXIT: // client pre-exit state
                        if (mRemoteClientListener != null) {
                            try {
                                // getBoolean throws when pre_exit is missing or not a boolean, and
                                // the inner catch then only prints the trace, so neither
                                // disconnect nor continue is signalled.
                                JSONObject jsonObject = new JSONObject(data);
                                boolean preExit = jsonObject.getBoolean("pre_exit");
                                if (preExit) {
                                    mRemoteClientListener.onRemoteClientWantToDisconnect();
                                } else {
                                    mRemoteClientListener.onRemoteClientWantToContinue();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
