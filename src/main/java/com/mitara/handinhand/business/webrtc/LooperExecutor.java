package com.mitara.handinhand.business.webrtc;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Executor;

/**
 * A thread with its own Looper. Runnables run one at a time in the order given; execute() from the
 * executor's own thread runs the runnable at once.
 */
public class LooperExecutor extends Thread implements Executor {
    private static final String TAG = "LooperExecutor";

    private final Object mLooperStartedEvent = new Object();
    private volatile Handler mHandler = null;
    private volatile boolean mRunning = false;
    private volatile long mThreadId;

    @Override
    public void run() {
        Looper.prepare();
        synchronized (mLooperStartedEvent) {
            mHandler = new Handler();
            mThreadId = Thread.currentThread().getId();
            mLooperStartedEvent.notifyAll();
        }
        Looper.loop();
    }

    /**
     * Starts the thread and returns once its Looper is ready. A second call does nothing.
     */
    public synchronized void requestStart() {
        if (mRunning) {
            return;
        }
        mRunning = true;
        start();
        synchronized (mLooperStartedEvent) {
            while (mHandler == null) {
                try {
                    mLooperStartedEvent.wait();
                } catch (InterruptedException e) {
                    Log.e(TAG, "Can not start looper thread");
                    mRunning = false;
                    return;
                }
            }
        }
    }

    @Override
    public void execute(Runnable runnable) {
        if (!mRunning) {
            Log.w(TAG, "Running looper executor without calling requestStart()");
            return;
        }
        if (Thread.currentThread().getId() == mThreadId) {
            runnable.run();
        } else {
            mHandler.post(runnable);
        }
    }

    /**
     * Runs the runnable on this thread after delayMs, unless remove() takes it out first.
     */
    public void post(Runnable runnable, long delayMs) {
        if (!mRunning) {
            Log.w(TAG, "Posting to looper executor without calling requestStart()");
            return;
        }
        mHandler.postDelayed(runnable, delayMs);
    }

    /**
     * Takes out every pending post of this runnable.
     */
    public void remove(Runnable runnable) {
        if (mHandler != null) {
            mHandler.removeCallbacks(runnable);
        }
    }
}
