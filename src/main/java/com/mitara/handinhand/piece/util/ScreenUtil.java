/*
 * Converts dp and sp values to pixels, and pixels to dp, using density and scaled density read
 * from the application instance when the class loads, or later through init; dip2px with a context
 * reads the density afresh instead.
 */
package com.mitara.handinhand.piece.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.mitara.handinhand.HIHApp;

public class ScreenUtil {
    public static float density;
    public static Context context;
    public static float scaleDensity;

    static {
        init(HIHApp.getInstance());
    }

    public static int dip2px(float dpValue) {
        // Adding 0.5 before the cast rounds positive results to the nearest integer, e.g. 10 dp at
        // density 2.75 gives 27.5 + 0.5 = 28; negative results are cut toward zero after the
        // shift.
        return (int) (dpValue * density + 0.5F);
    }

    public static int dip2px(Context context, float dpValue) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * density + 0.5F);
    }

    public static int px2dip(float pxValue) {
        return (int) (pxValue / density + 0.5F);
    }

    public static int sp2px(float spValue) {
        return (int) (spValue * scaleDensity + 0.5F);
    }

    public static void init(Context ctx) {
        if (ctx == null) {
            return;
        }
        context = ctx;
        Resources resources = context.getApplicationContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        density = metrics.density;
        scaleDensity = metrics.scaledDensity;

    }
}
