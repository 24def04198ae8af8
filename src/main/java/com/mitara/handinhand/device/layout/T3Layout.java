/*
 * Applies the T3-named body image chosen by colour, the shared u1 button selectors and the T3
 * side-button and bottom dimensions, then hides the menu and back buttons. DefaultLayout extends
 * this class and reuses every step except the body image.
 */
package com.mitara.handinhand.device.layout;

import com.mitara.handinhand.R;
import com.mitara.handinhand.device.DeviceInfo;
import com.mitara.handinhand.utils.Constants;

public class T3Layout implements IDeviceLayout{
    public void layoutAdapt(DeviceInfo data) {
        // BLACK, GOLDEN and STEEL each get their own image; all other colours get t3_white.
        if  (data.mDeviceColor == Constants.DeviceColor.BLACK){
            data.setDeviceBackgroud(R.drawable.t3_black);
        } else if(data.mDeviceColor == Constants.DeviceColor.GOLDEN) {
            data.setDeviceBackgroud(R.drawable.t3_golden);
        } else if(data.mDeviceColor == Constants.DeviceColor.STEEL) {
            data.setDeviceBackgroud(R.drawable.t3_steel);
        } else {
            data.setDeviceBackgroud(R.drawable.t3_white);
        }

        data.setBackBackgroud(R.drawable.back_selector_u1);
        data.setHomeBackgroud(R.drawable.home_selector_u1);
        data.setMenuBackgroud(R.drawable.menu_selector_u1);

        data.setSideButtonInterval(R.dimen.side_button_interval_t3);
        data.setSideButtonMargin(R.dimen.side_button_margin_t3);
        data.setSideButtonMarginTop(R.dimen.side_button_margin_top_t3);

        data.setBottomMarginTop(R.dimen.bottom_margin_bottom_t3);

        // Desktop sizes are never set here, so both T3 and DefaultLayout keep their prior desktop
        // values.
        data.setMenuButtonShow(false);
        data.setBackButtonShow(false);
    }
}
