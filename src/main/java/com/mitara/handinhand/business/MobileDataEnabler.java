package com.mitara.handinhand.business;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.widget.CompoundButton;

import com.mitara.handinhand.utils.TelephoneUtil;

import mitara.widget.SwitchEx;

/**
 * Enables/disables mobile data through a switch and keeps the switch in sync with the system state.
 */
public class MobileDataEnabler implements CompoundButton.OnCheckedChangeListener {
    private Context mContext;
    private SwitchEx mMobileDataSwitch;
    private Uri airplaneUri = Settings.Global.getUriFor(Settings.Global.AIRPLANE_MODE_ON);
    private Uri mobileDataUri = Settings.Global.getUriFor("mobile_data");

    public MobileDataEnabler(Context context, SwitchEx mobileDataSwitch) {
        mContext = context;
        mMobileDataSwitch = mobileDataSwitch;
        mMobileDataSwitch.setOnCheckedChangeListener(this);
        update();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        TelephoneUtil.setDataEnabled(mContext, isChecked);
    }

    public void onDestroy() {
        mMobileDataSwitch.setOnCheckedChangeListener(null);
    }

    /**
     * At most one branch runs per call. Disabling for airplane mode or a missing SIM wins over
     * everything else, and unchecks the switch with the listener detached, so mobile data itself
     * stays as it is. Re-enabling takes the checked state from the system again. Elsewhere the
     * checked-change listener stays attached, so setChecked here also calls setDataEnabled.
     */
    private void update() {
        if ((TelephoneUtil.isAirplaneModeOn(mContext) || !TelephoneUtil.isSimExists(mContext))
                && mMobileDataSwitch.isEnabled()) {
            mMobileDataSwitch.setOnCheckedChangeListener(null);
            mMobileDataSwitch.setChecked(false);
            mMobileDataSwitch.setOnCheckedChangeListener(this);
            mMobileDataSwitch.setEnabled(false);
        } else if (!TelephoneUtil.isAirplaneModeOn(mContext) && TelephoneUtil.isSimExists(mContext)
                && !mMobileDataSwitch.isEnabled()) {
            mMobileDataSwitch.setEnabled(true);
            mMobileDataSwitch.setChecked(TelephoneUtil.getDataEnabled(mContext));
        } else if (TelephoneUtil.getDataEnabled(mContext) && !mMobileDataSwitch.isChecked()) {
            mMobileDataSwitch.setChecked(true);
        } else if (!TelephoneUtil.getDataEnabled(mContext) && mMobileDataSwitch.isChecked()) {
            mMobileDataSwitch.setChecked(false);
        }
    }

    /**
     * Handler binds to the looper of the thread constructing this object, so update runs on that
     * thread.
     */
    private ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            update();
        }
    };

    /**
     * Both URIs share one observer, so the single unregister in stopObserve removes both.
     */
    public void startObserve() {
        mContext.getContentResolver().registerContentObserver(airplaneUri, true, mObserver);
        mContext.getContentResolver().registerContentObserver(mobileDataUri, true, mObserver);
    }

    public void stopObserve() {
        mContext.getContentResolver().unregisterContentObserver(mObserver);
    }
}
