/*
 * Keeps the screen and device awake for as long as a subclass's view exists, acquiring a full wake
 * lock in onCreateView and releasing it in onDestroyView. Subclasses must call through to both
 * methods for the lock to be taken and freed.
 */
package com.mitara.handinhand.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class WakeLockFragment extends Fragment {
    private PowerManager.WakeLock mWakeLock;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initWakeLock();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        releaseWakeLock();
        super.onDestroyView();
    }

    private void initWakeLock() {
        Activity activity = getActivity();
        // With no activity or power service, no lock is created and releaseWakeLock does nothing.
        if (activity == null) {
            return;
        }
        PowerManager powerManager = (PowerManager)activity.getSystemService(Context.POWER_SERVICE);
        if (powerManager == null) {
            return;
        }
        mWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, getClass().getName());
        // Not reference-counted, so one release frees the lock whatever number of acquires came
        // before; the tag is the subclass name.
        mWakeLock.setReferenceCounted(false);
        mWakeLock.acquire();
    }

    private void releaseWakeLock() {
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }
}
