// Stand-in for the maker's platform SDK class mitara.app.appstore.AutoUpdateUtils: the client of
// the maker's app store update check, which is not rebuilt here. It reports that no update exists.
package mitara.app.appstore;

import android.app.Activity;
import android.util.Log;

public class AutoUpdateUtils {
    private static final String TAG = "AutoUpdateUtils";
    private static final AutoUpdateUtils sInstance = new AutoUpdateUtils();

    public static AutoUpdateUtils getInstance() {
        return sInstance;
    }

    public void checkUpdate(Activity activity, String packageName) {
        Log.i(TAG, "no update for " + packageName);
    }
}
