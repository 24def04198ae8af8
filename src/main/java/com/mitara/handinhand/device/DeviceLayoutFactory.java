/*
 * Chooses the per-device layout adapter for a DeviceInfo. A static table, filled once when the
 * class loads, maps each DeviceType code to a single adapter instance shared by all callers.
 * initDeviceInfo looks up the adapter by the info's type and lets it fill in the info.
 */
package com.mitara.handinhand.device;

import android.util.SparseArray;

import com.mitara.handinhand.device.layout.DefaultLayout;
import com.mitara.handinhand.device.layout.IDeviceLayout;
import com.mitara.handinhand.device.layout.OceanLayout;
import com.mitara.handinhand.device.layout.OdinLayout;
import com.mitara.handinhand.device.layout.OsbornLayout;
import com.mitara.handinhand.device.layout.OscarLayout;
import com.mitara.handinhand.device.layout.T1Layout;
import com.mitara.handinhand.device.layout.T2Layout;
import com.mitara.handinhand.device.layout.T3LLayout;
import com.mitara.handinhand.device.layout.T3Layout;
import com.mitara.handinhand.device.layout.TridentLayout;
import com.mitara.handinhand.device.layout.U1Layout;
import com.mitara.handinhand.device.layout.U2Layout;

public class DeviceLayoutFactory {
    /**
     * Keys are DeviceType int codes; DELTA, ATOLL and DARWIN have no entry, so they get the U1
     * adapter through the fallback below.
     */
    private static SparseArray<IDeviceLayout> mLayouts = new SparseArray<IDeviceLayout>();
    static {
        mLayouts.put(DeviceType.U1, new U1Layout());
        mLayouts.put(DeviceType.T1, new T1Layout());
        mLayouts.put(DeviceType.T2, new T2Layout());
        mLayouts.put(DeviceType.T3, new T3Layout());
        mLayouts.put(DeviceType.T3L, new T3LLayout());
        mLayouts.put(DeviceType.U2, new U2Layout());
        mLayouts.put(DeviceType.ODIN, new OdinLayout());
        mLayouts.put(DeviceType.OSBORN, new OsbornLayout());
        mLayouts.put(DeviceType.OSCAR, new OscarLayout());
        mLayouts.put(DeviceType.TRIDENT, new TridentLayout());
        mLayouts.put(DeviceType.OCEAN, new OceanLayout());
        // UNKNOWN (-1) gets its own adapter, so the fallback is used only for codes missing from
        // this table.
        mLayouts.put(DeviceType.UNKNOWN, new DefaultLayout());
    }

    public static void initDeviceInfo(DeviceInfo deviceInfo) {
        IDeviceLayout layout = mLayouts.get(deviceInfo.getDeviceType());
        // Example: type 11 (DELTA) finds nothing here and is laid out as U1.
        if(layout == null){
            layout = mLayouts.get(DeviceType.U1);
        }
        // Only a null U1 entry would fail this test, and the static block registers one.
        if(layout != null){
            layout.layoutAdapt(deviceInfo);
        }
    }
}
