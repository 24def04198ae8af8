package com.mitara.handinhand;

import android.content.Context;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.view.Display;

/**
 * Caches the real size of the default display once per process. Later calls ignore their context
 * argument.
 */
public class DisplayHelper {

    private static Point sPoint;

    private DisplayHelper() {
    }

    public static DisplayHelper getInstance() {
        return DisplayHelper.InstanceHolder.HELPER;
    }

    private static class InstanceHolder {
        private static DisplayHelper HELPER = new DisplayHelper();
    }


    /**
     * If the display service or the default display is unavailable, a 0x0 point is cached and
     * returned from then on.
     */
    public Point getDisplaySize(Context context) {
        if (sPoint == null) {
            sPoint = new Point();
            DisplayManager displayManager =
                    (DisplayManager) context.getApplicationContext().getSystemService(Context.DISPLAY_SERVICE);
            if (displayManager != null) {
                Display display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
                if (display != null) {
                    display.getRealSize(sPoint);
                }
            }
            return sPoint;
        } else {
            return sPoint;
        }
    }

    public int getDisplayWidth(Context context) {
        return getDisplaySize(context).x;
    }

    public int getDisplayHeight(Context context) {
        return getDisplaySize(context).y;
    }

}
