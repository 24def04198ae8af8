/*
 * Passes each level's tag and message unchanged to android.util.Log, one static method per level,
 * with no filtering or formatting of its own.
 */
package com.mitara.handinhand.utils;

import android.util.Log;

/**
 * The log sink behind LogUtil: writes to the platform log.
 */
public class LogTool {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}
