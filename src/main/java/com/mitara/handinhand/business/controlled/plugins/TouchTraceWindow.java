package com.mitara.handinhand.business.controlled.plugins;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.mitara.handinhand.DisplayHelper;
import com.mitara.handinhand.doodle.DoodleView;
import com.mitara.handinhand.doodle.SimpleDoodleView;
import com.mitara.handinhand.fragment.ineedhelp.ControlledManager;
import com.mitara.handinhand.utils.LogUtil;
import com.mitara.handinhand.widget.TouchViewGroup;

/**
 * Full-screen overlay on the controlled phone that lets every local touch through. The master's
 * touches arrive in the 1080x1920 recording space and are scaled to the real display. In doodle
 * mode they are only drawn, with DoodleView; otherwise their trace is shown and they are injected
 * into the system as touches of their own (device id 666, no input device).
 */
public class TouchTraceWindow extends FrameLayout implements IControlledPlugin {
    private static final String TAG = "TouchTraceWindow";
    /**
     * How long after an injected touch the last touch still counts as the master's. A tap's click
     * and the activity it starts follow its injection within this time.
     */
    private static final long LAST_MOTION_TIMEOUT = 1000;

    /**
     * Uptime of the last touch injected for the master, -1 before the first.
     */
    private static volatile long sLastInjectTime = -1;

    private SimpleDoodleView mTraceView;
    private DoodleView mDoodleView;
    private boolean mIsDoodle = false;
    private WindowManager.LayoutParams mWindowManagerParams = new WindowManager.LayoutParams();

    public TouchTraceWindow(Context context) {
        super(context);
        mTraceView = new SimpleDoodleView(context);
        mDoodleView = new DoodleView(context);
        mDoodleView.setVisibility(View.GONE);
        addView(mTraceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mDoodleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mWindowManagerParams.type = 2026;
        mWindowManagerParams.format = PixelFormat.TRANSLUCENT;
        mWindowManagerParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        mWindowManagerParams.gravity = Gravity.TOP | Gravity.LEFT;
        mWindowManagerParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        mWindowManagerParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        mWindowManagerParams.setTitle(context.getPackageName() + ".TouchTraceWindow");
    }

    /**
     * True while the last touch injected for the master is under LAST_MOTION_TIMEOUT old.
     */
    public static boolean isLastMotionFromHandInHand() {
        return sLastInjectTime >= 0 && SystemClock.uptimeMillis() - sLastInjectTime < LAST_MOTION_TIMEOUT;
    }

    public void setDoodle(boolean isDoodle) {
        LogUtil.d(TAG, "setDoodle " + isDoodle);
        mIsDoodle = isDoodle;
        mDoodleView.setVisibility(isDoodle ? View.VISIBLE : View.GONE);
        mTraceView.setVisibility(isDoodle ? View.GONE : View.VISIBLE);
    }

    public void dispatchMotionEvent(MotionEvent event) {
        Point display = DisplayHelper.getInstance().getDisplaySize(getContext());
        MotionEvent local = MotionEvent.obtain(event);
        Matrix matrix = new Matrix();
        matrix.setScale((float) display.x / TouchViewGroup.REMOTE_WIDTH,
                (float) display.y / TouchViewGroup.REMOTE_HEIGHT);
        local.transform(matrix);
        if (mIsDoodle) {
            mDoodleView.dispatchMotionEvent(local);
        } else {
            mTraceView.dispatchMotionEvent(local);
            InputManager inputManager = (InputManager) getContext().getSystemService(Context.INPUT_SERVICE);
            if (inputManager != null) {
                sLastInjectTime = SystemClock.uptimeMillis();
                inputManager.injectInputEvent(local, InputManager.INJECT_INPUT_EVENT_MODE_ASYNC);
            }
        }
        local.recycle();
    }

    @Override
    public void onControlStart(ControlledManager controlledManager, Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.addView(this, mWindowManagerParams);
        }
    }

    @Override
    public void onControlStop(ControlledManager controlledManager, Context context) {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.removeView(this);
        }
        mDoodleView.onDestroy();
    }
}
