/*
 * A logging wrapper that prefixes tags with "hih_", so getTAG("ContactCache") gives
 * "hih_ContactCache". With DEBUG false, only e(tag, msg) and w(tag, msg) write anything, and they
 * go straight to android.util.Log. Every other method is gated on DEBUG and, apart from e(tag,
 * msg, t), goes through LogTool.
 */
package com.mitara.handinhand.utils;

import android.util.Log;

public class LogUtil {
    private static final String LOG_TAG = "hih";
    private static final boolean DEBUG = false;

    private static String getTAG(String tag) {
        return LOG_TAG + "_" + tag;
    }
    /**
     * The one-argument variants log under the bare "hih" tag, without the underscore suffix.
     */
    public static void d(String msg) {
        // only debug mode
        if (DEBUG) {
            LogTool.d(LOG_TAG, msg);
        }
    }
    public static void d(String tag, String msg) {
        // only debug mode
        if (DEBUG) {
            LogTool.d(getTAG(tag), msg);
        }
    }

    public static void i(String msg) {
        // only debug mode
        if (DEBUG) {
            LogTool.i(LOG_TAG, msg);
        }
    }

    public static void i(String tag, String msg) {
        // only debug mode
        if (DEBUG) {
            LogTool.i(getTAG(tag), msg);
        }
    }

    public static void e(String msg) {
        // only debug mode
        if (DEBUG) {
            LogTool.e(LOG_TAG, msg);
        }
    }

    public static void e(String tag, String msg) {
        // Alway log
        Log.e(getTAG(tag), msg);
    }

    public static void w(String tag, String msg) {
        // Alway log
        Log.w(getTAG(tag), msg);
    }

    public static void w(String msg) {
        // only debug mode
        if (DEBUG) {
            LogTool.w(LOG_TAG, msg);
        }
    }

    /**
     * Unlike e(tag, msg), this variant with a throwable is gated on DEBUG, so with DEBUG false the
     * exception is not logged.
     */
    public static void e(String tag, String msg, Throwable t) {
        // only debug mode
        if (DEBUG) {
            Log.e(getTAG(tag), msg, t);
        }
    }
}
