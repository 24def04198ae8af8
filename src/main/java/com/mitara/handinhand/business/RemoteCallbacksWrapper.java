package com.mitara.handinhand.business;

import android.view.MotionEvent;

import com.mitara.handinhand.business.webrtc.P2PManager;

/**
 * RemoteCallbacks that ignore every event, so a listener overrides only the ones it needs.
 */
public class RemoteCallbacksWrapper implements RemoteCallbacks {
    @Override
    public void onRemoteCall(String remoteId, int remoteProbeId, boolean isMaster) {
    }

    @Override
    public void onRemoteStatus(P2PManager.P2PManagerCallback.RemoteStatus status, int probeId) {
    }

    @Override
    public void onRemoteAnswer(P2PManager.P2PManagerCallback.RemoteAnswer result, int probeId,
            int remoteProbeId) {
    }

    @Override
    public void onReceivedString(String message) {
    }

    @Override
    public void onRemoteDesktopRequest() {
    }

    @Override
    public void onReceiverMotionEventFromMaster(MotionEvent event) {
    }

    @Override
    public void onRemoteDesktopRespond() {
    }

    @Override
    public void onRemoteDesktopUpdateH264Data(byte[] data, int len) {
    }

    @Override
    public void onBrokerError(int errorType) {
    }

    @Override
    public void onLoginStateChange(P2PManager.P2PManagerCallback.LoginState state,
            P2PManager.P2PManagerCallback.LoginError error) {
    }

    @Override
    public void onConnectToRemoteSuccess(boolean initial) {
    }

    @Override
    public void onConnectStateChange(P2PManager.P2PManagerCallback.ConnectState state) {
    }

    @Override
    public void onRemoteDesktopDisconnected() {
    }

    @Override
    public void onRegisterSuccess(String pass) {
    }
}
