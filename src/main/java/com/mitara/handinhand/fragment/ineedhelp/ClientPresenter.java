/*
 * Relays two remote-assistance events to a view-side IRemoteServerListener on the device receiving
 * help: connection success and an incoming help call, each only when this device is not master.
 * registerListener and unregisterListener attach and detach one inner RemoteListener instance on
 * the shared manager, and every other callback falls to RemoteCallbacksWrapper.
 */
package com.mitara.handinhand.fragment.ineedhelp;

import android.content.Context;

import com.mitara.handinhand.BasePresenter;
import com.mitara.handinhand.business.RemoteAssistanceManager;
import com.mitara.handinhand.business.RemoteCallbacksWrapper;
import com.mitara.handinhand.utils.LogUtil;

public class ClientPresenter extends BasePresenter {
    private final static String TAG = ClientPresenter.class.getSimpleName();

    private IRemoteServerListener mRemoteServerListener;

    private RemoteListener mRemoteListener = new RemoteListener();

    public ClientPresenter(Context context) {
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

    public void setRemoteServerListener(IRemoteServerListener remoteServerListener) {
        this.mRemoteServerListener = remoteServerListener;
    }

    private class RemoteListener extends RemoteCallbacksWrapper {
        @Override
        public void onConnectToRemoteSuccess(boolean initial) {
            // The same singleton flag is read in ServerPresenter with the opposite test, so the
            // two presenters split connect-success events between master and controlled views.
            boolean isMaster = RemoteAssistanceManager.getInstance().isMaster();
            LogUtil.d(TAG, "onConnectToRemoteSuccess initial = " + initial
                    + ", isMaster = " + isMaster);
            if (!isMaster && mRemoteServerListener != null) {
                mRemoteServerListener.onConnectToRemoteServerSuccess(initial);
            }

        }

        @Override
        public void onRemoteCall(String phone, int remoteProbeId, boolean isMaster) {
            LogUtil.d(TAG, "onRemoteCall phone = " + phone + ", remoteProbeId = " + remoteProbeId
                    + ", isMaster = " + isMaster);
            // Uses the flag delivered with the call, so a call flagged as master is left to
            // ServerPresenter.
            if (!isMaster && mRemoteServerListener != null) {
                mRemoteServerListener.onRemoteServerCallingForHelpMe(phone, remoteProbeId);
            }
        }
    }
}
