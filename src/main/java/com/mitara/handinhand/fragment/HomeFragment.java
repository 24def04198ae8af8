/*
 * Shows the home screen with two image buttons that open the ask-for-help and offer-help
 * activities, plus a title bar whose right button switches between login and logout. onCreateView
 * builds the title bar and views, then registers the fragment as a LoginInfo listener, which
 * onDestroyView removes again. onLogin, onLogout and onResume all relabel the title button through
 * freshLoginStatus. Logout goes through a confirmation dialog, which is refused while a remote
 * session is connected. A flag carries the user's confirmation to onLogout, so the success toast
 * appears only for logouts started from that dialog. The network-warning banner and the mTitle,
 * mBtnLeft and mBtnRight fields come from the NetWorkTipsFragment base.
 */
package com.mitara.handinhand.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitara.handinhand.LoginInfo;
import com.mitara.handinhand.R;
import com.mitara.handinhand.activity.AbsBaseFragmentActivity;
import com.mitara.handinhand.activity.ClientActivity;
import com.mitara.handinhand.activity.HelperOtherActivity;
import com.mitara.handinhand.activity.HomeActivity;
import com.mitara.handinhand.business.RemoteAssistanceManager;
import com.mitara.handinhand.utils.SmartisanApi;
import com.mitara.handinhand.utils.TrackerUtils;
import com.mitara.handinhand.utils.UINotifyUtils;
import com.mitara.handinhand.widget.TitleBarOs;

public class HomeFragment extends NetWorkTipsFragment implements View.OnClickListener, LoginInfo.LoginListener {
    private ImageView mBtnRequestHelp;
    private ImageView mBtnOfferHelp;
    /**
     * Built on the first logout attempt and reused afterwards, so the builder and its
     * positive-button listener are created only once.
     */
    private Dialog mLogoutDialog;
    /**
     * Set when the user confirms the logout dialog and cleared by onLogout, so the logout-success
     * toast is shown once, and only after a logout confirmed here; logouts reported from elsewhere
     * leave it false.
     */
    private boolean mShowLogoutTip = false;
    private View mRoot;
    private TextView mUserdebugTip;
    private TextView mDeveloperInfo;
    private TextView mLoginInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.fragment_home, container, false);
        initTitleBar();
        initViews();
        // Registered only after initTitleBar has assigned mBtnRight, so a login callback that
        // arrives early can already relabel the button; the matching unregister is in
        // onDestroyView.
        LoginInfo.getInstance().registerLoginListener(this);
        return mRoot;
    }

    private void initTitleBar() {
        mTitle = (TitleBarOs) mRoot.findViewById(R.id.title_bar);
        mTitle.setTitle(R.string.home_title);
        TextView home_title = (TextView) mTitle.getTitle();
        home_title.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HomeActivity activity = (HomeActivity) getActivity();
            }
        });

        // mTitle, mBtnLeft and mBtnRight are inherited fields; freshLoginStatus and setViewEnable
        // rely on them being assigned here first.
        mBtnLeft = mTitle.getBackButton();
        mBtnRight = mTitle.getOkButton();
        mBtnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The one button serves both actions by reading the login state at click time
                // rather than its label, so it acts on the real state even if the label is stale.
                if (LoginInfo.getInstance().isLogin()) {
                    logout();
                } else {
                    TrackerUtils.onClickOncePerDayByPhone("click_login");
                    ((AbsBaseFragmentActivity)getActivity()).toLogin();
                }
            }
        });
        // INVISIBLE rather than GONE keeps the left button's space in the title bar layout while
        // hiding it.
        mBtnLeft.setVisibility(View.INVISIBLE);
        mBtnRight.setVisibility(View.VISIBLE);
    }

    private void initViews() {
        mBtnRequestHelp = (ImageView) mRoot.findViewById(R.id.btn_request_help);
        mBtnRequestHelp.setOnClickListener(this);
        mBtnOfferHelp = (ImageView) mRoot.findViewById(R.id.btn_offer_help);
        mBtnOfferHelp.setOnClickListener(this);

        mUserdebugTip = (TextView) mRoot.findViewById(R.id.userdebug_tip);
        mDeveloperInfo = (TextView) mRoot.findViewById(R.id.userdebug_developer);
        mLoginInfo = (TextView) mRoot.findViewById(R.id.userdebug_login_info);

        TextView tvHomeTitle = (TextView) mRoot.findViewById(R.id.home_message);
        TextView tvBtnHelpText = (TextView) mRoot.findViewById(R.id.text_request_help);
        TextView tvBtnOfferText = (TextView) mRoot.findViewById(R.id.text_offer_help);
        // Each text view gets an upper size limit from a dimension resource; the two button labels
        // share one limit.
        SmartisanApi.setMaxTextSize(tvHomeTitle,
                getResources().getDimension(R.dimen.home_msssage_max_text_size));
        SmartisanApi.setMaxTextSize(tvBtnHelpText,
                getResources().getDimension(R.dimen.home_help_btn_max_text_size));
        SmartisanApi.setMaxTextSize(tvBtnOfferText,
                getResources().getDimension(R.dimen.home_help_btn_max_text_size));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_request_help:
                // Only the analytics event name depends on the login state; either way the same
                // activity starts, so logged-out users can still reach it.
                if (LoginInfo.getInstance().isLogin()) {
                    TrackerUtils.onClickOncePerDayByPhone("click_to_ask_help_login");
                } else {
                    TrackerUtils.onClickOncePerDayByPhone("click_to_ask_help_logout");
                }
                Intent requestHelper = new Intent(getActivity(), ClientActivity.class);
                startActivity(requestHelper);
                break;
            case R.id.btn_offer_help:
                if (LoginInfo.getInstance().isLogin()) {
                    TrackerUtils.onClickOncePerDayByPhone("click_to_offer_help_login");
                } else {
                    TrackerUtils.onClickOncePerDayByPhone("click_to_offer_help_logout");
                }
                Intent offerHelper = new Intent(getActivity(), HelperOtherActivity.class);
                startActivity(offerHelper);
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the login state on every resume, so the label is correct even if no listener
        // callback ran since the last resume.
        freshLoginStatus(LoginInfo.getInstance().isLogin());
        showDebugInfoIfDeveloperMode();
    }

    /*** Enables or disables the two help buttons and the title bar's login button. */
    public void setViewEnable(boolean enable) {
        mBtnRequestHelp.setEnabled(enable);
        mBtnOfferHelp.setEnabled(enable);
        mTitle.updateOkButtonEnableState(enable);
    }

    private void logout() {
        // While a remote session is connected, logout is refused with a toast and no dialog is
        // shown.
        if (RemoteAssistanceManager.getInstance().isRemoteConnected()) {
            UINotifyUtils.showToast(R.string.in_use);
        } else {
            if (mLogoutDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                        AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                builder.setMessage(R.string.message_logout)
                        .setTitle(R.string.btn_logout)
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                TrackerUtils.onClickOncePerDayByPhone("click_logout");
                                // After the logout call, the banner is re-evaluated at once; the
                                // flag set next is what onLogout reads to show the success toast.
                                LoginInfo.getInstance().logout(getActivity());
                                showOrHideNetworkErrorTips();
                                mShowLogoutTip = true;
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null);
                mLogoutDialog = builder.create();
            }
            mLogoutDialog.show();
        }
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LoginInfo.getInstance().unregisterLoginListener(this);
    }

    @Override
    public void onLogin() {
        freshLoginStatus(true);
    }

    @Override
    public void onLogout() {
        // Logs the remote-assistance manager out whenever the app login ends, whatever triggered
        // it.
        RemoteAssistanceManager.getInstance().logout();
        freshLoginStatus(false);
        if (mShowLogoutTip) {
            mShowLogoutTip = false;
            UINotifyUtils.showToast(R.string.logout_success);
        }
    }

    private void freshLoginStatus(boolean isLogin) {
        // Guards against calls that arrive before initTitleBar has assigned mBtnRight; the label
        // itself is set through mTitle. For example, true shows btn_logout and false shows
        // cc_login.
        if (mBtnRight != null) {
            mTitle.setOkButtonText(isLogin ? R.string.btn_logout : R.string.cc_login);
        }
    }

    public void showDebugInfoIfDeveloperMode() {
        // Returns early when the fragment is detached; otherwise all three debug text views are
        // hidden on every call.
        if (getActivity() == null) {
            return;
        }
        mUserdebugTip.setVisibility(View.GONE);
        mLoginInfo.setVisibility(View.GONE);
        mDeveloperInfo.setVisibility(View.GONE);
    }

}
