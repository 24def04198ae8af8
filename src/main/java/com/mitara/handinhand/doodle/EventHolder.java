/*
 * Pairs a touch point with an event type: a move type starts a new subpath, and a quad type
 * continues the current one.
 */
package com.mitara.handinhand.doodle;

import android.graphics.PointF;

public class EventHolder {

    PointF point;

    int eventType;

    EventHolder(PointF point, int eventType) {
        this.point = point;
        this.eventType = eventType;
    }

    public String toString() {
        return "[ eventType = " + eventType + ", point = " + point + "]";
    }
}
