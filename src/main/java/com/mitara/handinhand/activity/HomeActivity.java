/*
 * Hosts the home screen. onCreate shows HomeFragment, re-enables auto-login when launched with
 * update_success, and records launch tracking split by whether auto-login is possible. An incoming
 * help call disables the home views, and showDefaultFragment enables them again. When no fragment
 * consumes back, the activity asks before exiting the whole app, and onDestroy flushes the
 * tracker.
 */
package com.mitara.handinhand.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.mitara.handinhand.LoginInfo;
import com.mitara.handinhand.R;
import com.mitara.handinhand.business.ActivityLifeCycleManager;
import com.mitara.handinhand.fragment.HomeFragment;
import com.mitara.handinhand.utils.Tracker;
import com.mitara.handinhand.utils.TrackerUtils;
import com.mitara.handinhand.utils.Utils;

public class HomeActivity extends AbsBaseFragmentActivity {

    /**
     * Created once and reused, so showHomeFragment can skip the replace transaction when the
     * fragment is already added.
     */
    private HomeFragment mHomeFragment;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns false for every item, so menu selections are not handled here.
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showHomeFragment();
        // Failures while reading the update flag are caught and printed, so the launch tracking
        // below still runs.
        try {
            // Process update boot
            if(Utils.getIntentExtraSafe(getIntent(), "update_success", false)) {
                LoginInfo.getInstance().canAutoLogin(getApplicationContext(), true);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        Tracker.onLaunch();
        TrackerUtils.uploadInfo(getApplicationContext());

        if (LoginInfo.getInstance().canAutoLogin(this)) {
            TrackerUtils.onClickOncePerDayByPhone("launch_app_login");
        } else {
            TrackerUtils.onClickOncePerDayByPhone("launch_app_logut");
        }
    }

    private void showHomeFragment() {
        if(mHomeFragment == null) {
            mHomeFragment = new HomeFragment();
        }
        // Fullscreen is cleared every time the home screen is shown, whether or not the fragment
        // needs re-adding.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (!mHomeFragment.isAdded()) {
            // commitAllowingStateLoss lets the replace run even after the state is saved, at the
            // cost of that change being lost if the activity is restored.
            getSupportFragmentManager().beginTransaction().replace(R.id.cc_fragment_content, mHomeFragment, "main").commitAllowingStateLoss();
        }
    }

    @Override
    public void onNetworkUsable() {
        super.onNetworkUsable();
    }

    @Override
    protected void showDefaultFragment() {
        // Views disabled by onNeedMeHelpCallReceive are enabled again before the home fragment is
        // shown.
        if(mHomeFragment != null && mHomeFragment.isAdded()) {
            mHomeFragment.setViewEnable(true);
        }
        showHomeFragment();
    }

    @Override
    public void onNeedMeHelpCallReceive() {
        super.onNeedMeHelpCallReceive();
        if(mHomeFragment != null && mHomeFragment.isAdded()) {
            mHomeFragment.setViewEnable(false);
        }
    }

    @Override
    public void onBackPressed() {
        // The exit dialog appears only when no fragment handled back. Confirming exits the app
        // through ActivityLifeCycleManager, and cancel only dismisses.
        if(!super.onFragmentBackPressed()) {
            AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setTitle(getString(R.string.dialog_exit_title));
            dialog.setMessage(getString(R.string.dialog_exit_message));
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_exit_btn),  new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityLifeCycleManager.getInstance().exitApp();
                }

            });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Flushes the tracking events queued during this activity's life, including the launch
        // events from onCreate.
        Tracker.flush();
    }

    @Override
    protected int getServicePendingType() {
        return ForegroundService.PENDING_TYPE_HOME;
    }
}
