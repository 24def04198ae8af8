/*
 * Stand-in for org.webrtc.PeerConnectionFactory (the WebRTC Android library, whose native code does
 * not run on this JVM). It makes the stand-in PeerConnection (loopback TCP, see there) and audio
 * tracks that carry no sound. As in the library, initialize() must come first.
 */
package org.webrtc;

import android.content.Context;

public class PeerConnectionFactory {
    public static class InitializationOptions {
        private InitializationOptions() {
        }

        public static Builder builder(Context applicationContext) {
            // The context is ignored in this stub, unlike the library, whose builder keeps the
            // application context for initialization.
            return new Builder();
        }

        public static class Builder {
            Builder() {
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    public static class Builder {
        private Builder() {
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            synchronized (PeerConnectionFactory.class) {
                if (sInitializationOptions == null) {
                    throw new IllegalStateException("PeerConnectionFactory.initialize was not called before "
                            + "creating a PeerConnectionFactory.");
                }
            }
            return new PeerConnectionFactory();
        }
    }

    private static InitializationOptions sInitializationOptions;
    private boolean disposed;

    private PeerConnectionFactory() {
    }

    public static synchronized void initialize(InitializationOptions options) {
        // Only the options are stored here, while the library's initialize also loads and starts
        // its native code.
        sInitializationOptions = options;
    }

    public static Builder builder() {
        return new Builder();
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig,
            PeerConnection.Observer observer) {
        checkNotDisposed();
        return new PeerConnection(rtcConfig, observer);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        checkNotDisposed();
        // The constraints are ignored here, while the library passes them to the native audio
        // source.
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        checkNotDisposed();
        if (source.isDisposed()) {
            throw new IllegalStateException("AudioSource has been disposed.");
        }
        // The id is ignored in this stub, while the library gives it to the new track as its id.
        return new AudioTrack();
    }

    public void dispose() {
        disposed = true;
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("PeerConnectionFactory has been disposed.");
        }
    }
}
