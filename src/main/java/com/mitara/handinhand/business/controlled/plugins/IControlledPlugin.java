/*
 * Contract for session add-ons: onControlStart sets up resources for a controlled session, and
 * onControlStop must release them.
 */
package com.mitara.handinhand.business.controlled.plugins;

import android.content.Context;

import com.mitara.handinhand.fragment.ineedhelp.ControlledManager;

public interface IControlledPlugin {
    public void onControlStart(ControlledManager controlledManager, Context context);

    public void onControlStop(ControlledManager controlledManager, Context context);
}
