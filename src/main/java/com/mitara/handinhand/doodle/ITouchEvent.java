/*
 * A callback contract for the coordinates of a touch's down, move and up.
 */
package com.mitara.handinhand.doodle;

public interface ITouchEvent {
    void onTouchDown(float x, float y);
    void onTouchMove(float x, float y);
    void onTouchUp(float x, float y);
}
