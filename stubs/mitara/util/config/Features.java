// Stand-in for the maker's platform SDK class mitara.util.config.Features: the ROM's feature and
// hardware facts. The device colour comes from the system property ro.mitara.device_color ("" when
// unset); the US feature (the callers then skip the caller ID lookup) is on when the global setting
// mitara_feature_us is 1.
package mitara.util.config;

import android.content.Context;
import android.os.SystemProperties;
import android.provider.Settings;

public class Features {

    public static String getDeviceColor() {
        return SystemProperties.get("ro.mitara.device_color", "");
    }

    public static boolean isFeatureUSEnabled(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), "mitara_feature_us", 0) == 1;
    }
}
