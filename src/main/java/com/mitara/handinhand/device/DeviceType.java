/*
 * Translates the build's device enum into this app's int codes and answers two questions that
 * depend on the order of those codes.
 */
package com.mitara.handinhand.device;

public class DeviceType {

    public static final int T1 = 0;
    public static final int U1 = 1;
    public static final int T2 = 2;
    public static final int T3 = 3;
    public static final int T3L = 4;
    public static final int U2 = 5;
    public static final int ODIN = 6;
    public static final int OSBORN = 7;
    public static final int OSCAR = 8;
    public static final int TRIDENT = 9;
    public static final int OCEAN = 10;

    public static final int DELTA = 11;
    public static final int ATOLL = 12;
    public static final int DARWIN = 13;

    public static final int UNKNOWN = -1;

    public static int getDeviceType() {
        // Switching on an enum, so the case labels are constants of mitara.util.DeviceType, not
        // the ints above; M1, M1L and BONO map to T3, T3L and U2.
        switch (mitara.util.DeviceType.THIS) {
            case T1:
                return T1;
            case T2:
                return T2;
            case U1:
                return U1;
            case M1:
                return T3;
            case M1L:
                return T3L;
            case BONO:
                return U2;
            case ODIN:
                return ODIN;
            case OSBORN:
                return OSBORN;
            case OSCAR:
                return OSCAR;
            case TRIDENT:
                return TRIDENT;
            case OCEAN:
                return OCEAN;

            case DELTA:
                return DELTA;
            case ATOLL:
                return ATOLL;
            case DARWIN:
                return DARWIN;
            // Any enum value not listed gives -1, which is below every threshold below.
            default:
                return UNKNOWN;
        }
    }

    /**
     * Relies on OCEAN, DELTA, ATOLL and DARWIN having the highest codes. Example: server code 11
     * gives true; server 7 on a local T1 (0) gives false.
     */
    public static boolean needReadClientConfigFromCloud(int serverDeviceType) {
        return (serverDeviceType >= OCEAN) || (getDeviceType() >= OCEAN);
    }

    /**
     * Looks only at the local device: OSBORN through OCEAN return true directly.
     */
    public static boolean serverClientIsNewDevices() {
        int deviceType = getDeviceType();
        switch (deviceType) {
            case OSBORN:
            case OSCAR:
            case TRIDENT:
            case OCEAN:
                return true;
            default:
                // The local type is passed as the server type too, so this is true only for DELTA,
                // ATOLL and DARWIN, making the method true for codes 7 through 13.
                return needReadClientConfigFromCloud(deviceType);
        }
    }
}
