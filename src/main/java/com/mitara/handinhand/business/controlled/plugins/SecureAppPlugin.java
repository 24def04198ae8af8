/*
 * Turns on the secure-app protection for a session and keeps it told whether this app is in the
 * foreground. onControlStart initializes the helper, flags whether the remote side is outside the
 * contacts, enables it and subscribes to app state changes. onControlStop disables it and
 * unsubscribes.
 */
package com.mitara.handinhand.business.controlled.plugins;

import android.content.Context;

import com.mitara.handinhand.business.ActivityLifeCycleManager;
import com.mitara.handinhand.fragment.ineedhelp.ControlledManager;
import com.mitara.handinhand.utils.HandInHandSecureUtils;

public class SecureAppPlugin implements IControlledPlugin , ActivityLifeCycleManager.ApplicationStateListener {

    @Override
    public void onControlStart(ControlledManager controlledManager, Context context) {
        HandInHandSecureUtils.init(context);
        HandInHandSecureUtils.getInstance().setRemoterNotInContact(!controlledManager.isContact());
        HandInHandSecureUtils.getInstance().enable();
        ActivityLifeCycleManager.getInstance().registerAppStateListener(this);
    }

    @Override
    public void onControlStop(ControlledManager controlledManager, Context context) {
        HandInHandSecureUtils.getInstance().disable();
        ActivityLifeCycleManager.getInstance().unregisterAppStateListener(this);
    }

    @Override
    public void onForeground() {
        HandInHandSecureUtils.getInstance().setIsForeground(true);
    }

    @Override
    public void onBackground() {
        HandInHandSecureUtils.getInstance().setIsForeground(false);
    }

    @Override
    public void onExit() {
        // don't care
    }
}
