/*
 * Image button that keeps its pressed look for a short moment after release. On the first touch it
 * caches its StateListDrawable background. It then swaps the view's background for the drawable
 * matching the forced state, and a Handler restores the normal drawable 150 ms after the finger
 * lifts.
 */
package com.mitara.handinhand.widget;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

public class DelayImageButton extends ImageButton {
    private static final long DELAY = 150;

    private StateListDrawable mBackground;
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            setBackground(mBackground.getCurrent());
        }
    };

    public DelayImageButton(Context context) {
        super(context);
    }

    public DelayImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DelayImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The StateListDrawable must be cached now, because setBackground below replaces it with a
        // single child drawable, and later getBackground calls no longer return it.
        if (mBackground == null && getBackground() instanceof StateListDrawable) {
            mBackground = (StateListDrawable) getBackground();
        }
        if (mBackground != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mBackground.setState(View.PRESSED_ENABLED_FOCUSED_SELECTED_STATE_SET);
                    setBackground(mBackground.getCurrent());
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // 松开后延迟恢复背景，使按下效果可见
                    mBackground.setState(View.EMPTY_STATE_SET);
                    // The state is reset at once, but the unpressed drawable is only applied when
                    // the delayed message runs.
                    mHandler.sendEmptyMessageDelayed(0, DELAY);
                    break;
            }
        }
        return super.onTouchEvent(event);
    }
}
