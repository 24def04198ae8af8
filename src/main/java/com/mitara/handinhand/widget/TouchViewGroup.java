/*
 * Turns touches on this view into events in the remote screen's space. On ACTION_DOWN,
 * onTouchEvent decides whether the gesture began inside the desktop rectangle. For each event of a
 * tracked gesture it then sends a copy with the desktop offset removed and scaled to REMOTE_WIDTH
 * by REMOTE_HEIGHT. One of the init methods must run before touches arrive, because while the
 * desktop size is zero every event falls through unsent. mTracking carries the down decision
 * across the later events of the same gesture.
 */
package com.mitara.handinhand.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.mitara.handinhand.piece.model.PieceInfo;

/**
 * Takes the touches on the other phone's screen as the helper sees it and hands them on in the
 * controlled screen's space: the 1080x1920 portrait space the controlled side records its screen
 * in. The desktop sits inside this view at (left, top) with the size init() gives; touches that go
 * down outside it, and those the keys (children added by initKeyView) take, are not sent.
 */
public class TouchViewGroup extends KeyRelativeLayout {
    /**
     * The screen size the controlled side records at (ControlledManager's ScreenRecorder).
     */
    public static final int REMOTE_WIDTH = 1080;
    public static final int REMOTE_HEIGHT = 1920;

    private int mDesktopLeft;
    private int mDesktopTop;
    private int mDesktopWidth;
    private int mDesktopHeight;
    private boolean mTracking;
    private SendEventListener mSendEventListener;

    public interface SendEventListener {
        void onSendEvent(MotionEvent event);
    }

    public TouchViewGroup(Context context) {
        super(context);
    }

    public TouchViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Local layout: this view covers exactly the desktop. The height comes before the width. The
     * client's device type does not change the space: every type records at 1080x1920.
     */
    public void init(int height, int width, int deviceType) {
        mDesktopLeft = 0;
        mDesktopTop = 0;
        mDesktopWidth = width;
        mDesktopHeight = height;
    }

    /**
     * Cloud layout: the desktop lies touchLeft and touchHeightAbove into this view.
     */
    public void init(PieceInfo info) {
        mDesktopLeft = info.getTouchLeft();
        mDesktopTop = info.getTouchHeightAbove();
        mDesktopWidth = info.getDeviceWidth();
        mDesktopHeight = info.getDeviceHeight();
    }

    public void setSendEventListener(SendEventListener listener) {
        mSendEventListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the event to other handlers. The size check also keeps the scale
        // below from dividing by zero.
        if (mSendEventListener == null || mDesktopWidth <= 0 || mDesktopHeight <= 0) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Coordinates are taken relative to the desktop origin. The right and bottom edges are
            // exclusive, so x equal to mDesktopWidth counts as outside.
            float x = event.getX() - mDesktopLeft;
            float y = event.getY() - mDesktopTop;
            // A gesture is sent only if it starts on the desktop; it is then followed to its end.
            mTracking = x >= 0 && y >= 0 && x < mDesktopWidth && y < mDesktopHeight;
        }
        if (!mTracking) {
            return false;
        }
        // The copy is transformed so the event still being dispatched keeps its own coordinates.
        // It is recycled as soon as the listener returns, so the listener must not keep it.
        MotionEvent remote = MotionEvent.obtain(event);
        Matrix matrix = new Matrix();
        matrix.setTranslate(-mDesktopLeft, -mDesktopTop);
        // The translation is applied before the scale. With a 540x960 desktop at (20, 100), a
        // touch at (290, 580) becomes (270, 480) and then (540, 960).
        matrix.postScale((float) REMOTE_WIDTH / mDesktopWidth, (float) REMOTE_HEIGHT / mDesktopHeight);
        remote.transform(matrix);
        mSendEventListener.onSendEvent(remote);
        remote.recycle();
        int action = event.getActionMasked();
        // Tracking ends only on up or cancel, so moves that leave the desktop mid-gesture are
        // still sent, possibly with negative or out-of-range remote coordinates.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mTracking = false;
        }
        return true;
    }
}
