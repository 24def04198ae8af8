package com.mitara.handinhand.business;

import android.view.MotionEvent;

import com.mitara.handinhand.business.webrtc.P2PManager;

/**
 * Remote-assistance events, as RemoteAssistanceManager hands them to the screens.
 */
public interface RemoteCallbacks {
    void onRemoteCall(String remoteId, int remoteProbeId, boolean isMaster);

    void onRemoteStatus(P2PManager.P2PManagerCallback.RemoteStatus status, int probeId);

    void onRemoteAnswer(P2PManager.P2PManagerCallback.RemoteAnswer result, int probeId, int remoteProbeId);

    /**
     * A message from the other side that RemoteAssistanceManager does not handle itself.
     */
    void onReceivedString(String message);

    /**
     * Controlled side: the master asks for the screen.
     */
    void onRemoteDesktopRequest();

    /**
     * Controlled side: a touch from the master, in screen coordinates, from device 666.
     */
    void onReceiverMotionEventFromMaster(MotionEvent event);

    /**
     * Master side: the controlled side has answered the screen request.
     */
    void onRemoteDesktopRespond();

    /**
     * One whole screen packet; len is its length.
     */
    void onRemoteDesktopUpdateH264Data(byte[] data, int len);

    /**
     * A registration or server error code.
     */
    void onBrokerError(int errorType);

    void onLoginStateChange(P2PManager.P2PManagerCallback.LoginState state,
            P2PManager.P2PManagerCallback.LoginError error);

    /**
     * initial is false when an existing session has reconnected.
     */
    void onConnectToRemoteSuccess(boolean initial);

    void onConnectStateChange(P2PManager.P2PManagerCallback.ConnectState state);

    void onRemoteDesktopDisconnected();

    void onRegisterSuccess(String pass);
}
