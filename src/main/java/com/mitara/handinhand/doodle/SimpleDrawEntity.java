/*
 * Holds a copy of a finished stroke and fades it: a java.util.Timer thread lowers the alpha at a
 * fixed rate after a delay, while the UI thread reads it through getAlpha.
 */
package com.mitara.handinhand.doodle;

import android.graphics.Path;

import java.util.Timer;
import java.util.TimerTask;

public class SimpleDrawEntity {

    private volatile int mAlpha = 255;
    private int mReduce = 1;
    private Path mPath;

    public SimpleDrawEntity(Path path, int delay, int period) {
        mPath = new Path(path);
        // The step per tick is 255 / period, with a minimum of 1; a period of 20 gives 12.
        mReduce = mAlpha / period;
        if (mReduce == 0) {
            mReduce = 1;
        }
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                mAlpha -= mReduce;
                // Clamps the alpha to 0 and stops the timer thread once the stroke has fully
                // faded.
                if (mAlpha <= 0) {
                    mAlpha = 0;
                    timer.cancel();
                }
            }
        }, delay, period);
    }

    public int getAlpha() {
        return mAlpha;
    }

    public Path getPath() {
       return mPath;
    }
}
