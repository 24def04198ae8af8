// Stand-in for the maker's platform SDK class mitara.app.tracker.Agent: the client of the maker's
// analytics service, which is not rebuilt here. This one writes every event to the log.
package mitara.app.tracker;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Agent {
    private static final String TAG = "Agent";
    private static final Agent sInstance = new Agent();

    private final Map<String, Long> mTimings = new HashMap<>();
    private String mPackage;

    public static Agent getInstance() {
        return sInstance;
    }

    public void init(Context context) {
        mPackage = context.getPackageName();
        Log.i(TAG, "init " + mPackage);
    }

    public void onLaunch() {
        Log.i(TAG, "launch " + mPackage);
    }

    public void onEvent(String id) {
        Log.i(TAG, "event " + id);
    }

    public void onEvent(String id, String value) {
        Log.i(TAG, "event " + id + " " + value);
    }

    public void onEvent(String tag, String id, int count, String value) {
        Log.i(TAG, "event " + tag + "/" + id + " x" + count + " " + value);
    }

    public void onClick(String tag, String click) {
        Log.i(TAG, "click " + tag + "/" + click);
    }

    public void onStatus(String key, String value) {
        Log.i(TAG, "status " + key + "=" + value);
    }

    public synchronized void onBeginTiming(String id) {
        mTimings.put(id, SystemClock.elapsedRealtime());
    }

    public synchronized void onEndTiming(String id) {
        Long begin = mTimings.remove(id);
        if (begin != null) {
            Log.i(TAG, "timing " + id + " " + (SystemClock.elapsedRealtime() - begin) + " ms");
        }
    }

    public void onResume() {
        Log.i(TAG, "resume");
    }

    public void onPause() {
        Log.i(TAG, "pause");
    }

    public void flush() {
        Log.i(TAG, "flush");
    }
}
