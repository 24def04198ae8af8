/*
 * Installs Robolectric's shadow H.264 encoder and decoder, both with a codec that copies input to
 * output unchanged. On configure, the encoder writes fixed codec-config buffers into its format.
 * The decoder appends each configured format and surface to public lists that tests read. install
 * clears those lists, so it must run before the code under test configures a decoder.
 */
package com.mitara.handinhand.phone;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.ShadowMediaCodec;

/**
 * The host's H.264 codecs, as Robolectric's MediaCodec plays them. The encoder's output format
 * carries the codec config (SPS, PPS) as a device's does; nothing draws into its input surface
 * here, so it yields no frames. The decoder keeps each format and surface it is configured with.
 */
public final class HostCodecs {
    /**
     * Copy-on-write lists, so a test can iterate them while codec configuration appends.
     */
    public static final List<MediaFormat> decoderFormats = new CopyOnWriteArrayList<>();
    public static final List<Surface> decoderSurfaces = new CopyOnWriteArrayList<>();

    private HostCodecs() {
    }

    public static void install() {
        decoderFormats.clear();
        decoderSurfaces.clear();
        // The two 64s are the CodecConfig's input and output buffer sizes.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(64, 64,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        // Pass-through: each output buffer holds exactly the bytes of its input
                        // buffer.
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        // Fixed config bytes are put under csd-0 and csd-1 in the format the
                        // encoder is configured with.
                        format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[] {0, 0, 0, 1, 0x67, 0x42}));
                        format.setByteBuffer("csd-1", ByteBuffer.wrap(new byte[] {0, 0, 0, 1, 0x68, (byte) 0xce}));
                    }
                }));
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(64, 64,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        // Entries are recorded in configure order, so index 0 is the first decoder
                        // set up since install.
                        decoderFormats.add(format);
                        decoderSurfaces.add(surface);
                    }
                }));
    }
}
