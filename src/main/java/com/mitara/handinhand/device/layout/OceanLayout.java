/*
 * Fills a DeviceInfo with the drawable and dimension resource ids for one device model. It picks
 * the body image from the device colour, then sets fixed button images, side-button spacing,
 * bottom margin, desktop size and which buttons are visible.
 */
package com.mitara.handinhand.device.layout;

import com.mitara.handinhand.R;
import com.mitara.handinhand.device.DeviceInfo;
import com.mitara.handinhand.utils.Constants;

public class OceanLayout implements IDeviceLayout{
    public void layoutAdapt(DeviceInfo data) {
        // Colours other than WINE_RED, BLUE and WHITE, including any unknown value, fall through
        // to the black image.
        if  (data.mDeviceColor == Constants.DeviceColor.WINE_RED){
            data.setDeviceBackgroud(R.drawable.ocean_red);
        } else if (data.mDeviceColor == Constants.DeviceColor.BLUE) {
            data.setDeviceBackgroud(R.drawable.ocean_blue);
        } else if (data.mDeviceColor == Constants.DeviceColor.WHITE) {
            data.setDeviceBackgroud(R.drawable.ocean_white);
        } else {
            data.setDeviceBackgroud(R.drawable.ocean_black);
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

        // Menu and back buttons are shown here while the left button stays hidden; the home button
        // flag is not touched, so it keeps whatever value DeviceInfo already held.
        data.setLeftButtonShow(false);
        data.setMenuButtonShow(true);
        data.setBackButtonShow(true);
    }
}
