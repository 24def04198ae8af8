package com.mitara.handinhand;

/**
 * Permission name strings, grouped like the platform's Manifest.permission class.
 */
public final class Manifest {
    public static final class permission {
        public static final String LAUNCH_HANDINHAND ="com.mitara.permission.LAUNCH_HANDINHAND";
        public static final String READ_PROVIDER = "com.mitara.handinhand.permission.READ_PROVIDER";
    }
}
