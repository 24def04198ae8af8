/*
 * Stand-in for org.webrtc.AudioSource (the WebRTC Android library, whose native code does not run
 * on this JVM). It captures nothing; it exists so an audio track can be made from it.
 */
package org.webrtc;

public class AudioSource {
    private boolean disposed;

    AudioSource() {
    }

    boolean isDisposed() {
        return disposed;
    }

    /**
     * Only sets a flag here; in the WebRTC library dispose releases the native audio source.
     */
    public void dispose() {
        disposed = true;
    }
}
