/*
 * Measures how long a session lasts and how long audio was open during it, and reports both to
 * tracking on stop.
 */
package com.mitara.handinhand.business.controlled.plugins;

import android.content.Context;
import android.os.SystemClock;

import com.mitara.handinhand.fragment.ineedhelp.ControlledManager;
import com.mitara.handinhand.utils.TrackerUtils;

public class TimeRecordPlugin implements IControlledPlugin {
    private long mStartControlTime;
    private long mStartAudioTime;
    private long mAudioTime;

    @Override
    public void onControlStart(ControlledManager controlledManager, Context context) {
        mStartControlTime = SystemClock.elapsedRealtime();
        // Audio counts as open from the start of the session until onVoiceChange(false) says
        // otherwise.
        mStartAudioTime = mStartControlTime;
        mAudioTime = 0;
    }

    @Override
    public void onControlStop(ControlledManager controlledManager, Context context) {
        // A zero start time means no session is running, so a stop without a start, or a second
        // stop, reports nothing.
        if (mStartControlTime > 0) {
            long controlTime = SystemClock.elapsedRealtime() - mStartControlTime;
            if (mStartAudioTime > 0) {
                // Adds the span that is still open. Example: audio opened at 5,000 ms with an
                // earlier total of 2,000 ms and a stop at 9,000 ms gives 6,000 ms.
                mAudioTime = mAudioTime + (SystemClock.elapsedRealtime() - mStartAudioTime);
            }
            TrackerUtils.onEvent("control_time", String.valueOf(controlTime));
            TrackerUtils.onEvent("audio_time", String.valueOf(mAudioTime));

            mStartControlTime = 0;
            mAudioTime = 0;
            mStartAudioTime = 0;
        }
    }

    public void onVoiceChange(boolean isOpen) {
        if (isOpen) {
            // Opening while already open restarts the span and drops the time since the previous
            // open.
            mStartAudioTime = SystemClock.elapsedRealtime();
        } else {
            if (mStartAudioTime > 0) {
                mAudioTime = mAudioTime + (SystemClock.elapsedRealtime() - mStartAudioTime);
                mStartAudioTime = 0;
            }
        }
    }
}
