/*
 * Stand-in for org.webrtc.voiceengine.WebRtcAudioUtils (the WebRTC Android library, whose native
 * code does not run on this JVM). No audio device runs here; the default sample rate is kept as a
 * setting.
 */
package org.webrtc.voiceengine;

public final class WebRtcAudioUtils {
    private static int defaultSampleRateHz = 16000;

    private WebRtcAudioUtils() {
    }

    public static synchronized void setDefaultSampleRateHz(int sampleRateHz) {
        defaultSampleRateHz = sampleRateHz;
    }
}
