/*
 * Contract for filling a DeviceInfo with one device model's drawable and dimension resources.
 */
package com.mitara.handinhand.device.layout;

import com.mitara.handinhand.device.DeviceInfo;

public interface IDeviceLayout {
    public void layoutAdapt(DeviceInfo data);
}
