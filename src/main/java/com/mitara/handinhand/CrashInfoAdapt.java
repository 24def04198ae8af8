package com.mitara.handinhand;

public class CrashInfoAdapt {
    /**
     * Installs the handler process-wide, for every thread that has no handler of its own.
     */
    public static void handle(Thread.UncaughtExceptionHandler handler) {
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }
}
