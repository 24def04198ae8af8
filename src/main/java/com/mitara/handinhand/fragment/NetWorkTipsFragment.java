/*
 * Base fragment that manages a network-warning banner and its shadow; subclass layouts must
 * contain both under the ids network_warn_layout and network_warn_shadow. onViewCreated finds the
 * banner and makes a tap on it open NetworkSettingsActivity. onStart decides when the banner is
 * checked, and showOrHideNetworkErrorTips shows it whenever the app login is active but the
 * remote-assistance login is not. It also holds the title bar fields that subclasses fill in.
 */
package com.mitara.handinhand.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.mitara.handinhand.LoginInfo;
import com.mitara.handinhand.R;
import com.mitara.handinhand.activity.NetworkSettingsActivity;
import com.mitara.handinhand.business.NetworkManager;
import com.mitara.handinhand.business.RemoteAssistanceManager;
import com.mitara.handinhand.widget.TitleBarOs;

import java.lang.reflect.Field;

public class NetWorkTipsFragment extends Fragment {

    private View mNetworkWarnLayout;
    private View mShadow;
    protected TitleBarOs mTitle;
    protected View mBtnLeft;
    protected View mBtnRight;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onViewCreated runs after the subclass's onCreateView, so these lookups see the inflated
        // layout; both ids must exist, since showOrHideNetworkErrorTips uses the views without
        // null checks.
        mNetworkWarnLayout = view.findViewById(R.id.network_warn_layout);
        mShadow = view.findViewById(R.id.network_warn_shadow);
        mNetworkWarnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.network_warn_layout:
                        FragmentActivity activity = getActivity();
                        // Skips the launch when the fragment is detached or its activity is
                        // finishing.
                        if (activity != null && !activity.isFinishing()) {
                            Intent intent = new Intent(activity, NetworkSettingsActivity.class);
                            activity.startActivity(intent);
                        }
                        break;

                    default:
                        break;
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // With no network the banner is checked at once; otherwise the check is posted on the
        // banner view to run after 3 * 1000 = 3000 ms.
        if (!NetworkManager.getInstance().isNetworkAvailable()) {
            showOrHideNetworkErrorTips();
        }else{
            if (mNetworkWarnLayout != null) {
                mNetworkWarnLayout.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        showOrHideNetworkErrorTips();
                    }
                }, 3 * 1000);
            }
            
        }
    }

    public void showOrHideNetworkErrorTips() {
        // Visibility depends only on the two login states, not on network availability: logged in
        // to the app but not to remote assistance shows the banner and shadow, and any other
        // combination hides both.
        if (LoginInfo.getInstance().isLogin() && !RemoteAssistanceManager.getInstance().isLogin()) {
            mNetworkWarnLayout.setVisibility(View.VISIBLE);
            mShadow.setVisibility(View.VISIBLE);
        } else {
            mNetworkWarnLayout.setVisibility(View.GONE);
            mShadow.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Clears the support Fragment's private mChildFragmentManager field by reflection
            // after detach; if the field does not exist or cannot be set, the wrapped exception is
            // rethrown from onDetach.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
