/*
 * Constants shared by the screen encoder: MediaFormat key strings, codec names, and two quality
 * profiles. ScreenRecorder copies each profile's frame divisor, bit rate, frame rate and
 * time-lapse value into its encoder settings.
 */
package com.mitara.handinhand.media;

public class Properties {

    public final static String MIME_TYPE = "video/avc";      // H.264
    /**
     * Written under "i-frame-interval", which MediaFormat reads in seconds.
     */
    public final static int IFRAME_INTERVAL = 20;
    public final static String MEDIAFORMAT_KEY_FRAME_RATE = "frame-rate";
    public final static String MEDIAFORMAT_KEY_COLOR_FORMAT = "color-format";
    public final static String MEDIAFORMAT_KEY_PREFER_ADAPTIVE_PLAYBACK = "prefer-adaptive-playback";
    public final static String MEDIAFORMAT_KEY_CSD0 = "csd-0";
    public final static String MEDIAFORMAT_KEY_CSD1 = "csd-1";
    /**
     * ScreenRecorder checks codec names against the prefix below with startsWith. When a codec
     * without that prefix cannot create an input surface, it falls back to this encoder name.
     */
    public static final String DEFAULT_HW_ENCODER = "OMX.qcom.video.encoder.avc";
    public static final String HW_CODEC_PREFIXES = "OMX.qcom";


    public final static String MEDIAFORMAT_KEY_BIT_RATE = "bitrate";
    public final static String MEDIAFORMAT_KEY_I_FRAME_INTERVAL = "i-frame-interval";
    public final static String MEDIAFORMAT_KEY_REPEAT_FRAME = "repeat-previous-frame-after";
    public final static String MEDIAFORMAT_KEY_SCREEN_ROTATION = "rotation-degrees";
    public final static String MEDIAFORMAT_KEY_TIME_LAPSE = "time-lapse";

    /** Low profile: a quarter of the screen size, lower bit rate and FPS. */
    public final static byte LOW_PROFILE = 0x01;
    /**
     * Divides each screen dimension, so a 1080x1920 screen gives a 270x480 frame.
     */
    public final static int LOW_PROFILE_FRAME_SIZE_RATIO = 4;

    public final static int LOW_PROFILE_BIT_RATE = 320000;
    public final static int LOW_PROFILE_FRAME_RATE = 13;
    public final static long LOW_PROFILE_TIME_LAPSE = 80000;

    /** High profile: a third of the screen size, higher bit rate and FPS. */
    public final static byte HIGH_PROFILE = 0x02;
    /**
     * A 1080x1920 screen gives a 360x640 frame.
     */
    public final static int HIGH_PROFILE_FRAME_SIZE_RATIO = 3;

    public final static int HIGH_PROFILE_BIT_RATE = 600000;


    public final static int HIGH_PROFILE_FRAME_RATE = 18;


    public final static long HIGH_PROFILE_TIME_LAPSE = 60000;

    /**
     * Written under "repeat-previous-frame-after", which MediaFormat reads in microseconds, so 20
     * ms.
     */
    public static final int REPEAT_FRAME_INTERVAL = 20000;

}
