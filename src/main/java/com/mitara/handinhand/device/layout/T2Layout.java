/*
 * Sets a DeviceInfo's body image to black or white T2 art and applies T2 button selectors and
 * side-button dimensions, leaving all other layout fields untouched.
 */
package com.mitara.handinhand.device.layout;

import com.mitara.handinhand.R;
import com.mitara.handinhand.device.DeviceInfo;
import com.mitara.handinhand.utils.Constants;

public class T2Layout implements IDeviceLayout{

    public void layoutAdapt(DeviceInfo data) {
        // Any colour that is not BLACK, such as STEEL, falls back to the white image.
        if  (data.mDeviceColor == Constants.DeviceColor.BLACK){
            data.setDeviceBackgroud(R.drawable.t2_black);
        } else {
            data.setDeviceBackgroud(R.drawable.t2_white);
        }

        data.setBackBackgroud(R.drawable.back_selector_t2);
        data.setHomeBackgroud(R.drawable.home_selector_t2);
        data.setMenuBackgroud(R.drawable.menu_selector_t2);

        data.setSideButtonInterval(R.dimen.side_button_interval_t2);
        data.setSideButtonMargin(R.dimen.side_button_margin_t2);
        data.setSideButtonMarginTop(R.dimen.side_button_margin_top_t2);
    }
}
