/*
 * Reports each change of its pressed state to one optional listener, which MenuPopup uses to
 * repaint its frame while a row is touched.
 */
package com.mitara.handinhand.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class PressedListenerLinearLayout extends LinearLayout {
    private OnPressedChangeListener mOnPressedChangeListener;

    public PressedListenerLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PressedListenerLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PressedListenerLinearLayout(Context context) {
        super(context);
    }

    public interface OnPressedChangeListener {
        void onPressedChange(boolean isPressed);
    }

    public void setOnPressedChangeListener(OnPressedChangeListener onPressedChangeListener) {
        this.mOnPressedChangeListener = onPressedChangeListener;
    }

    @Override
    protected void dispatchSetPressed(boolean pressed) {
        if (mOnPressedChangeListener != null) {
            mOnPressedChangeListener.onPressedChange(pressed);
        }
        super.dispatchSetPressed(pressed);
    }
}
