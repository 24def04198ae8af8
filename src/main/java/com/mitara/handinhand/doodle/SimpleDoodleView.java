/*
 * Draws freehand strokes that fade out after the finger lifts. The touch callbacks from
 * TouchEventView build the live stroke in mPath as smoothed quadratic curves. On touch up the path
 * is handed to a SimpleDrawEntity, whose own timer lowers its alpha, and the entity is stored in
 * mDoodleContents. onDraw paints each stored stroke twice, first a wide faint halo and then the
 * red line, at the entity's current alpha, and drops strokes that reach zero. While any stroke
 * remains it reposts a redraw every 5 ms, so the fade animates without touch input.
 */
package com.mitara.handinhand.doodle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Iterator;

public class SimpleDoodleView extends TouchEventView {

    /**
     * Last point added to the live path; the next curve segment uses it as its control point.
     */
    private float mX = 0;
    private float mY = 0;

    private Paint mPaint;
    private Paint mLineBGPaint;
    private Path mPath;
    private SimpleDrawEntity mSimpleDrawEntity;
    private ArrayList<SimpleDrawEntity> mDoodleContents;
    private Runnable mRunnable;

    private static final int STROKE_WIDTH = 12;
    /**
     * Minimum move in pixels on either axis before a new curve segment is added, so small jitters
     * do not add segments.
     */
    private static final float TOUCH_TOLERANCE = 4;
    private static final int DOODLE_COLOR = 0xFFE50000;

    /**
     * Posted from onDraw to request the next frame while fading strokes remain.
     */
    class InvalidateRunnable implements Runnable {
        @Override
        public void run () {
            SimpleDoodleView.this.invalidate();
        }
    }

    public SimpleDoodleView(Context context) {
        super(context);
        init();
    }

    public SimpleDoodleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init () {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(DOODLE_COLOR);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(STROKE_WIDTH);
        mLineBGPaint = createStrokePaint();
        mDoodleContents = new ArrayList<SimpleDrawEntity> ();
        mRunnable = new InvalidateRunnable();
    }

    /**
     * Builds the 17 px halo stroke drawn beneath each doodle line, white at alpha 0x1A; onDraw
     * scales that alpha down as a stroke fades.
     */
    public static Paint createStrokePaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(17);
        paint.setColor(0x1affffff);
        return paint;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Uses an explicit iterator so that finished strokes can be removed during the loop.
        Iterator<SimpleDrawEntity> iter = mDoodleContents.iterator();
        while (iter.hasNext()) {
            SimpleDrawEntity entity = iter.next();
            int alpha = entity.getAlpha();
            Path path = entity.getPath();
            if (alpha > 0) {
                mPaint.setAlpha(alpha);
                // Keeps the halo in step with the stroke using integer division: stroke alpha 255
                // gives 25, and 128 gives 25*128/255 = 12.
                int lineBGColorAlpha = 25 * alpha / 255;  // mLineBGPaint alpha is 0x1A
                mLineBGPaint.setAlpha(lineBGColorAlpha);
                // draw alpha paint
                canvas.drawPath(path, mLineBGPaint);
                // draw doodle paint
                canvas.drawPath(path, mPaint);
            } else {
                // remove the doodle path when alpha <= 0
                iter.remove();
            }
        }
        // The loop leaves both paints at the last entity's alpha, so full opacity is restored for
        // the live stroke.
        mPaint.setAlpha(255);
        mLineBGPaint.setAlpha(0x1a);
        if (mPath != null) {
            // draw alpha paint
            canvas.drawPath(mPath, mLineBGPaint);
            // draw doodle paint
            canvas.drawPath(mPath, mPaint);
        }
        // Keeps redrawing only while strokes remain; once the list empties the loop stops, and
        // later frames come from touch events.
        if (!mDoodleContents.isEmpty()) {
            postDelayed(mRunnable, 5);
        }
    }

    /**
     * Lets a caller feed a MotionEvent straight into TouchEventView's down, move and up routing.
     */
    public boolean dispatchMotionEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onTouchDown(float x, float y) {
        super.onTouchDown(x, y);
        // Each touch down starts a fresh path, and any unfinished live path is dropped.
        mPath = new Path();
        mPath.reset();
        mPath.moveTo(x, y);
        this.mX = x;
        this.mY = y;
    }

    @Override
    public void onTouchMove(float x, float y) {
        super.onTouchMove(x, y);
        // A move with no preceding down has no live path and is ignored.
        if (mPath == null) {
            return;
        }
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // Curves toward the midpoint of the old and new points, using the old point as
            // control, which smooths the line: moving from (0,0) to (10,6) ends this segment at
            // (5,3).
            mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
            mX = x;
            mY = y;
        }
        this.invalidate();
    }

    @Override
    public void onTouchUp(float x, float y) {
        super.onTouchUp(x, y);
        if (mPath == null) {
            return;
        }
        // move mPath to mSimpleDrawEntity, which starts fading after 1000ms
        mSimpleDrawEntity = new SimpleDrawEntity(mPath, 1000, 20);
        mDoodleContents.add(mSimpleDrawEntity);
        // Clearing the live path stops onDraw from painting it a second time, since it now lives
        // in mDoodleContents.
        mPath = null;
        this.invalidate();
    }
}
