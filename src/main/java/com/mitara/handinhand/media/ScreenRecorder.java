/*
 * Mirrors the default display into an H.264 encoder on its own thread and hands each encoded piece
 * to a listener as StreamPacket bytes. run() builds the encoder and an auto-mirroring virtual
 * display on its input surface, then drains output until quit(). A spec packet goes out first,
 * then csd-0 and csd-1, then frames, all numbered by one counter. Listener return values drive a
 * congestion level that can switch profile, which flags the loop to rebuild encoder and display.
 * The object monitor guards the pause flag and the virtual display across threads.
 */
package com.mitara.handinhand.media;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.view.Display;
import android.view.Surface;

import com.mitara.handinhand.business.NetworkManager;
import com.mitara.handinhand.utils.LogUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class ScreenRecorder extends Thread {
    private static final String TAG = "ScreenRecorder";
    private static final boolean DUMP = false;
    /**
     * Wait passed to dequeueOutputBuffer, in microseconds, so 10 ms.
     */
    private static final int TIMEOUT_US = 10000;
    public static final boolean BEFORE_LOLLIPOP = false;

    private int mWidth;
    private int mHeight;
    private int mScreenWidth;
    private int mScreenHeight;
    private Surface mSurface;
    private MediaCodec mEncoder;
    private MediaCodec.BufferInfo mBufferInfo;
    private FileOutputStream outputStream;
    private int mDpi;
    private int mBitRate;
    private int mFrameRate;
    private long mTimeLapse;
    /**
     * Starts at 0, which the constructor's initParameters turns into HIGH_PROFILE because no video
     * quality is set yet.
     */
    private byte profile;
    private DisplayManager mDisplayManager;
    /**
     * Guarded by this object's monitor and polled by the record loop's wait loop.
     */
    private boolean paused;
    private int screenRotation;

    /**
     * mQuit is set by quit() from another thread. mProfileChanged is set by resumeRecord() and
     * switchProfile() and cleared only after the encoder is rebuilt.
     */
    private AtomicBoolean mQuit = new AtomicBoolean(false);
    private AtomicBoolean mProfileChanged = new AtomicBoolean(false);

    private VirtualDisplay mVirtualDisplayToken;
    private ScreenRecordDataListener mScreenRecordDataListener;
    /**
     * Sequence number for each packet sent; it advances only when a listener is set.
     */
    private int mPacketID;
    private int dataSize;
    /**
     * 2 forces LOW_PROFILE and 3 forces HIGH_PROFILE, both with no congestion switching; any other
     * value leaves the profile adaptive.
     */
    private int mVideoQuality;

    /**
     * Moves by one per frame in sendVideo and is reset to 15 by initParameters. congestionSize
     * holds the last value the listener returned.
     */
    private int congestionLevel;
    private long congestionSize;

    /**
     * Only stores sizes and derives parameters; nothing is encoded until the thread is started. A
     * 1080x1920 portrait screen resolves to the high profile's 360x640 frame.
     */
    public ScreenRecorder(Context context, int width, int height) {
        super(TAG);
        mBufferInfo = new MediaCodec.BufferInfo();
        mScreenWidth = width;
        mScreenHeight = height;
        mPacketID = 0;
        dataSize = 0;
        // Density passed to the virtual display on creation and on every resize.
        mDpi = 1;
        mDisplayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        paused = false;
        screenRotation = 0; // init screen rotation to ROTATION_0.
        initParameters();
    }

    /**
     * Interrupting ends a paused wait or the 10 ms sleep early, so the flag is seen at the next
     * loop check.
     */
    public final void quit() {
        LogUtil.d(TAG, "quit");
        mQuit.set(true);
        interrupt();
    }

    /**
     * Takes effect at the start of the next loop pass; the encoder is left as it is while the loop
     * waits.
     */
    public synchronized void pauseRecord() {
        LogUtil.d(TAG, "pauseRecord()  paused = " + paused);
        paused = true;
    }

    /**
     * Flags a profile change so the loop rebuilds encoder and virtual display before draining
     * again, then wakes the waiting loop. Does nothing when not paused.
     */
    public synchronized void resumeRecord() {
        LogUtil.d(TAG, "resumeRecord()  paused = " + paused);
        if (paused == true) {
            mProfileChanged.set(true);
            paused = false;
            notify();
        }
    }

    /**
     * Resizes the existing virtual display to the encoder frame, swapping width and height when
     * the default display sits at 90 or 270 degrees. The rotation argument is only logged and
     * screenRotation stays as it is. With a 360x640 frame at 90 degrees the display becomes
     * 640x360.
     */
    public synchronized void setScreenRotation(int rotation) {
            LogUtil.d(TAG, "setScreenRotation() " + rotation +
                    " current rotation " + screenRotation +
                    " mVirtualDisplayToken " + mVirtualDisplayToken);
        if (mVirtualDisplayToken == null) {
            return;
        }

        Display display = mDisplayManager.getDisplay(Display.DEFAULT_DISPLAY);
        if (display == null) {
            return;
        }
        // set display projection!!!
        Rect rectInput;
        int displayRotation = display.getRotation();
        // At 90 or 270 degrees the rect uses swapped dimensions.
        if (displayRotation == Surface.ROTATION_90 || displayRotation == Surface.ROTATION_270) {
            rectInput = new Rect(0, 0, mHeight, mWidth);
        } else {
            rectInput = new Rect(0, 0, mWidth, mHeight);
        }
        LogUtil.d(TAG, "mWidth = " + mWidth + ", mHeight = " + mHeight);
        mVirtualDisplayToken.resize(rectInput.width(), rectInput.height(), mDpi);
    }

    /**
     * A failure building the encoder ends the thread as a RuntimeException. The finally block
     * releases display, codec and surface however the loop ends.
     */
    @Override
    public void run() {
        LogUtil.d(TAG, " run DUMP = " + DUMP);
        try {
            try {
                LogUtil.d(TAG, " run  initEncoder ");
                initEncoder();
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
            recordVirtualDisplay();
        } finally {
            release();
        }
    }

    /**
     * Quality overrides the argument, and anything other than the two known profiles becomes high.
     * Size, bit rate, time lapse and frame rate then come from Properties. Width and height swap
     * when screenRotation is 90 or 270: a 1080x1920 screen at low profile gives 270x480, or
     * 480x270 in landscape. The congestion level is reset to 15 and the size to 0.
     */
    private void initParameters(byte inProfile) {
        LogUtil.d(TAG, "init parameters, profile level " + inProfile + " video quality:" + mVideoQuality);

        profile = inProfile;

        if (mVideoQuality == 2) {//SD 480P
            profile = Properties.LOW_PROFILE;
        } else if (mVideoQuality == 3) {//HD 720P
            profile = Properties.HIGH_PROFILE;
        }

        if ((profile != Properties.HIGH_PROFILE) && (profile != Properties.LOW_PROFILE)) {
            profile = Properties.HIGH_PROFILE;
        }

        if (profile == Properties.HIGH_PROFILE) {
            mWidth = mScreenWidth / Properties.HIGH_PROFILE_FRAME_SIZE_RATIO;
            mHeight = mScreenHeight / Properties.HIGH_PROFILE_FRAME_SIZE_RATIO;
            mBitRate = Properties.HIGH_PROFILE_BIT_RATE;
            mTimeLapse = Properties.HIGH_PROFILE_TIME_LAPSE;
            mFrameRate = Properties.HIGH_PROFILE_FRAME_RATE;
        } else if (profile == Properties.LOW_PROFILE) {
            mWidth = mScreenWidth / Properties.LOW_PROFILE_FRAME_SIZE_RATIO;
            mHeight = mScreenHeight / Properties.LOW_PROFILE_FRAME_SIZE_RATIO;
            mBitRate = Properties.LOW_PROFILE_BIT_RATE;
            mTimeLapse = Properties.LOW_PROFILE_TIME_LAPSE;
            mFrameRate = Properties.LOW_PROFILE_FRAME_RATE;
        }

        if (isLandscape()) {
            LogUtil.d(TAG, "LANDSCAPE screen!!");
            int tempSize;

            // switch width and height
            tempSize = mWidth;
            mWidth = mHeight;
            mHeight = tempSize;
        }

        // init congestion parameters
        congestionLevel = 15;
        congestionSize = 0;
    }

    private boolean isLandscape() {
        return (screenRotation == Surface.ROTATION_90) ||
               (screenRotation == Surface.ROTATION_270);
    }

    /**
     * Recomputes parameters for the current profile byte.
     */
    private void initParameters( ) {
        initParameters(profile);
    }

    /**
     * Builds or rebuilds the encoder for the current parameters, announces the stream, then points
     * a new virtual display at the encoder's input surface. On a rebuild the listener is told
     * first, the same codec object is reset and reconfigured, and the old surface is released.
     */
    private void initEncoder() throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(Properties.MIME_TYPE, mWidth, mHeight);
        format.setInteger(Properties.MEDIAFORMAT_KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(Properties.MEDIAFORMAT_KEY_BIT_RATE, mBitRate);
        format.setInteger(Properties.MEDIAFORMAT_KEY_FRAME_RATE, mFrameRate);
        format.setInteger(Properties.MEDIAFORMAT_KEY_I_FRAME_INTERVAL, Properties.IFRAME_INTERVAL);
        format.setInteger(Properties.MEDIAFORMAT_KEY_REPEAT_FRAME, Properties.REPEAT_FRAME_INTERVAL);

        format.setLong(Properties.MEDIAFORMAT_KEY_TIME_LAPSE, mTimeLapse);

        LogUtil.d(TAG, "created video format: " + format);


        // Create a MediaCodec encoder, and configure it with the format we're
        // interested in
        if (mEncoder != null) {
            LogUtil.d(TAG, "encoder is already created, reset it and configure again");
            if (mScreenRecordDataListener != null) {
                mScreenRecordDataListener.onScreenRecordDataEncoderReady();
            }
            mEncoder.reset();
            if (mSurface != null) {
                mSurface.release();
            }
        }
        if (mEncoder == null) {
            LogUtil.d(TAG, "create video/avc encoder");
            // Prefers the codec MediaCodecList picks for this exact format, else any encoder for
            // the MIME type. Creation errors become RuntimeExceptions.
            MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            try {
                String encoderName = mediaCodecList.findEncoderForFormat(format);
                LogUtil.d(TAG, "mediaCodecList findEncoderForFormat > " + encoderName);
                if (encoderName != null) {
                    mEncoder = MediaCodec.createByCodecName(encoderName);
                } else {
                    mEncoder = MediaCodec.createEncoderByType(Properties.MIME_TYPE);
                }
                if (mEncoder == null) {
                    throw new RuntimeException("Create encoder failed!");
                }
            } catch (IllegalArgumentException e) {
                throw new RuntimeException("Format is not a valid media format", e);
            } catch (IOException e) {
                throw new RuntimeException("Codec cannot be created", e);
            }
        }

        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        try {
            // If this codec cannot make an input surface and its name lacks the hardware prefix,
            // it is released and the default hardware encoder is tried once with the same format.
            // A hardware codec failing, or the fallback failing to create, ends in a
            // RuntimeException.
            mSurface = mEncoder.createInputSurface();
        } catch (IllegalStateException e) {
            // Try to create input surface with a HW codec
            if (mEncoder.getCodecInfo().getName().startsWith(Properties.HW_CODEC_PREFIXES)) {
                throw new RuntimeException("Create input surface failed", e);
            }
            // use software codec to create input surface failed! Try to new a HW codec
            LogUtil.e(TAG, "use software codec to create input surface failed! Try to new a HW codec");
            mEncoder.release();
            mEncoder = null;
            try {
                mEncoder = MediaCodec.createByCodecName(Properties.DEFAULT_HW_ENCODER);
            } catch (Exception e1) {
                LogUtil.e(TAG, "Create encoder failed");
            }
            if (mEncoder == null)
                throw new RuntimeException("Create input surface failed", e);
            mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mSurface = mEncoder.createInputSurface();
        }

        // Also, send the spec packet describing the stream
        StreamPacket packet = StreamPacket.CreateSpecPacket(profile, mWidth, mHeight, (byte) screenRotation);
        dataSize += packet.size();
        LogUtil.d(TAG, "send packet " + mPacketID + ", type: SPEC, " +
                "profile level " + packet.getSpecProfile() + ", width " + packet.getSpecWidth() +
                ", height " + packet.getSpecHeight() + ", screen rotation " + packet.getSpecScreenRotation() + ", total size " + dataSize);
        if (mScreenRecordDataListener != null) {
            mScreenRecordDataListener.onScreenRecordDataReady(packet.getData(), mPacketID++);
        }

        // call virtual display API at the last stage
        mEncoder.start();
        // Held under the monitor so setScreenRotation() and release() never act on a display
        // mid-swap. The old display is released before one is made on the new surface.
        synchronized (this) {
            if (mVirtualDisplayToken != null) {
                mVirtualDisplayToken.release();
            }
            initializeVirtualDisplay(mSurface);
        }
        LogUtil.d(TAG, "created virtual display: " + mVirtualDisplayToken);
    }


    /**
     * Frame width and height swap when the default display currently sits at 90 or 270 degrees, as
     * in setScreenRotation.
     */
    private void initializeVirtualDisplay(Surface surface) {
        // set display projection!!!
        Rect rectInput;
        Display display = mDisplayManager.getDisplay(Display.DEFAULT_DISPLAY);
        int displayRotation = display.getRotation();
        if (displayRotation == Surface.ROTATION_90 || displayRotation == Surface.ROTATION_270) {
            rectInput = new Rect(0, 0, mHeight, mWidth);
        } else {
            rectInput = new Rect(0, 0, mWidth, mHeight);
        }
        // Auto-mirror shows the default display, scaled into the surface, so it mirrors the main screen.
        mVirtualDisplayToken = mDisplayManager.createVirtualDisplay("ScreenRecorder-display", rectInput.width(),
                rectInput.height(), mDpi, surface, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR);
    }

    // switch profile between LOW and HIGH
    private byte switchProfile(byte pro) {
        // Recomputes parameters and flags the loop to rebuild. It then reports congestion level,
        // size, packet number and NetworkManager's network info to the listener. It returns
        // unchanged only when the target equals the current profile and is not low, so asking for
        // low while already low still rebuilds.
        LogUtil.d(TAG, "switchProfile(), pro " + pro + ", current profile level " + profile);

        if (profile == pro && pro != Properties.LOW_PROFILE) {
            return profile; // current profile is the same with target, return
        }

        profile = pro;

        initParameters(profile);
        mProfileChanged.set(true);

        try {
            JSONObject switchInfo = new JSONObject();
            switchInfo.put("level", congestionLevel);
            switchInfo.put("size", congestionSize);
            switchInfo.put("packet", mPacketID);
            NetworkManager.getInstance().getNetworkInfo(switchInfo);
            // Drops the outer braces of the JSON text, so {"level":30,...} is passed as
            // "level":30,...
            String extra = switchInfo.toString();
            if (mScreenRecordDataListener != null) {
                mScreenRecordDataListener.onScreenRecordProfileSwitch("Switch profile", extra.substring(1, extra.length() - 1));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return profile;
    }

    /**
     * High goes to low; anything else goes to high.
     */
    private byte switchProfile() {
        return switchProfile(profile == Properties.HIGH_PROFILE ?
                Properties.LOW_PROFILE : Properties.HIGH_PROFILE);
    }

    /**
     * Each pass waits while paused, rebuilds when the profile changed, or else drains at most one
     * output buffer.
     */
    private void recordVirtualDisplay() {
        while (!mQuit.get()) {
            synchronized (this) {
                // Waits in 1 s steps so the flag is rechecked even without notify(). An interrupt
                // here returns from the loop, and run() then releases everything.
                while (paused) {
                    try {
                        wait(1000);
                    } catch (InterruptedException e) {
                        LogUtil.d(TAG, "interrupted!! quit.");
                        e.printStackTrace();
                        return;
                    }
                }
            }

            // Re-create the encoder setup when the profile level changed
            // or recording was resumed.
            if (mProfileChanged.get()) {
                LogUtil.d(TAG, "recordVirtualDisplay(), profile level changed " +
                        "to " + profile + ", reinit the encoder");
                try {
                    // continue skips this pass's dequeue, so the quit and pause checks run again
                    // before draining the new encoder. A failure ends the thread.
                    initEncoder();
                    mProfileChanged.set(false);
                    continue;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            int index = mEncoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_US);
            LogUtil.i(TAG, "dequeue output buffer index=" + index);

            // Comes after each encoder start. csd-0 and csd-1 hold the H.264 parameter sets, sent
            // as their own numbered packets before any frame.
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat newFormat = mEncoder.getOutputFormat();
            LogUtil.w(TAG, "output format changed, new format: " + newFormat.toString());

                //first send csd0 and csd1
                ByteBuffer csd0 = newFormat.getByteBuffer(Properties.MEDIAFORMAT_KEY_CSD0);
                StreamPacket csd0Packet = new StreamPacket(StreamPacket.PAYLOAD_TYPE_CSD0, csd0);
                dataSize += csd0Packet.size();
                LogUtil.d(TAG, "send packet " + mPacketID + ", size " + csd0Packet.size() + ", type: csd-0, " + ", total size " + dataSize + " " + csd0Packet.toString(1, 5));
                if (mScreenRecordDataListener != null) {
                    mScreenRecordDataListener.onScreenRecordDataReady(csd0Packet.getData(), mPacketID++);
                }

                ByteBuffer csd1 = newFormat.getByteBuffer(Properties.MEDIAFORMAT_KEY_CSD1);
                StreamPacket csd1Packet = new StreamPacket(StreamPacket.PAYLOAD_TYPE_CSD1, csd1);
                dataSize += csd1Packet.size();
                LogUtil.d(TAG, "send packet " + mPacketID + ", size " + csd1Packet.size() + ", type: csd-1, " + ", total size " + dataSize + " " + csd1Packet.toString(1, 5));
                if (mScreenRecordDataListener != null) {
                    mScreenRecordDataListener.onScreenRecordDataReady(csd1Packet.getData(), mPacketID++);
                }
            } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Nothing was ready within the 10 ms dequeue wait, so it sleeps 10 ms more. An
                // interrupt is swallowed and the quit flag stops the loop.
                try {
                    // wait 10ms
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else if (index >= 0) {
                // The buffer goes back to the codec only after its packet was handed to the
                // listener, and nothing is rendered.
                sendVideo(index);
                mEncoder.releaseOutputBuffer(index, false);
            }
        }
    }

    /**
     * Wraps one encoded frame with its flags and timestamp and sends it. It then updates
     * congestion from the listener's return and may switch profile.
     */
    private void sendVideo(int index) {
        ByteBuffer buffer = mEncoder.getOutputBuffer(index);

        // Narrows the buffer to the bytes BufferInfo marks as valid.
        buffer.position(mBufferInfo.offset);
        buffer.limit(mBufferInfo.offset + mBufferInfo.size);

        StreamPacket packet = new StreamPacket(StreamPacket.PAYLOAD_TYPE_FRAME, buffer);
        packet.setFrameFlag(mBufferInfo.flags);
        packet.setTimeStamp(mBufferInfo.presentationTimeUs);
        dataSize += packet.size();
        long lastCongestionSize = congestionSize;
        if (mScreenRecordDataListener != null) {
            congestionSize = mScreenRecordDataListener.onScreenRecordDataReady(packet.getData(), mPacketID++);
        }
        LogUtil.d(TAG, "send packet " + mPacketID +
                ", size " + packet.size() + ", type: H264 frame, " +
                "frame flag " + mBufferInfo.flags + ", " +
                "pts " + mBufferInfo.presentationTimeUs + ", total size " + dataSize +
                " congestion size " + congestionSize +
                " congestionLevel " + congestionLevel);
        // A zero return lowers the level by one, not below 0. A return larger than the previous
        // one raises it by one; any other return leaves it. Starting at 15, fifteen frames in a
        // row with growing returns reach 30.
        if (congestionSize == 0 && congestionLevel > 0) {
            congestionLevel--;
        } else if (congestionSize > lastCongestionSize) {
            congestionLevel++;
        }
        // fixed SD & HD quality: no profile switching
        if (mVideoQuality == 2 ||
                mVideoQuality == 3) {
            return;
        }

        // At 30 or more it drops to low and restarts at 15; at 0 or below while low it goes to
        // high and holds at 0. A switch only flags the rebuild, which the loop performs on its
        // next pass.
        if (congestionLevel >= 30) {
            LogUtil.w(TAG, "delayed, flush and switch to low profile");
            switchProfile(Properties.LOW_PROFILE);
            congestionLevel = 15;
        } else if (congestionLevel <= 0 && profile == Properties.LOW_PROFILE) {
            LogUtil.d(TAG, "HIGH WAY!!!, current profile is " + profile);
            switchProfile(Properties.HIGH_PROFILE);
            congestionLevel = 0;
        }
    }

    private void resetOutputFormat() {
        MediaFormat newFormat = mEncoder.getOutputFormat();
        LogUtil.i(TAG, "output format changed.\n new format: " + newFormat.toString());
    }

    /**
     * Shares the monitor with setScreenRotation and initEncoder's display swap. The virtual
     * display, which renders into the codec's input surface, is released before the codec is
     * stopped.
     */
    private synchronized void release() {
        LogUtil.d(TAG, "release");
        if (mVirtualDisplayToken != null) {
            LogUtil.d(TAG, "release     mVirtualDisplayToken");
            mVirtualDisplayToken.release();
            mVirtualDisplayToken = null;
        }
        if (mEncoder != null) {
            LogUtil.d(TAG, "release   mEncoder");
            mEncoder.stop();
            mEncoder.release();
            mEncoder = null;
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        if (outputStream != null) {
            try {
                LogUtil.d(TAG, "release  outputStream.close() ");
                outputStream.close();
            } catch (IOException e) {
                LogUtil.w(TAG, "failed closing debug file");
                throw new RuntimeException(e);
            }
        }
    }

    public void setScreenRecordDataListener(ScreenRecordDataListener listener) {
        this.mScreenRecordDataListener = listener;
    }

    /**
     * The long from onScreenRecordDataReady is taken as the current congestion size.
     * onScreenRecordDataEncoderReady fires before an existing encoder is reset for a rebuild.
     */
    public interface ScreenRecordDataListener {
        long onScreenRecordDataReady(byte[] data, int packId);
        void onScreenRecordProfileSwitch(String title, String extra);
        void onScreenRecordDataEncoderReady();
    }
}
