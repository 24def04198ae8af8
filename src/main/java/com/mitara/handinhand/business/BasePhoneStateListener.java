/*
 * Defers each call-state change by 1500 ms and hands it to the subclass's onCallStateChangedDelay
 * on the main thread.
 */
package com.mitara.handinhand.business;

import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;

public abstract class BasePhoneStateListener extends PhoneStateListener {
    private Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCallStateChanged(final int state, final String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);
        // Posts are never cancelled, so each change arrives, in order, 1.5 s late.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onCallStateChangedDelay(state, incomingNumber);
            }
        }, 1500);
    }

    public abstract void onCallStateChangedDelay(int state, String incomingNumber);
}
