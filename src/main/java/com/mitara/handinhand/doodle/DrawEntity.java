/*
 * One buffer of drawing state: a path, plus a start index and a count of slots in the part ring.
 */
package com.mitara.handinhand.doodle;

import android.graphics.Path;

public class DrawEntity {
    Path path;
    int position;
    int count;

    DrawEntity() {
        path = new Path();
    }

    public void reset() {
        position = 0;
        count = 0;
        path.reset();
    }
}
