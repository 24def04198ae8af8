/*
 * Title bar with an image back button on the left and an initially invisible image confirm button
 * on the right, both created once the layout has inflated. Every setter and getter uses those
 * views, so none of them may be called before onFinishInflate has run.
 */
package com.mitara.handinhand.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.mitara.handinhand.R;

import mitara.widget.TitleBar;

public class RightImageTitleBar extends TitleBar {
    private View mLeftButton;
    private ImageView mRightButton;

    public RightImageTitleBar(Context context) {
        super(context);
    }

    public RightImageTitleBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RightImageTitleBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Starts with the edit icon and stays hidden until a caller makes it visible.
        mRightButton = addRightImageView(R.drawable.edit_people_selector);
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
        // Only R.string.done selects the done icon; any other string shows the edit icon, and the
        // string itself becomes the spoken description rather than visible text.
        boolean isDone = resId == R.string.done;
        mRightButton.setContentDescription(getResources().getString(resId));
        mRightButton.setImageResource(isDone ? R.drawable.edit_people_done_selector
                : R.drawable.edit_people_selector);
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
        mRightButton.setEnabled(enable);
    }

    public void setBackButtonText(int resId) {
        mLeftButton.setContentDescription(getResources().getString(resId));
    }
}
