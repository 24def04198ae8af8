package com.mitara.handinhand;

import android.content.Context;

import com.mitara.handinhand.business.RemoteAssistanceManager;

/**
 * Base for presenters. The manager is the shared singleton, so every presenter works on the same
 * remote-assistance state.
 */
public abstract class BasePresenter {
    private Context mContext;
    private RemoteAssistanceManager mRemoteAssistanceManager;

    public BasePresenter(Context context) {
        mContext = context;
        mRemoteAssistanceManager = RemoteAssistanceManager.getInstance();
    }

    protected RemoteAssistanceManager getRemoteAssistanceManager() {
        return mRemoteAssistanceManager;
    }

    public abstract void registerListener();

    public abstract void unregisterListener();

    public Context getContext() {
        return mContext;
    }
}
