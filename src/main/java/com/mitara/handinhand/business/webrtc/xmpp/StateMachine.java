/*
 * Tracks the current and previous state of type T and moves between them under one lock. Callers
 * first ask canSwitchStateFrom or canSwitchStateExcept, which also cancel any pending timeout, and
 * then call stateSwitch, which runs the new state's onEnter. A single timeout runnable is posted
 * on the LooperExecutor and calls onTimeout on whatever state is current when it fires.
 */
package com.mitara.handinhand.business.webrtc.xmpp;

import android.util.Log;

import com.mitara.handinhand.business.webrtc.LooperExecutor;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class StateMachine<T extends State> {
    private static final String TAG = "StateMachine";

    private LooperExecutor mExecutor;

    private T mCurrent;
    private T mPrevious;

    private Lock mLock = new ReentrantLock();
    /**
     * This is one shared instance, so stateClearTimeOut can remove exactly what stateSetTimeOut
     * posted. It reads mCurrent when it fires, not when it was posted.
     */
    private Runnable mStateTimeoutEvent = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "state " + mCurrent + " timeout!");

            mCurrent.onTimeout();
        }
    };

    public StateMachine(LooperExecutor executor) {
        mExecutor = executor;
    }

    public T previousState() {
        return mPrevious;
    }

    public T getState() {
        return mCurrent;
    }

    public void setState(T target) {
        mCurrent = target;
    }

    /**
     * Compares by identity, without taking the lock; an empty argument list returns false.
     */
    public boolean inState(T ... target) {
        for(T t : target) {
            if(t == mCurrent)
                return true;
        }

        return false;
    }

    /**
     * An empty list allows a switch from any state. Example: current A, canSwitchStateFrom(B, C)
     * prints a stack trace, returns false and leaves the timeout pending.
     */
    public boolean canSwitchStateFrom(T ... target) {
        mLock.lock();
        try {
            if(target.length == 0 || inState(target)) {
                stateClearTimeOut();
                return true;
            }
            else {
                new Exception("cannot switch state in " + mCurrent).printStackTrace();
                return false;
            }
        } finally {
            mLock.unlock();
        }
    }

    /**
     * An empty list always allows the switch, because inState returns false for it.
     */
    public boolean canSwitchStateExcept(T ... target) {
        mLock.lock();
        try {
            if(inState(target)) {
                new Exception("cannot switch state in " + mCurrent).printStackTrace();
                return false;
            } else {
                stateClearTimeOut();
                return true;
            }
        } finally {
            mLock.unlock();
        }
    }

    public void stateSwitch(T state) {
        mLock.lock();
        try {
            // Previous is only updated on a real change, so switching to the current state again
            // keeps the older previous and reruns onEnter.
            if(state != mCurrent)
                mPrevious = mCurrent;
            mCurrent = state;

            Log.d(TAG, "state switch from " + mPrevious + " to " + mCurrent);

            // onEnter runs while the lock is held; because the lock is reentrant, onEnter may call
            // stateSwitch again on the same thread.
            mCurrent.onEnter(mPrevious);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Reruns the current state's onEnter with the stored previous state.
     */
    public void stateSwitch() {
        mLock.lock();
        try {
            mCurrent.onEnter(mPrevious);
        } finally {
            mLock.unlock();
        }
    }

    public void stateSetTimeOut(int delayMs) {
        mExecutor.post(mStateTimeoutEvent, delayMs);
    }

    public void stateClearTimeOut() {
        mExecutor.remove(mStateTimeoutEvent);
    }
}
