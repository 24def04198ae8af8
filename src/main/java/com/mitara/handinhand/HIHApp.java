package com.mitara.handinhand;

import android.app.Application;
import android.content.res.Configuration;
import android.provider.Settings;

import com.mitara.handinhand.business.ActivityLifeCycleManager;
import com.mitara.handinhand.business.ApplicationStateBroadcaster;
import com.mitara.handinhand.business.MuteManager;
import com.mitara.handinhand.business.NetworkManager;
import com.mitara.handinhand.business.RemoteAssistanceManager;
import com.mitara.handinhand.fragment.ineedhelp.ControlledManager;
import com.mitara.handinhand.piece.PieceEngine;
import com.mitara.handinhand.utils.Contact;
import com.mitara.handinhand.utils.Constants;
import com.mitara.handinhand.utils.ContactCache;
import com.mitara.handinhand.utils.CrashInfo;
import com.mitara.handinhand.utils.Tracker;
import com.mitara.handinhand.utils.TrackerUtils;

/**
 * Application entry point. getInstance returns null until onCreate has assigned mInstance.
 */
public class HIHApp extends Application {

    static HIHApp mInstance;
    private ControlledManager mControlledManager;
    private PieceEngine mPieceEngine;

    public HIHApp() {
    }

    public static HIHApp getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CrashInfo.crashInfo();
        ActivityLifeCycleManager.getInstance().registerAppStateListener(new ApplicationStateBroadcaster(this));
        // Anything called above this line cannot rely on getInstance yet.
        mInstance = this;
        Tracker.init(this);
        TrackerUtils.init(this);

        RemoteAssistanceManager.getInstance().init(this);
        NetworkManager.getInstance().init(this);
        MuteManager.getInstance().init(this);
        ContactCache.getInstance().init(this);

        // Set the hand in hand flag to be disabled.
        Settings.System.putInt(getContentResolver(), "on_hand_in_hand", Constants.CONNECT_STATE_OFFLINE);

        mPieceEngine = new PieceEngine.Build(this).build();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a control session started through onControlStart receives configuration changes.
        if (mControlledManager != null) {
            mControlledManager.onConfigurationChanged(newConfig);
        }
    }

    public void onControlStart(Contact contact) {
        // Each call replaces the previous manager, and the earlier one stops receiving
        // configuration changes.
        mControlledManager = new ControlledManager(getApplicationContext());
        mControlledManager.onControlStart(contact, this);
    }

    public PieceEngine getPieceEngine() {
        return mPieceEngine;
    }
}
