/*
 * Chooses a black, beige or white U1 body image and applies the u1 button selectors and
 * side-button dimensions to a DeviceInfo; nothing else is changed.
 */
package com.mitara.handinhand.device.layout;

import com.mitara.handinhand.R;
import com.mitara.handinhand.device.DeviceInfo;
import com.mitara.handinhand.utils.Constants;

public class U1Layout implements IDeviceLayout{
    public void layoutAdapt(DeviceInfo data) {
        // BEIGE is checked only in this layout; any colour besides BLACK and BEIGE gets u1_white.
        if  (data.mDeviceColor == Constants.DeviceColor.BLACK){
            data.setDeviceBackgroud(R.drawable.u1_black);
        } else if (data.mDeviceColor == Constants.DeviceColor.BEIGE) {
            data.setDeviceBackgroud(R.drawable.u1_beige);
        } else {
            data.setDeviceBackgroud(R.drawable.u1_white);
        }

        data.setBackBackgroud(R.drawable.back_selector_u1);
        data.setHomeBackgroud(R.drawable.home_selector_u1);
        data.setMenuBackgroud(R.drawable.menu_selector_u1);

        data.setSideButtonInterval(R.dimen.side_button_interval_u1);
        data.setSideButtonMargin(R.dimen.side_button_margin_u1);
        data.setSideButtonMarginTop(R.dimen.side_button_margin_top_u1);
    }
}
