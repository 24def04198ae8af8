/*
 * Sets the Odin-named body image by colour, fixed button selectors, side-button and bottom spacing
 * on the given DeviceInfo, and hides the left, menu and back buttons.
 */
package com.mitara.handinhand.device.layout;

import com.mitara.handinhand.R;
import com.mitara.handinhand.device.DeviceInfo;
import com.mitara.handinhand.utils.Constants;

public class OdinLayout implements IDeviceLayout{
    public void layoutAdapt(DeviceInfo data) {
        // Only WINE_RED, COPPER_RED, LIGHT_GOLDEN and GOLDEN have their own image; for example, a
        // WHITE device gets odin_black.
        if  (data.mDeviceColor == Constants.DeviceColor.WINE_RED){
            data.setDeviceBackgroud(R.drawable.odin_red);
        } else if (data.mDeviceColor == Constants.DeviceColor.COPPER_RED) {
            data.setDeviceBackgroud(R.drawable.odin_copper_red);
        } else if (data.mDeviceColor == Constants.DeviceColor.LIGHT_GOLDEN) {
            data.setDeviceBackgroud(R.drawable.odin_light_golden);
        } else if (data.mDeviceColor == Constants.DeviceColor.GOLDEN) {
            data.setDeviceBackgroud(R.drawable.odin_golden);
        } else {
            data.setDeviceBackgroud(R.drawable.odin_black);
        }

        data.setBackBackgroud(R.drawable.back_selector_u1);
        data.setHomeBackgroud(R.drawable.home_selector_u1);
        data.setMenuBackgroud(R.drawable.menu_selector_u1);

        data.setSideButtonInterval(R.dimen.side_button_interval_odin);
        data.setSideButtonMargin(R.dimen.side_button_margin_odin);
        data.setSideButtonMarginTop(R.dimen.side_button_margin_top_odin);

        data.setBottomMarginTop(R.dimen.bottom_margin_bottom_odin);

        // No desktop size or round-corner setting is made, so those DeviceInfo fields keep
        // whatever values they had before this call.
        data.setLeftButtonShow(false);
        data.setMenuButtonShow(false);
        data.setBackButtonShow(false);
    }
}
