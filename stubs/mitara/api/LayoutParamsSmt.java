// Stand-in for the maker's platform SDK class mitara.api.LayoutParamsSmt: sets the ROM's own
// input flag on a window's layout params (FloattingView marks its overlay window with it). The
// platform's WindowManager.LayoutParams has no public field for it, so the params stay unchanged.
package mitara.api;

import android.util.Log;
import android.view.WindowManager;

public class LayoutParamsSmt {
    private static final LayoutParamsSmt sInstance = new LayoutParamsSmt();

    public static LayoutParamsSmt getInstance() {
        return sInstance;
    }

    public void setSMFlagInputWindowHandle(WindowManager.LayoutParams params, int flag) {
        Log.d("LayoutParamsSmt", "input window flag " + flag + " not kept: no public field");
    }
}
