/*
 * Shows NetworkSettingsFragment as this activity's content, both on creation and whenever the base
 * class asks for its default fragment. It reports the network-setting pending type for the
 * foreground service.
 */
package com.mitara.handinhand.activity;

import android.os.Bundle;
import android.view.WindowManager;

import com.mitara.handinhand.R;
import com.mitara.handinhand.fragment.NetworkSettingsFragment;

public class NetworkSettingsActivity extends AbsBaseFragmentActivity {
    private NetworkSettingsFragment mSettingsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showSettingFragment();
    }

    @Override
    protected void showDefaultFragment() {
        showSettingFragment();
    }

    /**
     * Reuses a single fragment instance and does nothing while finishing, destroyed or already
     * visible. It replaces the content only when the fragment is not yet added;
     * commitAllowingStateLoss lets this run after state has been saved.
     */
    protected void showSettingFragment() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (null == mSettingsFragment) {
            mSettingsFragment = new NetworkSettingsFragment();
        }
        if (mSettingsFragment.isVisible()) {
            return;
        }
        // Leave full screen so the status bar is shown.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (!mSettingsFragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().replace(R.id.cc_fragment_content, mSettingsFragment, "main").commitAllowingStateLoss();
        }
    }

    @Override
    protected int getServicePendingType() {
        return ForegroundService.PENDING_TYPE_NETWORK_SETTING;
    }
}
