// Stand-in for the maker's platform SDK class mitara.api.ActivityManagerSmt: the ROM's activity
// observer, told when an activity starts, resumes, pauses or stops. This stand-in sees the
// activities of this process (through Application.ActivityLifecycleCallbacks) and reports each
// as "package/class" with this process's pid and uid and the activity's display.
package mitara.api;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityThread;
import android.app.Application;
import android.os.Bundle;
import android.os.Process;
import android.view.Display;

import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityManagerSmt {
    private static final ActivityManagerSmt sInstance = new ActivityManagerSmt();

    public interface ActivityObserver {
        void onActivityStart(String packageName, int pid, int uid, int displayId);

        void onActivityResume(String packageName, int pid, int uid, int displayId);

        void onActivityPause(String packageName, int pid, int uid, int displayId);

        void onActivityStop(String packageName, int pid, int uid, int displayId);
    }

    private final CopyOnWriteArrayList<ActivityObserver> mObservers = new CopyOnWriteArrayList<>();
    private Application mApplication;

    public static ActivityManagerSmt getInstance() {
        return sInstance;
    }

    /** Registering an observer that is already registered changes nothing. */
    public synchronized void registerActivityObserver(ActivityManager am, ActivityObserver observer) {
        if (observer == null) {
            return;
        }
        mObservers.addIfAbsent(observer);
        Application app = ActivityThread.currentApplication();
        if (app != null && app != mApplication) {
            mApplication = app;
            app.registerActivityLifecycleCallbacks(mCallbacks);
        }
    }

    /** The observer hears nothing more; one not registered changes nothing. */
    public synchronized void unregisterActivityObserver(ActivityManager am, ActivityObserver observer) {
        mObservers.remove(observer);
    }

    private static String name(Activity activity) {
        return activity.getComponentName().flattenToShortString();
    }

    private static int displayId(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        return display != null ? display.getDisplayId() : Display.DEFAULT_DISPLAY;
    }

    private final Application.ActivityLifecycleCallbacks mCallbacks =
            new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            for (ActivityObserver o : mObservers) {
                o.onActivityStart(name(activity), Process.myPid(), Process.myUid(), displayId(activity));
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            for (ActivityObserver o : mObservers) {
                o.onActivityResume(name(activity), Process.myPid(), Process.myUid(), displayId(activity));
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            for (ActivityObserver o : mObservers) {
                o.onActivityPause(name(activity), Process.myPid(), Process.myUid(), displayId(activity));
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            for (ActivityObserver o : mObservers) {
                o.onActivityStop(name(activity), Process.myPid(), Process.myUid(), displayId(activity));
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };
}
