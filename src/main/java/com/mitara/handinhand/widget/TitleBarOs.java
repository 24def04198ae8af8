/*
 * Title bar with an image back button on the left and a hidden text confirm button on the right,
 * both created after inflation. It offers the same methods as the image variant, but its confirm
 * button shows a string. All accessors need onFinishInflate to have run first.
 */
package com.mitara.handinhand.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.mitara.handinhand.R;

import mitara.widget.SmartisanButton;
import mitara.widget.TitleBar;

public class TitleBarOs extends TitleBar {
    private View mLeftButton;
    private SmartisanButton mRightButton;

    public TitleBarOs(Context context) {
        super(context);
    }

    public TitleBarOs(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitleBarOs(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Created with the done label and hidden until a caller shows it.
        mRightButton = addRightButton(4, R.string.done);
        mRightButton.setVisibility(INVISIBLE);
        // back icon from the system framework resources
        mLeftButton = addLeftImageView(33685668);
    }

    public void setBackButtonListener(OnClickListener listener) {
        mLeftButton.setOnClickListener(listener);
    }

    public void setTitle(int resId) {
        setCenterText(resId);
    }

    public View getBackButton() {
        return mLeftButton;
    }

    public View getOkButton() {
        return mRightButton;
    }

    public void setOkButtonText(int resId) {
        // Replaces the visible label directly, unlike the image variant, which changes only its
        // icon and description.
        mRightButton.setText(resId);
    }

    public void setOkButtonListener(OnClickListener listener) {
        mRightButton.setOnClickListener(listener);
    }

    public void setLeftButtonListener(OnClickListener listener) {
        mLeftButton.setOnClickListener(listener);
    }

    public View getTitle() {
        return getTitleView();
    }

    public void updateOkButtonEnableState(boolean enable) {
        // Only the confirm button is toggled; the back button keeps its enabled state.
        mRightButton.setEnabled(enable);
    }

    public void setBackButtonText(int resId) {
        mLeftButton.setContentDescription(getResources().getString(resId));
    }
}
