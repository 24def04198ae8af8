/*
 * Clips all list rows to a rounded rectangle covering the whole view, with corners of radius 18
 * pixels.
 */
package com.mitara.handinhand.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ListView;

public class RoundCornerListView extends ListView {
    private static final float RADIUS = 18f;
    Path mClip;

    public RoundCornerListView(Context context) {
        super(context);
    }

    public RoundCornerListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundCornerListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh){
        super.onSizeChanged(w, h, oldw, oldh);
        // The path is rebuilt for each new size: a 300 by 200 view gets a rounded rect from 0,0 to
        // 300,200.
        mClip = new Path();
        RectF rect = new RectF(0f, 0f, (float)w, (float)h);
        mClip.addRoundRect(rect, RADIUS, RADIUS, Path.Direction.CW);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Saving and restoring to the returned count limits the clip to the children, leaving any
        // later drawing of this view unclipped.
        int sc = canvas.save();
        canvas.clipPath(mClip);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(sc);
    }
}
