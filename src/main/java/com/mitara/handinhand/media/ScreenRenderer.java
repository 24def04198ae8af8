/*
 * Runs a dedicated looper thread that decodes a received H.264 stream with MediaCodec and renders
 * frames onto the surface from the holder. Other threads feed StreamPackets through processPacket,
 * which asks the render thread to create the decoder, builds a MediaFormat from SPEC and CSD
 * packets, and queues frame packets as decoder input. Once csd-1 arrives the decoder is configured
 * and started, and a self-reposting MESSAGE_RENDER_MORE loop drains output buffers onto the
 * surface. The instance monitor guards shouldRender, format and decoder use between the feeding
 * thread and the render thread. start must be called before packets are fed, and stopRender tears
 * everything down and ends the thread.
 */
package com.mitara.handinhand.media;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.mitara.handinhand.fragment.helpother.AbsControlOtherFragment;
import com.mitara.handinhand.utils.LogUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class ScreenRenderer extends Thread implements AbsControlOtherFragment.SurfaceChangedCallback {
    /**
     * Created by run() on the render thread and polled by start() and processPacket() from other
     * threads; volatile makes that write visible to them. It stays null until the looper is
     * prepared.
     */
    public volatile Handler mHandler;

    private static final String TAG = "ScreenRenderer";

    // message definitions
    private static final int SLEEP_TIME = 10;
    private static final int MESSAGE_DECODER_INIT = 1;
    private static final int MESSAGE_RENDER_MORE = 2;
    private static final int MESSAGE_RENDER_STOP = 3;
    private static final int MESSAGE_RENDER_RECONFIG = 4;
    private static final int MESSAGE_PACKET_PROCESS = 5;
    private static final int MESSAGE_RENDER_PAUSE = 6;

    // dump received video stream file, for investigation
    // dump modes list
    private static final int DUMP_NONE = 0;
    private static final int DUMP_COMPRESSED_DATA = 1;
    private static final int DUMP_RAW_DATA = 2;
    /**
     * Chooses the debug dump: DUMP_COMPRESSED_DATA writes frame payloads, while DUMP_RAW_DATA
     * configures the decoder without a surface and writes decoded YUV planes instead of rendering.
     * The constructor sets DUMP_NONE, so no file is opened.
     */
    private int dumpOption;

    private AbsControlOtherFragment.SelfSurfaceHolder surface;
    /**
     * Assigned only on the render thread (created in MESSAGE_DECODER_INIT, released and nulled in
     * MESSAGE_RENDER_STOP) and polled by the feeding thread in processPacket; volatile makes the
     * assignment visible to that busy-wait.
     */
    private volatile MediaCodec decoder;
    // set when the decoder could not be created, so processPacket stops waiting for it
    private volatile boolean decoderFailed;
    private FileOutputStream outputStream;

    // media format will be reset when new configuration packet is received
    private MediaFormat format;
    private ByteBuffer[] inputBuffers;
    /**
     * Refreshed on INFO_OUTPUT_BUFFERS_CHANGED; output buffers are otherwise fetched per index
     * with getOutputBuffer.
     */
    private ByteBuffer[] outputBuffers;

    // check if the screen should be render
    private boolean shouldRender;

    // first frame's timestamp
    private long pts_offset_us;
    private long lastPTS;
    private long lastRenderAtUS;

    /**
     * Rotation in degrees (0, 90, 180 or 270) taken from the latest SPEC packet and written into
     * the format as KEY_ROTATION.
     */
    private int screenRotation;
    /**
     * Running total of packet sizes including headers, used only in the frame log line; it is
     * never reset.
     */
    private int dataSize;

    @Override
    public void run() {
        LogUtil.d(TAG, "Render Thread started");
        // The looper must be prepared before MyHandler is built, since a Handler made with the
        // no-argument constructor binds to the current thread's looper; loop() then blocks until
        // MESSAGE_RENDER_STOP quits it.
        Looper.prepare();
        mHandler = new MyHandler();
        Looper.loop();
    }

    @Override
    public void onSurfaceChanged() {
        LogUtil.d(TAG, "surface changed");
    }

    /**
     * Under the monitor it stops the decoder and drops the format, so after resume every non-SPEC
     * packet is dropped until a new SPEC packet rebuilds the format, and the decoder is started
     * again only when csd-1 triggers a reconfigure. A second call while paused does nothing.
     */
    public void pauseRender() {
        synchronized (this) {
            LogUtil.d(TAG, "pauseRender()  shouldRender = " + shouldRender);
            if (shouldRender) {
                LogUtil.d(TAG, "pause recorder");
                if (decoder != null)
                    decoder.stop();
                format = null;
                shouldRender = false;
            }
        }
    }

    /**
     * Only re-enables packet intake; it does not restart the decoder, which waits for the next
     * csd-1 reconfigure.
     */
    public void resumeRender() {
        synchronized (this) {
            LogUtil.d(TAG, "resume shouldRender = " + shouldRender);
            if (!shouldRender) {
                LogUtil.d(TAG, "resume recorder");
                shouldRender = true;
            }
        }
    }

    /* make sure mHandler is ready before return */
    public synchronized void start() {
        // Together with the wait loop this returns only after run() has published mHandler, so
        // callers may post messages right afterwards; an interruption is logged and the wait goes
        // on.
        super.start();
        while (mHandler == null) {
            try {
                LogUtil.d(TAG, "Wait for mHandler to be created, this should not be long");
                Thread.sleep(SLEEP_TIME);
            } catch (InterruptedException e) {
                LogUtil.e(TAG, "Interrupted while waiting on mHandler.");
            }
        }
    }

    @Override
    public void onActivityPauseResume(boolean paused) {
        LogUtil.d(TAG, "activity paused " + paused);
        if (paused) {
            pauseRender();
        } else {
            resumeRender();
        }
    }

    /**
     * Registers itself as the holder's callback so surface and activity pause/resume events reach
     * this renderer. The timing fields start at -1 and the decoder stays null until the first
     * processPacket call posts MESSAGE_DECODER_INIT.
     */
    public ScreenRenderer(AbsControlOtherFragment.SelfSurfaceHolder surface) {
        LogUtil.d(TAG, "new ScreenRenderer");
        dumpOption = DUMP_NONE;

        this.surface = surface;
        // decoder is created on MESSAGE_DECODER_INIT, which is posted from processPacket()
        shouldRender = true;

        surface.setCallback(this);

        pts_offset_us = -1;
        lastRenderAtUS = -1;
        lastPTS = -1;

        screenRotation = 0;

        // A failure to open the dump file is rethrown unchecked, so construction can fail this way
        // only when a dump mode is selected.
        try {
            if (dumpOption == DUMP_COMPRESSED_DATA) {
                outputStream = new FileOutputStream("/sdcard/receiver.mp4");
                LogUtil.d(TAG, "dump elementary stream to /sdcard/receiver.mp4");
            } else if (dumpOption == DUMP_RAW_DATA) {
                outputStream = new FileOutputStream("/sdcard/receiver.yuv");
                LogUtil.d(TAG, "dump elementary stream to /sdcard/receiver.yuv");
            }
        } catch (IOException e) {
            LogUtil.w(TAG, "Unable to create debug output file ");
            throw new RuntimeException(e);
        }
    }

    /**
     * Entry point for the receiving thread. Holds the instance monitor for the whole packet so
     * packets are handled one at a time and do not interleave with pauseRender, stop teardown or
     * the output drain. Returns without work while paused, and returns early once decoder creation
     * has failed.
     */
    public void processPacket(StreamPacket p, int count) {
        LogUtil.d(TAG, "processPacket() should render " + shouldRender);
        synchronized (this) {
            if (!shouldRender) {
                return;
            }

            // make sure the mHandler and decoder are created before creating buffer
            while (mHandler == null) {
                try {
                    LogUtil.d(TAG, "Wait for mHandler to be created, this should not be long");
                    Thread.sleep(SLEEP_TIME);
                } catch (InterruptedException e) {
                    LogUtil.e(TAG, "Interrupted while waiting on mHandler.");
                }
            }

            // if decoder is not created and no MESSAGE_DECODER_INIT is pending,
            // post a message to create the decoder
            if (decoder == null && !mHandler.hasMessages(MESSAGE_DECODER_INIT)) {
                LogUtil.d(TAG, "decoder is not created yet!!");
                // The hasMessages check avoids posting a second init while one is still queued;
                // MESSAGE_DECODER_INIT does not take this monitor, so it can complete while this
                // thread holds it and sleeps below.
                mHandler.sendEmptyMessage(MESSAGE_DECODER_INIT);
            }

            // Busy-waits in 10 ms steps until the render thread assigns decoder or sets
            // decoderFailed.
            while (decoder == null) {
                if (decoderFailed) {
                    return;
                }
                try {
                    LogUtil.d(TAG, "Wait for decoder to be created, this should not be long");
                    Thread.sleep(SLEEP_TIME);
                } catch (InterruptedException e) {
                    LogUtil.e(TAG, "Interrupted while waiting on mHandler.");
                }
            }

            onProcessPacket(p, count);
        }
    }

    /**
     * Dispatches on packet type: SPEC rebuilds the format, CSD packets fill it and csd-1
     * reconfigures the decoder, FRAME packets are queued as input. Anything but SPEC is dropped
     * while format is null, so a stream must begin with a SPEC packet. Callers must have a
     * non-null decoder.
     */
    private void onProcessPacket(StreamPacket p, int count) {
        int rotation = 0;

        if (p == null) {
            LogUtil.e(TAG, "hmm... malformed payload, discard");
            return;
        }

        dataSize += p.size();
        byte type = p.getType();
        if (type == StreamPacket.PAYLOAD_TYPE_SPEC) {
            // configuration packet, may be received more than once during streaming
            byte rotationType = p.getSpecScreenRotation();
            LogUtil.d(TAG, "receive specification packet, profile level " + p.getSpecProfile()
                    + ", width " + p.getSpecWidth() + ", height " + p.getSpecHeight()
                    + ", screen rotation " + p.getSpecScreenRotation());

            // Maps the Surface.ROTATION_* constant sent by the peer to degrees for KEY_ROTATION;
            // for example ROTATION_90 gives 90. Any other byte discards the packet and leaves the
            // current format in place.
            switch (rotationType) {
                case Surface.ROTATION_0:
                    rotation = 0;
                    break;
                case Surface.ROTATION_90:
                    rotation = 90;
                    break;
                case Surface.ROTATION_180:
                    rotation = 180;
                    break;
                case Surface.ROTATION_270:
                    rotation = 270;
                    break;
                default:
                    LogUtil.d(TAG, "hmm... malformed SPEC packet, discard");
                    return;
            }

            LogUtil.d(TAG, "current format " + format + " current screen rotation "
                    + screenRotation);

            screenRotation = rotation;

            // Each SPEC packet replaces the format with a fresh one lacking csd-0 and csd-1, so
            // both must arrive again after it before the next reconfigure.
            format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                    p.getSpecWidth(), p.getSpecHeight());
            format.setInteger(MediaFormat.KEY_ROTATION, screenRotation);
        } else if (format == null) {
            // Reached for CSD and FRAME packets that arrive before any SPEC packet or after
            // pauseRender cleared the format.
            LogUtil.d(TAG, "packet type " + type
                    + ", media format is not initiated, we have not received the SPEC packet");
            return;
        } else if (type == StreamPacket.PAYLOAD_TYPE_CSD0
                && !format.containsKey(Properties.MEDIAFORMAT_KEY_CSD0)) {
            LogUtil.d(TAG, "receive csd-0, size " + p.size() + " " + p.toString(1, 5));
            // csd-0 is stored only if the current format has none; a repeat for the same format
            // matches no branch and is ignored.
            format.setByteBuffer(Properties.MEDIAFORMAT_KEY_CSD0, p.getPayload());
        } else if (type == StreamPacket.PAYLOAD_TYPE_CSD1
                && !format.containsKey(Properties.MEDIAFORMAT_KEY_CSD1)) {
            LogUtil.d(TAG, "receive csd-1, size " + p.size() + " " + p.toString(1, 5));
            // csd-1 is treated as the end of a configuration: the decoder is stopped, reconfigured
            // with the accumulated format and restarted. A missing csd-0 is only logged and the
            // configure still goes ahead.
            format.setByteBuffer(Properties.MEDIAFORMAT_KEY_CSD1, p.getPayload());

            // we received codec config data, assuming the sender has changed some parameters
            // so reconfigure the codec
            if (!format.containsKey(Properties.MEDIAFORMAT_KEY_CSD0)) {
                LogUtil.e(TAG, "csd-0 is not received yet!!!!");
            }
            if (!format.containsKey(Properties.MEDIAFORMAT_KEY_CSD1)) {
                LogUtil.e(TAG, "csd-1 is not received yet!!!!");
            }
            LogUtil.w(TAG, "received CSD packet again. reconfig decoder --" + this);
            decoder.stop();
            if (dumpOption == DUMP_RAW_DATA) {
                decoder.configure(format, null, null, 0);
            } else {
                // Configuring onto the holder's surface lets releaseOutputBuffer(index, true) draw
                // frames directly; the raw dump mode passes no surface so output images can be
                // read back.
                decoder.configure(format, surface.getSurface(), null, 0);
            }
            // The timestamp base is cleared so the first frame after reconfigure is queued at pts
            // 0 again.
            pts_offset_us = -1;
            lastRenderAtUS = -1;
            lastPTS = -1;
            decoder.start();
            // Starts the output drain on the render thread; checkAndReleaseOutput reposts itself
            // from then on.
            mHandler.sendEmptyMessage(MESSAGE_RENDER_MORE);
        } else if (type == StreamPacket.PAYLOAD_TYPE_FRAME) {
            LogUtil.d(TAG, "receive frame packet " + count + ", size " + p.size() + ", total size "
                    + dataSize);

            // At most the first 600 frames are written to the compressed dump; the packet count
            // comes from the caller.
            if ((dumpOption == DUMP_COMPRESSED_DATA) && (count < 600)) {
                try {
                    p.dump(true, outputStream);
                } catch (IOException e) {
                    LogUtil.w(TAG, "failed writing debug data to file");
                    throw new RuntimeException(e);
                }
            }

            int flags = p.getFrameFlag();
            long timeStamp = p.getTimeStamp();

            if (flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                LogUtil.d(TAG, "get BUFFER_FLAG_CODEC_CONFIG " + p.toString(13, 5));
            }

            // short dequeue timeout so that shouldRender is checked between retries
            int inputIndex = decoder.dequeueInputBuffer(1000);
            // Retries with a 1 ms dequeue timeout and a 10 ms wait; wait releases this monitor,
            // which processPacket holds, so pauseRender or the stop teardown can run meanwhile. If
            // rendering was paused during the wait the frame is dropped.
            while (inputIndex < 0) {
                try {
                    LogUtil.d(TAG, "Input buffer is not available");
                    this.wait(10);
                    if (!shouldRender) {
                        return;
                    }
                    inputIndex = decoder.dequeueInputBuffer(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            LogUtil.d(TAG, "dequeue input buffer index " + inputIndex);

            if (inputIndex >= 0) {
                LogUtil.d(TAG, "queue input buffer: time stamp " + timeStamp
                        + ", pts_offset_us " + pts_offset_us + ", pts "
                        + (timeStamp - pts_offset_us) + " flag " + flags);
                // Codec-config buffers keep their raw timestamp; all other frames get a pts
                // relative to the first non-config frame. For example a first timestamp of 5000000
                // sets the offset and is queued as 0, and a later 5033333 is queued as 33333.
                if (flags != MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                    // use the first frame ts as base ts.
                    if (pts_offset_us < 0) {
                        pts_offset_us = timeStamp;
                    }
                    timeStamp = timeStamp - pts_offset_us;
                }

                ByteBuffer inputBuffer = decoder.getInputBuffer(inputIndex);
                // clear() resets position and limit so the payload is copied from the buffer's
                // start; the copy throws if the payload exceeds the buffer's capacity.
                inputBuffer.clear();

                // put inputBuffer to where inputIndex points
                p.getPayload(inputBuffer);

                // The size is the payload without the 13-byte frame header, matching the bytes
                // copied above; the sender's flags, such as BUFFER_FLAG_CODEC_CONFIG, are passed
                // through unchanged.
                decoder.queueInputBuffer(inputIndex, 0, p.payloadSize(), timeStamp, flags);
            }
        }
    }

    /**
     * Handles at most one output event per call and then reschedules itself through
     * MESSAGE_RENDER_MORE, so the render thread keeps polling until paused, stopped or end of
     * stream. Synchronized so it cannot run while a packet is being queued; while paused it
     * returns without reposting, so the loop restarts only at the next reconfigure.
     */
    private synchronized void checkAndReleaseOutput() {
        if (!shouldRender) {
            return;
        }

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
            // 5000 µs timeout; an IllegalStateException, such as from a stopped decoder, is
            // printed and the drain is still reposted below.
            int outputIndex = decoder.dequeueOutputBuffer(info, 5000);
            switch (outputIndex) {
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    LogUtil.d(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
                    outputBuffers = decoder.getOutputBuffers();
                    break;

                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    LogUtil.d(TAG, "New format " + decoder.getOutputFormat());
                    break;

                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    // No output yet: retry after 20 ms instead of spinning, and return so no
                    // immediate repost is added as well.
                    mHandler.sendEmptyMessageDelayed(MESSAGE_RENDER_MORE, 20);
                    return;

                default:
                    // Raw dump mode reads the decoded image, writes it to the file and releases
                    // the buffer without rendering.
                    if (dumpOption == DUMP_RAW_DATA) {
                        Image outputFrame = decoder.getOutputImage(outputIndex);
                        if (outputFrame != null) {
                            dumpRawFrame(outputFrame);
                            decoder.releaseOutputBuffer(outputIndex, false);
                        }
                    } else {
                        final ByteBuffer buffer = decoder.getOutputBuffer(outputIndex);

                        // Only buffers with data are rendered to the surface; empty ones, such as
                        // an end-of-stream marker, are returned to the codec undrawn.
                        if (info.size > 0) {
                            LogUtil.d("HelperOtherActivity", "release and render this buffer "
                                    + buffer);
                            decoder.releaseOutputBuffer(outputIndex, true);

                        } else {
                            decoder.releaseOutputBuffer(outputIndex, false);
                            LogUtil.d("HelperOtherActivity", "release but don't render this buffer "
                                    + buffer);
                        }
                    }

                    break;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        // An end-of-stream flag ends the polling chain; otherwise the next drain is queued right
        // away.
        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            LogUtil.d(TAG, "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
            return;
        }
        mHandler.sendEmptyMessage(MESSAGE_RENDER_MORE);
    }

    /**
     * Writes the three YUV_420_888 planes one after another, Y then U then V, copying each plane's
     * remaining bytes as they are, stride padding included, so the file layout follows the
     * decoder's strides. Other formats or plane counts are skipped.
     */
    private void dumpRawFrame(Image image) {
        LogUtil.d(TAG, "decode output format " + image.getFormat());
        if (image.getFormat() != ImageFormat.YUV_420_888) {
            LogUtil.e(TAG, "the color format is not YUV_420_888, don't dump!!");
            return;
        }

        int planeCount = image.getPlanes().length;
        if (planeCount != 3) {
            LogUtil.e(TAG, "dumpRawFrame ERROR: Output buffer must be direct.");
            return;
        }

        ByteBuffer[] outputs = new ByteBuffer[planeCount];
        int[] pixelStride = new int[planeCount];
        int[] rowStride = new int[planeCount];
        byte[] array;
        for (int i = 0; i < 3; i++) {
            Image.Plane plane = image.getPlanes()[i];
            outputs[i] = plane.getBuffer();
            array = new byte[outputs[i].limit() - outputs[i].position()];
            pixelStride[i] = plane.getPixelStride();
            rowStride[i] = plane.getRowStride();
            LogUtil.d(TAG, "plane[ " + i + "] pixel stride " + pixelStride[i] + " row stride "
                    + rowStride[i] + " plane buffer position " + outputs[i].position() + " limit "
                    + outputs[i].limit());
            // get advances the plane buffer's position to its limit.
            outputs[i].get(array);
            try {
                LogUtil.d(TAG, " dumpRawFrame outputStream.write ");
                outputStream.write(array);

            } catch (IOException e) {
                LogUtil.d(TAG, "exception in dumpRawFrame " + e.toString());
            }
        }
    }

    /**
     * Only posts the stop; teardown happens later on the render thread. Before start has run,
     * mHandler is null and nothing is sent.
     */
    public synchronized void stopRender() {
        LogUtil.d(TAG, "stop render, mHandler " + mHandler);
        if (mHandler != null) {
            mHandler.sendEmptyMessage(MESSAGE_RENDER_STOP);
        }
    }

    /**
     * Runs on the render thread; decoder creation, output draining and teardown all happen here,
     * serialised by the looper.
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MESSAGE_RENDER_PAUSE:

                    break;

                case MESSAGE_PACKET_PROCESS:
                    // Packets posted this way carry the packet in obj and the frame count in arg1.
                    if (!(msg.obj instanceof StreamPacket)) {
                        LogUtil.e(TAG, "message MESSAGE_PACKET_PROCESS with wrong obj!!!");
                        break;
                    }
                    synchronized (MyHandler.this) {
                        StreamPacket packet = (StreamPacket) msg.obj;
                        onProcessPacket(packet, msg.arg1);
                    }

                    break;
                case MESSAGE_DECODER_INIT:
                    // Drops any duplicate init requests still queued so the decoder is created
                    // once.
                    removeMessages(MESSAGE_DECODER_INIT);
                    try {
                        decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                    } catch (Exception e) {
                        // On failure decoder stays null and this flag ends processPacket's wait,
                        // making every later packet return early.
                        decoderFailed = true;
                        e.printStackTrace();
                    }
                    LogUtil.d(TAG, "decoder created");
                    break;

                case MESSAGE_RENDER_STOP:
                    LogUtil.d(TAG, "MESSAGE_RENDER_STOP");
                    synchronized (ScreenRenderer.this) {
                        // clean up all posted MESSAGE_RENDER_MORE messages
                        mHandler.removeMessages(MESSAGE_RENDER_MORE);
                        // Pending drain messages are removed under the monitor first so none run
                        // against a released decoder; then the dump file is closed.
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (IOException e) {
                                LogUtil.w(TAG, "failed closing debug file");
                                throw new RuntimeException(e);
                            }
                        }

                        // Stop and release free the codec; decoder becomes null, and with
                        // shouldRender false below, processPacket returns before asking for a new
                        // one.
                        if (decoder != null) {
                            decoder.stop();
                            decoder.release();
                            decoder = null;
                        }
                        // quit the render thread's looper
                        shouldRender = false;
                        // Ends Looper.loop() in run(), finishing the thread; messages posted
                        // afterwards are not handled.
                        Looper.myLooper().quit();
                    }

                    break;
                case MESSAGE_RENDER_RECONFIG:

                    break;

                case MESSAGE_RENDER_MORE:
                    checkAndReleaseOutput();
                    break;

                default:
                    break;
            }
        }
    }
}
