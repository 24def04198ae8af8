package com.mitara.handinhand.fragment.helpother;

import com.mitara.handinhand.business.webrtc.P2PManager;

/**
 * Receives events from the remote side of a help session, from calling and accept/deny through
 * disconnects, screen state, video data and device status.
 */
public interface IRemoteClientListener {
    void onRemoteClientCallingForHelp(String clientDevice, int resultCode);

    void onRemoteClientCancelCalling(int resultCode, int action);

    void onRemoteClientDenyHelpRequest(int resultCode, int action);

    void onRemoteClientAcceptHelpRequest(int resultCode, int action);

    void onRemoteClientDisconnectViaHuman(int resultCode, int action);

    void onRemoteClientDisconnectViaNoSignal(int resultCode, int action);

    void onRemoteClientConnectTimeout(int resultCode, int action);

    void onRemoteClientWantToDisconnect();

    void onRemoteClientWantToContinue();

    /**
     * The video arrives as a byte array with a separate length argument.
     */
    void onReceiveRemoteScreenRecorderH264Data(byte[] buffer, int length);

    void onReceiveRemoteClientDeviceInfo(String deviceInfo);

    void onReceiveRemoteClientLoginState(P2PManager.P2PManagerCallback.LoginState state, P2PManager.P2PManagerCallback.LoginError error);

    void onReceiveRemoteClientStatus(P2PManager.P2PManagerCallback.RemoteStatus status, int value);

    void onConnectToRemoteClientSuccess(boolean isSuccess);

    void showOnConnectStateChange(P2PManager.P2PManagerCallback.ConnectState state);

    void onRemoteClientScreenOff();

    void onRemoteClientScreenOn();

    void onRemoteClientSecretAppShow(String actionName);

    void onRemoteClientSecretAppDismiss(String actionName);

    void onRemoteClientForceStop();

    void onRemoteClientScreenRespond();

    void showAppReject();
}
