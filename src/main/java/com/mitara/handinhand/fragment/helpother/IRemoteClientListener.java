/*
 * Declares the events a remote-help session reports to its listener: calls and cancellations,
 * accept or deny, disconnects and timeouts, H.264 screen data, device info, login and connection
 * state, screen on or off, and protected-app show or dismiss. Most session events carry a probeId,
 * and many also a remoteProbeId, so a listener can match an event to the exchange it belongs to.
 */
package com.mitara.handinhand.fragment.helpother;

import com.mitara.handinhand.business.webrtc.P2PManager;

public interface IRemoteClientListener {
    void onRemoteClientCallingForHelp(String phoneNumber, int probeId);

    void onRemoteClientCancelCalling(int probeId, int remoteProbeId);

    void onRemoteClientDenyHelpRequest(int probeId, int remoteProbeId);

    void onRemoteClientAcceptHelpRequest(int probeId, int remoteProbeId);

    void onRemoteClientDisconnectViaHuman(int probeId, int remoteProbeId);

    void onRemoteClientDisconnectViaNoSignal(int probeId, int remoteProbeId);

    void onRemoteClientConnectTimeout(int probeId, int remoteProbeId);

    void onRemoteClientWantToDisconnect();

    void onRemoteClientWantToContinue();

    void onReceiveRemoteScreenRecorderH264Data(byte[] buffer, int length);

    void onReceiveRemoteClientDeviceInfo(String deviceInfo);

    void onReceiveRemoteClientLoginState(P2PManager.P2PManagerCallback.LoginState state, P2PManager.P2PManagerCallback.LoginError error);

    void onReceiveRemoteClientStatus(P2PManager.P2PManagerCallback.RemoteStatus status, int probeId);

    void onConnectToRemoteClientSuccess(boolean isNewConnect);

    void showOnConnectStateChange(P2PManager.P2PManagerCallback.ConnectState state);

    void onRemoteClientScreenOff();

    void onRemoteClientScreenOn();

    void onRemoteClientSecretAppShow(String changedInfo);

    void onRemoteClientSecretAppDismiss(String changedInfo);

    void onRemoteClientForceStop();

    void onRemoteClientScreenRespond();

    void showAppReject();
}
