/*
 * Draggable floating button inside a RelativeLayout that, when released after a drag, slides to
 * the nearer side edge and to the bottom of its parent. init runs on the first touch, when sizes
 * are known, and moves the button to the bottom-left by margins. After that, position lives only
 * in the layout params' left and top margins. A touch counts as a click only if it never passes
 * the touch slop and lasts under 200 ms.
 */
package com.mitara.handinhand.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class DoodleButton extends ImageButton {
    private float x;
    private float y;

    /**
     * Top of the visible window frame, subtracted from raw Y. Since only differences between touch
     * points are used, it cancels out of positions.
     */
    private int statusBarHeight;

    /** 按钮吸附左右边的划分界限（可移动范围的中点），只针对X轴 */
    private float mDivideX;
    private boolean isMove = false;

    /** 点击事件时间间隔 */
    private static final long CLICK_TIME = 200;
    /** 按下的时间 */
    private long mDownTime;

    private RelativeLayout.LayoutParams params;

    /**
     * Largest left and top margins that keep the button fully inside its parent.
     */
    private int maxX;
    private int maxY;

    private int mTouchSlop;

    /** 上次按钮的X */
    private float mLastX = 0;
    /** 上次按钮的Y */
    private float mLastY = 0;

    /** 按下时触点的X */
    private float mTouchX;
    /** 按下时触点的Y */
    private float mTouchY;

    public DoodleButton(Context context) {
        super(context);
    }

    public DoodleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DoodleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    private boolean mIsInited = false;

    /**
     * Deferred to the first touch because parent and button widths are zero before layout. The
     * mIsInited flag makes later calls return at once.
     */
    private void init() {
        if (mIsInited) {
            return;
        }

        mIsInited = true;
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        isMove = false;

        Rect frame = new Rect();
        getWindowVisibleDisplayFrame(frame);
        statusBarHeight = frame.top;

        View parent = (View) getParent();
        maxX = parent.getWidth() - getWidth();
        maxY = parent.getHeight() - getHeight();
        // Integer division: with a 1080 px parent and a 120 px button, maxX is 960 and the split
        // point 480.
        mDivideX = maxX / 2;
        params = (RelativeLayout.LayoutParams) getLayoutParams();
        params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.leftMargin = 0;
        params.topMargin = maxY;
        setLayoutParams(params);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        init();
        this.x = event.getRawX();
        this.y = event.getRawY() - statusBarHeight;
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mDownTime = System.currentTimeMillis();
                setSelected(true);
                isMove = false;
                // The starting margins and touch point are saved so each move applies the finger's
                // total offset to the original position.
                mLastX = params.leftMargin;
                mLastY = params.topMargin;
                mTouchX = x;
                mTouchY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // Once either axis exceeds the touch slop, isMove latches until the gesture ends.
                // Smaller jitter still counts as a tap.
                if (!isMove) {
                    int distanceX = (int) Math.abs(x - mTouchX);
                    int distanceY = (int) Math.abs(y - mTouchY);
                    isMove = distanceX > mTouchSlop || distanceY > mTouchSlop;
                }
                if (isMove) {
                    updateViewPosition();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture snaps like a release but is never a click.
                if (isMove) {
                    isMove = false;
                    updateViewPosition();
                    checkPosition();
                } else if (action == MotionEvent.ACTION_UP) {
                    long time = System.currentTimeMillis() - mDownTime;
                    if (time < CLICK_TIME) {
                        performClick();
                    }
                }
                mTouchX = 0;
                mTouchY = 0;
                setSelected(false);
                break;
        }
        // Always consuming the event keeps the rest of the gesture coming to this view, which is
        // why clicks are dispatched by hand above.
        return true;
    }

    /**
     * Animate按钮，使按钮往最近的屏幕边移动
     */
    private void checkPosition() {
        int toX;
        // Example: with maxX 960 and split 480, a left margin of 500 snaps right to 960, while 480
        // or less snaps left to 0.
        if (params.leftMargin > mDivideX) {
            toX = maxX;
        } else {
            toX = 0;
        }

        List<Animator> animators = new ArrayList<>();
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(CLICK_TIME);
        // The view moves by translation first; both animations start at 0 and end at the offset
        // from the current margins.
        animators.add(ObjectAnimator.ofFloat(this, "translationX", 0, toX - params.leftMargin));
        animators.add(ObjectAnimator.ofFloat(this, "translationY", 0, maxY - params.topMargin));
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // On end the target is written into the margins and translation is reset to 0, so
                // the layout position matches the drawn one.
                params.leftMargin = toX;
                params.topMargin = maxY;
                setTranslationX(0);
                setTranslationY(0);
                setLayoutParams(params);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });

        animatorSet.playTogether(animators);
        animatorSet.start();
    }

    private void updateViewPosition() {
        // Example: start margin 100, finger down at 300 then at 250 gives a new left of 50.
        // Results are clamped to 0..maxX and 0..maxY.
        int newLeft = (int) (x - mTouchX + mLastX);
        int newTop = (int) (y - mTouchY + mLastY);

        int offsetX = Math.max(0, newLeft);
        offsetX = Math.min(offsetX, maxX);

        int offsetY = Math.max(0, newTop);
        offsetY = Math.min(offsetY, maxY);
        params.leftMargin = offsetX;
        params.topMargin = offsetY;
        this.setLayoutParams(params);
    }
}
