/*
 * Configures a DeviceInfo for the Trident-named model. A colour branch sets the body image and
 * conner mask together. Then come the shared selectors, Trident spacing, and a desktop height and
 * top margin of its own alongside the common width. Finally it hides all four controllable buttons
 * and enables round corners.
 */
package com.mitara.handinhand.device.layout;

import com.mitara.handinhand.R;
import com.mitara.handinhand.device.DeviceInfo;
import com.mitara.handinhand.utils.Constants;

public class TridentLayout implements IDeviceLayout{
    public void layoutAdapt(DeviceInfo data) {
        if  (data.mDeviceColor == Constants.DeviceColor.WINE_RED){
            data.setDeviceBackgroud(R.drawable.trident_white);
            data.setConnerMask(R.drawable.trident_white_conner);
        } else if (data.mDeviceColor == Constants.DeviceColor.BLUE) {
            data.setDeviceBackgroud(R.drawable.trident_blue);
            data.setConnerMask(R.drawable.trident_blue_conner);
        } else if (data.mDeviceColor == Constants.DeviceColor.WHITE) {
            data.setDeviceBackgroud(R.drawable.trident_white);
            data.setConnerMask(R.drawable.trident_white_conner);
        } else {
            // BLACK and any other unmatched colour, for example GOLDEN, take the black image and
            // mask.
            data.setDeviceBackgroud(R.drawable.trident_black);
            data.setConnerMask(R.drawable.trident_black_conner);
        }

        data.setBackBackgroud(R.drawable.back_selector_u1);
        data.setHomeBackgroud(R.drawable.home_selector_u1);
        data.setMenuBackgroud(R.drawable.menu_selector_u1);

        data.setSideButtonInterval(R.dimen.side_button_interval_trident);
        data.setSideButtonMargin(R.dimen.side_button_margin_odin);
        data.setSideButtonMarginTop(R.dimen.side_button_margin_top_trident);

        data.setBottomMarginTop(R.dimen.bottom_margin_bottom_trident);

        // Width reuses the shared desktop_width_18_9 value, while height and top margin come from
        // trident dimensions.
        data.setDesktopWidth(R.dimen.desktop_width_18_9);
        data.setDesktopHeight(R.dimen.desktop_height_trident);
        data.setDesktopMarginTop(R.dimen.desktop_margin_top_trident);

        data.setLeftButtonShow(false);
        data.setMenuButtonShow(false);
        data.setBackButtonShow(false);
        // Trident is the only layout here that also hides the home button.
        data.setHomeButtonShow(false);

        data.setRoundCorner(true);
    }
}
