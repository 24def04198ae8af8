/*
 * Shows a network settings page with a Wi-Fi switch, a cellular data switch and a row that opens
 * the system Wi-Fi settings. initView sets the Wi-Fi switch from the current WifiManager state and
 * hands each switch to an enabler object. onStart and onStop then start and stop both enablers'
 * listening as a pair, and onDestroyView tears down the Wi-Fi enabler. Title text colours are
 * changed by reading each widget's private mTitle field through reflection.
 */
package com.mitara.handinhand.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mitara.handinhand.R;
import com.mitara.handinhand.business.MobileDataEnabler;
import com.mitara.handinhand.business.WifiEnabler;
import com.mitara.handinhand.utils.LogUtil;
import com.mitara.handinhand.utils.SmartisanApi;
import com.mitara.handinhand.widget.TitleBarOs;

import java.lang.reflect.Field;

import mitara.widget.SettingItemSwitch;
import mitara.widget.SettingItemText;

public class NetworkSettingsFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "NetworkSettingsFragment";
    private View mBtnRight;
    private SettingItemSwitch mViewWifiSwitch;
    private SettingItemSwitch mCellularDataSwitch;
    private SettingItemText mMore;
    private TitleBarOs mTitle;

    /**
     * Ids given to the two inner switch views in initView, replacing whatever ids the layout
     * assigned them.
     */
    private static final int ID_WLAN = 1;
    private static final int ID_CELLULAR = 2;

    /**
     * Created in initView and null until then, which the lifecycle methods check before use.
     */
    private WifiEnabler mWifiSwitchEnabler;
    private MobileDataEnabler mMobileDataEnabler;
    private Handler mHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View v = inflater.inflate(R.layout.fragment_setting, container, false);
        initTitleBar(v);
        initView(v);
        return v;
    }
    private void initTitleBar(View rootView) {
        mTitle = (TitleBarOs) rootView.findViewById(R.id.title_bar);
        mTitle.setTitle(R.string.network_settings_title);
        mTitle.setBackButtonText(R.string.cc_menu_title_back);
        mTitle.setLeftButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Back does nothing once the fragment is no longer attached.
            	Activity activity = getActivity();
            	if(activity != null) {
            		activity.onBackPressed();
            	}
            }
        });
        // The OK button on the right is hidden, because this page has no confirm action.
        mBtnRight = mTitle.getOkButton();
        mBtnRight.setVisibility(View.GONE);
    }

    private void initView(View rootView) {

        mViewWifiSwitch = (SettingItemSwitch) rootView.findViewById(R.id.settings_wlan);
        mCellularDataSwitch = (SettingItemSwitch) rootView.findViewById(R.id.settings_cellular);
        mMore = (SettingItemText) rootView.findViewById(R.id.settings_more);
        mMore.setOnClickListener(this);
        Context appContext = null;
        if(getActivity() != null) {   // getActivity() may be null.
        	appContext = getActivity().getApplicationContext();
        }
        // Without a context both flags stay false, which leaves the Wi-Fi switch unchecked and
        // disabled.
        boolean isEnabled = false;
        boolean isNeedSwitch = false;
        if(appContext != null) {
            final WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
            int wifiState = wifiManager.getWifiState();
            // Checked only in WIFI_STATE_ENABLED, and enabled only in ENABLED or DISABLED; for
            // example, during WIFI_STATE_ENABLING the switch is unchecked and cannot be toggled.
            isEnabled = wifiState == WifiManager.WIFI_STATE_ENABLED;
            isNeedSwitch = (wifiState == WifiManager.WIFI_STATE_DISABLED);
        }
        mViewWifiSwitch.getSwitch().setChecked(isEnabled);
        mViewWifiSwitch.getSwitch().setEnabled(isEnabled || isNeedSwitch);
        // The cellular switch starts checked regardless of the actual data state.
        mCellularDataSwitch.setChecked(true);
        
        mViewWifiSwitch.getSwitch().setId(ID_WLAN);
        mCellularDataSwitch.getSwitch().setId(ID_CELLULAR);
        
        mViewWifiSwitch.setTitle(R.string.network_settings_wlan);
        mCellularDataSwitch.setTitle(R.string.network_settings_cellular);
        mMore.setTitle(R.string.network_settings_more);

        // Each enabler receives the inner switch view; getActivity() may still be null here.
        mWifiSwitchEnabler = new WifiEnabler(getActivity(), mViewWifiSwitch.getSwitch());
        mMobileDataEnabler = new MobileDataEnabler(getActivity(), mCellularDataSwitch.getSwitch());
        // Both switch titles get one fixed colour, while the More row uses a colour state list so
        // its title colour follows view states such as pressed.
        int switch_color = getResources().getColor(R.color.country_edit);
        setWidgetTextColor(mViewWifiSwitch, switch_color);
        setWidgetTextColor(mCellularDataSwitch, switch_color);
        ColorStateList colors  = getResources().getColorStateList(R.color.item_text_colorlist);
        setWidgetTextColor(mMore, colors);
    }

    /**
     * getDeclaredField looks only at the widget's own runtime class, not its superclasses, so the
     * field must be declared there. Any failure, such as a missing field, a non-TextView value or
     * a null title, is logged and leaves the colour unchanged.
     */
    public void setWidgetTextColor(ViewGroup switchWidget, ColorStateList colors) {
        try {
            Class<?> ownerClass = switchWidget.getClass();
            Field titleField = ownerClass.getDeclaredField("mTitle");
            titleField.setAccessible(true);
            ((TextView)titleField.get(switchWidget)).setTextColor(colors);
        } catch (Exception e) {
            LogUtil.d(TAG, "setWidgetTextColor e = " + e);
        }
    }
    
    /**
     * Same reflective lookup as the ColorStateList overload, applying a single colour for every
     * state.
     */
    public void setWidgetTextColor(ViewGroup switchWidget, int color) {
        try {
            Class<?> ownerClass = switchWidget.getClass();
            Field titleField = ownerClass.getDeclaredField("mTitle");
            titleField.setAccessible(true);
            ((TextView)titleField.get(switchWidget)).setTextColor(color);
        } catch (Exception e) {
            LogUtil.d(TAG, "setWidgetTextColor e = " + e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration here is paired with unregistration in onStop, so the enablers listen only
        // between onStart and onStop.
        if (mWifiSwitchEnabler != null) {
            mWifiSwitchEnabler.registerReceiver();
        }
        if (mMobileDataEnabler != null) {
            mMobileDataEnabler.startObserve();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mWifiSwitchEnabler != null) {
            mWifiSwitchEnabler.unregisterReceiver();
        }
        if (mMobileDataEnabler != null) {
            mMobileDataEnabler.stopObserve();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the Wi-Fi enabler has a teardown step; the data enabler's observation already
        // stopped in onStop.
        if (mWifiSwitchEnabler != null) {
            mWifiSwitchEnabler.teardownSwitchBar();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.settings_more:
            // Opens the system Wi-Fi settings screen, passing an animation id array under the
            // SmartisanApi extra key and extra_outer set to false.
            Intent more = new Intent(Settings.ACTION_WIFI_SETTINGS);
            int[] anim = new int[]{33751042, 33751045};
            more.putExtra(SmartisanApi.Intent_EXTRA_SMARTISAN_ANIM_RESOURCE_ID, anim);
            more.putExtra("extra_outer", false);
            Activity activity = getActivity();
            // Without an attached activity the click is ignored.
            if(activity == null) {
            	break;
            }
            // A negative request code means no result is delivered back, so this acts like
            // startActivity; the transition is overridden right after the launch.
            activity.startActivityForResult(more, -1);
            activity.overridePendingTransition(33751043, 33751044);
            break;
        }
    }
}
