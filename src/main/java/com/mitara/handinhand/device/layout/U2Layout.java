/*
 * Sets a black or white body image, the u1 button selectors and the T3L side-button and bottom
 * dimensions on the given DeviceInfo, and moves the voice button to the left.
 */
package com.mitara.handinhand.device.layout;

import com.mitara.handinhand.R;
import com.mitara.handinhand.device.DeviceInfo;
import com.mitara.handinhand.utils.Constants;

public class U2Layout implements IDeviceLayout{
    public void layoutAdapt(DeviceInfo data) {
        if  (data.mDeviceColor == Constants.DeviceColor.BLACK){
            data.setDeviceBackgroud(R.drawable.u1_black);
        } else {
            data.setDeviceBackgroud(R.drawable.u1_white);
        }

        data.setBackBackgroud(R.drawable.back_selector_u1);
        data.setHomeBackgroud(R.drawable.home_selector_u1);
        data.setMenuBackgroud(R.drawable.menu_selector_u1);

        data.setSideButtonInterval(R.dimen.side_button_interval_t3l);
        data.setSideButtonMargin(R.dimen.side_button_margin_t3l);
        data.setSideButtonMarginTop(R.dimen.side_button_margin_top_t3l);

        data.setBottomMarginTop(R.dimen.bottom_margin_bottom_t3l);

        // U2 is the only layout here that calls setVoiceButtonLeft; the button visibility flags
        // are left unchanged.
        data.setVoiceButtonLeft(true);
    }
}
