/*
 * Picks the black or white T1 body image and sets T1-specific button selectors and side-button
 * dimensions; no bottom margin, desktop or visibility values are set.
 */
package com.mitara.handinhand.device.layout;

import com.mitara.handinhand.R;
import com.mitara.handinhand.device.DeviceInfo;
import com.mitara.handinhand.utils.Constants;

public class T1Layout implements IDeviceLayout{

    public void layoutAdapt(DeviceInfo data) {
        // Only BLACK selects the black image; every other colour, including GOLDEN, gets white.
        if  (data.mDeviceColor == Constants.DeviceColor.BLACK){
            data.setDeviceBackgroud(R.drawable.t1_black);
        } else {
            data.setDeviceBackgroud(R.drawable.t1_white);
        }

        data.setBackBackgroud(R.drawable.back_selector_t1);
        data.setHomeBackgroud(R.drawable.home_selector_t1);
        data.setMenuBackgroud(R.drawable.menu_selector_t1);

        data.setSideButtonInterval(R.dimen.side_button_interval_t1);
        data.setSideButtonMargin(R.dimen.side_button_margin_t1);
        data.setSideButtonMarginTop(R.dimen.side_button_margin_top_t1);
    }
}
