/*
 * Routes raw touch events to three callbacks, onTouchDown, onTouchMove and onTouchUp, passing the
 * event's view-relative x and y. The callbacks do nothing here, and subclasses override them to
 * react.
 */
package com.mitara.handinhand.doodle;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class TouchEventView extends View implements ITouchEvent{

    public TouchEventView(Context context) {
        super(context);
    }

    public TouchEventView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchEventView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();
        // Compares the raw getAction value, so cancel and secondary-pointer actions fall to the
        // default case and are ignored.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onTouchDown(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                onTouchMove(x, y);
                break;
            case MotionEvent.ACTION_UP:
                onTouchUp(x, y);
                break;
            default:
                break;
        }
        // Always claims the event, so this view keeps receiving the rest of the gesture.
        return true;
    }

    @Override
    public void onTouchDown(float x, float y) {
    }

    @Override
    public void onTouchMove(float x, float y) {
    }

    @Override
    public void onTouchUp(float x, float y) {
    }
}
