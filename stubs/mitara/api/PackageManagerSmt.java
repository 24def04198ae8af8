// Stand-in for the maker's platform SDK class mitara.api.PackageManagerSmt: the ROM's switch that
// keeps a package's task running (not cleared with recent tasks) while enabled. The platform has
// no public call for it, so this stand-in only logs the request.
package mitara.api;

import android.content.pm.PackageManager;
import android.util.Log;

public class PackageManagerSmt {
    private static final PackageManagerSmt sInstance = new PackageManagerSmt();

    public static PackageManagerSmt getInstance() {
        return sInstance;
    }

    public void setTaskPersist(PackageManager pm, String packageName, boolean enable) {
        Log.i("PackageManagerSmt", "task persist " + packageName + " = " + enable);
    }
}
