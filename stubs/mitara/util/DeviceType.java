// Stand-in for the maker's platform SDK enum mitara.util.DeviceType: the maker's phone models.
// THIS is the model this program runs on, found by matching Build.DEVICE, Build.PRODUCT or
// Build.MODEL (ignoring case) against the constants' names when the class loads; anything else
// is UNKNOWN. To play a model, set those Build values before first use (on Robolectric, e.g.
// ShadowBuild.setDevice("ocean")), or assign THIS.
package mitara.util;

import android.os.Build;

public enum DeviceType {
    T1, T2, U1, M1, M1L, BONO, ODIN, OSBORN, OSCAR, TRIDENT, OCEAN, DELTA, ATOLL, DARWIN, UNKNOWN;

    /** Not final, so a run can pick another model after the class has loaded. */
    public static DeviceType THIS = fromBuild();

    /** True when this device is one of the given models. */
    public static boolean is(DeviceType... types) {
        for (DeviceType type : types) {
            if (type == THIS) {
                return true;
            }
        }
        return false;
    }

    private static DeviceType fromBuild() {
        for (String value : new String[] {Build.DEVICE, Build.PRODUCT, Build.MODEL}) {
            for (DeviceType type : values()) {
                if (type != UNKNOWN && type.name().equalsIgnoreCase(value)) {
                    return type;
                }
            }
        }
        return UNKNOWN;
    }
}
