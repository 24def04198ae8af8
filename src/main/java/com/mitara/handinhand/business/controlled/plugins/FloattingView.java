/*
 * A draggable overlay window holding an exit button, shown for the length of a controlled session.
 * init builds WindowManager layout params anchored top-left and non-focusable. onControlStart
 * wires the button to show the exit dialog and adds the view to the window manager, and
 * onControlStop removes it. Touch handling separates taps from drags: onInterceptTouchEvent
 * records the press point and takes over the gesture once movement passes the touch slop.
 * onTouchEvent then moves the window so the finger keeps its offset inside the view.
 */
package com.mitara.handinhand.business.controlled.plugins;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mitara.handinhand.DisplayHelper;
import com.mitara.handinhand.R;
import com.mitara.handinhand.fragment.ineedhelp.ControlledManager;
import com.mitara.handinhand.utils.Tracker;
import com.mitara.handinhand.utils.TrackerUtils;

import mitara.api.LayoutParamsSmt;
import mitara.util.DeviceType;

public class FloattingView extends LinearLayout implements IControlledPlugin {
    private static final int PRIVATE_FLAG_SMARTISAN_DISABLE_V_UP = 0x02000000;
    /**
     * Not final: on DARWIN devices init overwrites it with the display width, and that value then
     * applies to every later instance.
     */
    private static int INIT_X = 0;
    private static final int INIT_Y = 0;

    /**
     * Press coordinates local to the view, used for the slop test; mTouchX and mTouchY hold the
     * same press point as the grab offset used to position the window.
     */
    private float mLastX = 0;
    private float mLastY = 0;
    private int mTouchSlop;

    private float mTouchX;
    private float mTouchY;
    /**
     * Latest raw touch position, with the visible frame's top already subtracted from y;
     * updateViewPosition reads it.
     */
    private float x;
    private float y;

    private ImageView mBtnExit;

    private WindowManager windowManager;
    private WindowManager.LayoutParams windowManagerParams = new WindowManager.LayoutParams();
    /**
     * Set once a gesture moves beyond mTouchSlop on either axis; while it is set, touches are
     * treated as a drag and do not reach the exit button.
     */
    private boolean isMove = false;

    public FloattingView(Context context) {
        super(context);
        init(context);
    }

    public FloattingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // On DARWIN devices the window starts with x set to the display width instead of 0.
        if (DeviceType.is(DeviceType.DARWIN)) {
            INIT_X = DisplayHelper.getInstance().getDisplayWidth(context);
        }

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.view_controlled_floatting, this);
        mBtnExit = (ImageView) view.findViewById(R.id.btn_exit);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        isMove = false;

        windowManagerParams.type = 2026;
        windowManagerParams.format = PixelFormat.RGBA_8888;
        // Not focusable and not touch-modal, so keys go to the window underneath and touches
        // outside the overlay pass through to other windows.
        windowManagerParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        windowManagerParams.privateFlags = PRIVATE_FLAG_SMARTISAN_DISABLE_V_UP | 0x00200000;
        LayoutParamsSmt.getInstance().setSMFlagInputWindowHandle(windowManagerParams, 2);
        windowManagerParams.gravity = Gravity.TOP | Gravity.LEFT;
        windowManagerParams.x = INIT_X;
        windowManagerParams.y = INIT_Y;
        windowManagerParams.width = LayoutParams.WRAP_CONTENT;
        windowManagerParams.height = LayoutParams.WRAP_CONTENT;
        windowManagerParams.setTitle(context.getPackageName() + ".ControlledFloattingView");
    }

    public WindowManager.LayoutParams getWindowManagerLayoutParams() {
        return windowManagerParams;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Events with device id 666 and no input device are consumed here with no other handling.
        if (ev.getDeviceId() == 666 && (ev.getDevice() == null))
            return true;

        float x = ev.getX();
        float y = ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isMove = false;
                mLastX = x;
                mLastY = y;
                mTouchX = x;
                mTouchY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // Example: with a slop of 8, moving from x 10 to x 19 gives deltaX 9 and starts a
                // drag; the down event itself never starts one.
                int deltaX = (int) Math.abs(x - mLastX);
                int deltaY = (int) Math.abs(y - mLastY);
                if (deltaX > mTouchSlop || deltaY > mTouchSlop){
                    isMove = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if(isMove) {
                    isMove = false;
                }
                break;
            default:
                break;
        }
        // Returning true in mid-gesture hands the rest of the events to onTouchEvent, and the
        // child button receives a cancel.
        return isMove;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Same device-id filter as in onInterceptTouchEvent, so these events never move the
        // window.
        if (ev.getDeviceId() == 666 && (ev.getDevice() == null))
            return true;

        // Raw coordinates are screen-based; subtracting the visible frame's top converts raw y
        // into the same space used for the window position.
        Rect frame = new Rect();
        this.getWindowVisibleDisplayFrame(frame);
        int yoffset = frame.top;

        x = ev.getRawX();
        y = ev.getRawY() - yoffset;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // Repeats the slop test for gestures that come here directly, such as a press that
                // started on the layout and not on the button.
                if (!isMove){
                    int deltaX = (int) Math.abs(ev.getX() - mLastX);
                    int deltaY = (int) Math.abs(ev.getY() - mLastY);
                    if (deltaX > mTouchSlop || deltaY > mTouchSlop){
                        isMove = true;
                    }
                }
                if (isMove){
                    updateViewPosition();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (isMove){
                    updateViewPosition();
                    isMove = false;
                }
                // The grab offset is cleared after every release; the next down event in
                // onInterceptTouchEvent sets it again.
                mTouchX = mTouchY = 0;
                break;
        }
        return true;
    }

    public void setStopOnClickListener(View.OnClickListener listener) {
        mBtnExit.setOnClickListener(listener);
    }

    /**
     * Places the window so the grab point stays under the finger. Example: grabbed at local (20,
     * 30) with an adjusted raw point of (300, 500), the window moves to (280, 470).
     */
    private void updateViewPosition() {
        windowManagerParams.x = (int) (x - mTouchX);
        windowManagerParams.y = (int) (y - mTouchY);
        windowManager.updateViewLayout(this, windowManagerParams);
    }

    @Override
    public void onControlStart(final ControlledManager controlledManager, Context context) {
        mBtnExit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                TrackerUtils.onClickOncePerDayByPhone("click_floatting_view");
                Tracker.onEvent("A220012");
                controlledManager.showExitDialog();
            }
        });

        // Adds the view with the params built in init; WindowManager rejects adding a view that is
        // already attached.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.addView(this, getWindowManagerLayoutParams());
        }
    }

    @Override
    public void onControlStop(ControlledManager controlledManager, Context context) {
        // Uses the view's own context, not the passed one, to get the window manager for removal.
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.removeView(this);
        }
    }

}
