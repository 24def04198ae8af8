/*
 * Draws the image as an ImageView does. When there is no drawable, the view is marked as a
 * database contact and the name is not empty, it also paints a filled circle with the name's first
 * character in upper case. Each setter stores its value and calls invalidate(), so the next onDraw
 * sees it whatever order the setters run in.
 */
package com.mitara.handinhand.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Contact photo. A contact from the database without a photo shows the first letter of its name.
 */
public class AvatarImageView extends ImageView {
    private boolean mIsInDatabase;
    private String mName;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AvatarImageView(Context context) {
        super(context);
    }

    public AvatarImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIsInDatabase(boolean isInDatabase) {
        mIsInDatabase = isInDatabase;
        invalidate();
    }

    public void setName(String name) {
        mName = name;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getDrawable() != null || !mIsInDatabase || TextUtils.isEmpty(mName)) {
            return;
        }
        // The circle fits the shorter side: a 100x80 view gives radius 40, and the letter is drawn
        // at text size 40.
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        mPaint.setColor(Color.rgb(0x3F, 0x7F, 0xBF));
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, mPaint);
        mPaint.setColor(Color.WHITE);
        mPaint.setTextSize(radius);
        mPaint.setTextAlign(Paint.Align.CENTER);
        // Ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // until the glyph sits centred on the vertical middle.
        canvas.drawText(mName.substring(0, 1).toUpperCase(), getWidth() / 2f,
                getHeight() / 2f - (mPaint.descent() + mPaint.ascent()) / 2f, mPaint);
    }
}
