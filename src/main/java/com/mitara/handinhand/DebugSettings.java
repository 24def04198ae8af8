package com.mitara.handinhand;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.ArrayList;

/**
 * Debug-only choices of server, peer-to-peer mode and video quality, stored as integer ids in the
 * default shared preferences.
 */
public class DebugSettings {
    private static final String SP_DEBUG_LOGIN_SERVER = "debug_login_server";
    private static final String SP_DEBUG_VIDEO_QUALITY = "debug_video_quality";
    private static final String SP_DEBUG_P2P_MODE = "debug_p2p_mode";
    private static final String DEV_SERVER = "203.0.113.1";
    private static final int SERVER_ID_DEVELOPER = 1;
    private static final int SERVER_ID_TESTER = 2;
    private static final int SERVER_ID_PRODUCT = 3;
    /**
     * Server ids must stay unique, because lookups return the first entry whose id matches.
     */
    private static ArrayList<Server> sServers = new ArrayList<Server>() {
        {
            add(new Server(SERVER_ID_DEVELOPER, "Develop server", DEV_SERVER, "signal-dev"));
            add(new Server(SERVER_ID_TESTER, "Test server", "203.0.113.2", "signal-test"));
            add(new Server(SERVER_ID_PRODUCT, "Product server", "product-server.example", "signal-0"));
        }
    };
    /**
     * The preference getters default to id 1, so the first entry of each list is the effective
     * default.
     */
    private static ArrayList<P2pMode> sP2pModes = new ArrayList<P2pMode>() {
        {
            add(new P2pMode(1, "Normal"));
            add(new P2pMode(2, "No Host"));
            add(new P2pMode(3, "Relay"));
        }
    };
    private static ArrayList<VideoQuality> sVideoQualities = new ArrayList<VideoQuality>() {
        {
            add(new VideoQuality(1, "Auto"));
            add(new VideoQuality(2, "Low"));
            add(new VideoQuality(3, "High"));
        }
    };

    public static class Server {
        private int serverId;
        private String label;
        private String addr;
        private String name;

        Server(int serverId, String label, String addr, String name) {
            this.serverId = serverId;
            this.label = label;
            this.addr = addr;
            this.name = name;
        }

        public int getServerId() {
            return serverId;
        }

        public String getLabel() {
            return label;
        }

        public String getAddr() {
            return addr;
        }

        public String getName() {
            return name;
        }
    }

    public static class P2pMode {
        private int modeId;
        private String label;

        P2pMode(int modeId, String label) {
            this.modeId = modeId;
            this.label = label;
        }

        public int getModeId() {
            return modeId;
        }

        public String getLabel() {
            return label;
        }
    }

    public static class VideoQuality {
        private int qualityId;
        private String label;

        VideoQuality(int qualityId, String label) {
            this.qualityId = qualityId;
            this.label = label;
        }

        public int getQualityId() {
            return qualityId;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Returns the live static list rather than a copy, so any change a caller makes applies to the
     * whole process.
     */
    public static ArrayList<Server> getServers() {
        return sServers;
    }

    public static ArrayList<P2pMode> getP2pModes() {
        return sP2pModes;
    }

    public static ArrayList<VideoQuality> getVideoQualities() {
        return sVideoQualities;
    }

    public static int getVideoQualityForDebug(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(
            SP_DEBUG_VIDEO_QUALITY, 1);
    }

    /**
     * apply() writes to disk asynchronously, but the next read in this process already sees the
     * new value.
     */
    public static void setVideoQualityForDebug(Context context, int quality) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(SP_DEBUG_VIDEO_QUALITY, quality).apply();
    }

    public static int getP2PModeForDebug(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(
            SP_DEBUG_P2P_MODE, 1);
    }

    public static void setP2PModeForDebug(Context context, int mode) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(SP_DEBUG_P2P_MODE, mode).apply();
    }

    /**
     * An unknown id yields a fresh developer Server instead of null, so callers never receive null
     * here.
     */
    public static Server getServerByServerId(int id) {
        for (Server server : sServers) {
            if (server.serverId == id) {
                return server;
            }
        }
        return new Server(SERVER_ID_DEVELOPER, "Develop server", DEV_SERVER, "signal-dev");
    }

    /**
     * Uses the same fallback as getServerByServerId. With no stored choice, the preference default
     * of 1 selects the developer server.
     */
    public static Server getCurrentServer(Context context) {
        int id = getServerForDebug(context);
        for (Server server : sServers) {
            if (server.serverId == id) {
                return server;
            }
        }
        return new Server(SERVER_ID_DEVELOPER, "Develop server", DEV_SERVER, "signal-dev");
    }

    public static int getServerForDebug(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(
            SP_DEBUG_LOGIN_SERVER, SERVER_ID_DEVELOPER);
    }

    public static void setServerForDebug(Context context, int serverId) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(SP_DEBUG_LOGIN_SERVER, serverId).apply();
    }

    /**
     * A null server counts as not the product server.
     */
    public static boolean isProductServer(Server server) {
        if (null == server) {
            return false;
        }
        return server.serverId == SERVER_ID_PRODUCT;
    }
}
