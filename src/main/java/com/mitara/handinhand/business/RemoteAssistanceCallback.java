/*
 * Fans each RemoteCallbacks event out to every registered RemoteCallbacks by re-posting both the
 * events and the registration changes onto mHandler. Adds, removes and dispatches all run as
 * posted tasks on that handler's thread in posting order, so the set changes only between
 * dispatches. A callback registered before an event is posted receives that event. Arguments are
 * captured and passed unchanged to each receiver.
 */
package com.mitara.handinhand.business;

import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;

import com.mitara.handinhand.business.webrtc.P2PManager;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class RemoteAssistanceCallback implements RemoteCallbacks {
    private static final String TAG = "P2PManagerCallback";
    /**
     * Bound to the looper of the thread that constructs this object; all posted work runs there.
     */
    private Handler mHandler = new Handler();
    /**
     * HashSet: a callback registered twice is held once, and delivery order is unspecified.
     */
    private Set<RemoteCallbacks> mRemoteCallbacks = new HashSet<>();

    /**
     * The add is deferred, so an event posted earlier still goes only to the previous set.
     */
    public void registerCallback(final RemoteCallbacks callback) {
        Log.d(TAG, "registerCallback " + callback);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mRemoteCallbacks.add(callback);
            }
        });
    }

    /**
     * Also deferred: events already queued still reach this callback before the removal runs.
     */
    public void unregisterCallback(final RemoteCallbacks callback) {
        Log.d(TAG, "unregisterCallback " + callback);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mRemoteCallbacks.remove(callback);
            }
        });
    }


    /**
     * Logs the set directly instead of posting, so it shows only changes the handler has already
     * run.
     */
    public void dump() {
        if (mRemoteCallbacks != null && mRemoteCallbacks.size() != 0) {
            Iterator<RemoteCallbacks> itr = mRemoteCallbacks.iterator();
            while (itr.hasNext()) {
                Log.d(TAG, "dump => " + itr.next());
            }
        } else {
            Log.d(TAG, "dump 0");
        }
    }


    /**
     * Each receiver is logged before it is called.
     */
    @Override
    public void onRemoteCall(final String remoteId, final int remoteProbeId, final boolean isMaster) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for(RemoteCallbacks cb : mRemoteCallbacks) {
                    Log.d(TAG, "onOtherRequestConnect " + cb);
                    cb.onRemoteCall(remoteId, remoteProbeId, isMaster);
                }
            }
        });
    }

    @Override
    public void onRemoteStatus(final P2PManager.P2PManagerCallback.RemoteStatus status, final int probeId) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<RemoteCallbacks> itr = mRemoteCallbacks.iterator();
                while (itr.hasNext()) {
                    RemoteCallbacks cb = itr.next();
                    cb.onRemoteStatus(status,probeId);
                }
            }
        });
    }

    /**
     * probeId and remoteProbeId are passed on in the order given.
     */
    @Override
    public void onRemoteAnswer(final P2PManager.P2PManagerCallback.RemoteAnswer result, final int probeId,
                               final int remoteProbeId) {

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<RemoteCallbacks> itr = mRemoteCallbacks.iterator();
                while (itr.hasNext()) {
                    RemoteCallbacks cb = itr.next();
                    cb.onRemoteAnswer(result,probeId,remoteProbeId);
                }
            }
        });
    }

    /**
     * Logs each receiver and then hands it the same message string.
     */
    @Override
    public void onReceivedString(final String message) {

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for(RemoteCallbacks cb : mRemoteCallbacks) {
                    Log.d(TAG, "onReceivedString " + cb);
                    cb.onReceivedString(message);
                }
            }
        });
    }


    @Override
    public void onRemoteDesktopRequest() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<RemoteCallbacks> itr = mRemoteCallbacks.iterator();
                while (itr.hasNext()) {
                    RemoteCallbacks cb = itr.next();
                    cb.onRemoteDesktopRequest();
                }
            }
        });

    }

    /**
     * Every receiver gets the same MotionEvent object.
     */
    @Override
    public void onReceiverMotionEventFromMaster(final MotionEvent event) {

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<RemoteCallbacks> itr = mRemoteCallbacks.iterator();
                while (itr.hasNext()) {
                    RemoteCallbacks cb = itr.next();
                    cb.onReceiverMotionEventFromMaster(event);
                }
            }
        });

    }

    @Override
    public void onRemoteDesktopRespond() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<RemoteCallbacks> itr = mRemoteCallbacks.iterator();
                while (itr.hasNext()) {
                    RemoteCallbacks cb = itr.next();
                    cb.onRemoteDesktopRespond();
                }
            }
        });

    }

    /**
     * The same array goes to every receiver with no copy made here, so a receiver that changes it
     * affects the receivers after it; len is forwarded as given.
     */
    @Override
    public void onRemoteDesktopUpdateH264Data(final byte[] data, final int len) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<RemoteCallbacks> itr = mRemoteCallbacks.iterator();
                while (itr.hasNext()) {
                    RemoteCallbacks cb = itr.next();
                    cb.onRemoteDesktopUpdateH264Data(data,len);
                }
            }
        });

    }

    /**
     * Receivers run after the caller returns, because the event is posted rather than delivered
     * inline.
     */
    @Override
    public void onBrokerError(final int errorType) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<RemoteCallbacks> itr = mRemoteCallbacks.iterator();
                while (itr.hasNext()) {
                    RemoteCallbacks cb = itr.next();
                    cb.onBrokerError(errorType);
                }
            }
        });

    }


    /**
     * State and error travel together in one task, so receivers see them as a pair.
     */
    @Override
    public void onLoginStateChange(final P2PManager.P2PManagerCallback.LoginState state,
            final P2PManager.P2PManagerCallback.LoginError error) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<RemoteCallbacks> itr = mRemoteCallbacks.iterator();
                while (itr.hasNext()) {
                    RemoteCallbacks cb = itr.next();
                    cb.onLoginStateChange(state,error);
                }
            }
        });

    }

    @Override
    public void onConnectToRemoteSuccess(final boolean initial) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<RemoteCallbacks> itr = mRemoteCallbacks.iterator();
                while (itr.hasNext()) {
                    RemoteCallbacks cb = itr.next();
                    cb.onConnectToRemoteSuccess(initial);
                }
            }
        });

    }

    @Override
    public void onConnectStateChange(final P2PManager.P2PManagerCallback.ConnectState state) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<RemoteCallbacks> itr = mRemoteCallbacks.iterator();
                while (itr.hasNext()) {
                    RemoteCallbacks cb = itr.next();
                    cb.onConnectStateChange(state);
                }
            }
        });

    }

    /**
     * Logs each receiver before calling it, as onRemoteCall and onReceivedString do.
     */
    @Override
    public void onRemoteDesktopDisconnected() {

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (RemoteCallbacks cb : mRemoteCallbacks) {
                    Log.d(TAG, "onRemoteDesktopDisconnected " + cb);
                    cb.onRemoteDesktopDisconnected();
                }

            }
        });
    }

    /**
     * The pass string is only forwarded to each receiver and is not kept in this class.
     */
    @Override
    public void onRegisterSuccess(final String pass) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<RemoteCallbacks> itr = mRemoteCallbacks.iterator();
                while (itr.hasNext()) {
                    RemoteCallbacks cb = itr.next();
                    cb.onRegisterSuccess(pass);
                }
            }
        });

    }
}
