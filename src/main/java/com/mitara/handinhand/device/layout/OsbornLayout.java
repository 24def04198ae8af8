/*
 * Configures a DeviceInfo for the Osborn-named model. Each colour branch sets a body image
 * together with its matching conner mask. The shared button selectors, spacing, desktop dimensions
 * and button visibility follow, and round corners are switched on last.
 */
package com.mitara.handinhand.device.layout;

import com.mitara.handinhand.R;
import com.mitara.handinhand.device.DeviceInfo;
import com.mitara.handinhand.utils.Constants;

public class OsbornLayout implements IDeviceLayout{
    public void layoutAdapt(DeviceInfo data) {
        // Background and conner mask are set as a pair in every branch, so both always come from
        // the same colour; unmatched colours such as BLUE get the black pair.
        if  (data.mDeviceColor == Constants.DeviceColor.WINE_RED){
            data.setDeviceBackgroud(R.drawable.osborn_red);
            data.setConnerMask(R.drawable.osborn_red_conner);
        } else if (data.mDeviceColor == Constants.DeviceColor.LIGHT_GOLDEN) {
            data.setDeviceBackgroud(R.drawable.osborn_light_gold);
            data.setConnerMask(R.drawable.osborn_light_gold_conner);
        } else if (data.mDeviceColor == Constants.DeviceColor.WHITE) {
            data.setDeviceBackgroud(R.drawable.osborn_white);
            data.setConnerMask(R.drawable.osborn_white_conner);
        } else {
            data.setDeviceBackgroud(R.drawable.osborn_black);
            data.setConnerMask(R.drawable.osborn_black_conner);
        }

        data.setBackBackgroud(R.drawable.back_selector_u1);
        data.setHomeBackgroud(R.drawable.home_selector_u1);
        data.setMenuBackgroud(R.drawable.menu_selector_u1);

        data.setSideButtonInterval(R.dimen.side_button_interval_osborn);
        data.setSideButtonMargin(R.dimen.side_button_margin_odin);
        data.setSideButtonMarginTop(R.dimen.side_button_margin_top_osborn);

        data.setBottomMarginTop(R.dimen.bottom_margin_bottom_osborn);

        data.setDesktopWidth(R.dimen.desktop_width_18_9);
        data.setDesktopHeight(R.dimen.desktop_height_18_9);
        data.setDesktopMarginTop(R.dimen.desktop_margin_top_18_9);

        data.setLeftButtonShow(false);
        data.setMenuButtonShow(false);
        data.setBackButtonShow(false);

        // Turned on together with the conner masks set above; layouts that never call this leave
        // the flag at its prior value.
        data.setRoundCorner(true);
    }
}
