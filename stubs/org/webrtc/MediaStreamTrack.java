/*
 * Stand-in for org.webrtc.MediaStreamTrack (the WebRTC Android library, whose native code does not
 * run on this JVM). No media flows through the stand-in: a track is its kind.
 */
package org.webrtc;

public class MediaStreamTrack {
    private final String kind;
    private boolean disposed;

    MediaStreamTrack(String kind) {
        this.kind = kind;
    }

    public String kind() {
        return kind;
    }

    /**
     * The flag is ignored and true is always returned, whereas the WebRTC library's track keeps
     * the enabled state and reports it through enabled().
     */
    public boolean setEnabled(boolean enable) {
        if (disposed) {
            throw new IllegalStateException("MediaStreamTrack has been disposed.");
        }
        return true;
    }

    public void dispose() {
        disposed = true;
    }
}
