/*
 * Applies every T3 setting, then swaps in the default device background; the super call must come
 * first or T3's colour choice would overwrite it.
 */
package com.mitara.handinhand.device.layout;

import com.mitara.handinhand.R;
import com.mitara.handinhand.device.DeviceInfo;

public class DefaultLayout extends T3Layout {

    @Override
    public void layoutAdapt(DeviceInfo data) {
        super.layoutAdapt(data);
        data.setDeviceBackgroud(R.drawable.smartisan_default);
    }
}
