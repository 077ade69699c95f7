/*
 * Follows the Android activity lifecycle to record which activity is on top and whether the app
 * process is in the foreground. After init registers the shared instance with the Application, the
 * framework's callbacks do the work. Resume and destroy update topActivity, and resume and stop
 * recompute the foreground flag by asking ActivityManager. A single ForegroundListener hears of
 * every top-activity change and of each flip of the foreground flag. getInstance creates the
 * shared instance lazily.
 */
package meet.session;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.belrazo.util.Log;

import java.util.List;

public class LifecycleTracker implements Application.ActivityLifecycleCallbacks {


    private static String TAG = "a";
    private static LifecycleTracker instance;

    protected Application application;
    protected Activity topActivity;
    protected boolean foreground;
    protected ForegroundListener listener;

    private LifecycleTracker() {
    }

    /**
     * Returns true only when a running process whose name equals the package name reports
     * IMPORTANCE_FOREGROUND. A missing application or a null process list gives false, and app
     * processes with other names are not counted.
     */
    private boolean isAppInForeground() {
        if (application == null) {
            return false;
        }
        ActivityManager activityManager = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();

        if (runningAppProcesses == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcesses) {
            if (processInfo.processName.equals(application.getPackageName())) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        }
        return false;
    }

    public static LifecycleTracker getInstance() {
        Log.w(TAG, "getInstance");
        if (instance == null) {
            instance = new LifecycleTracker();
        }
        return instance;
    }

    public Activity getTopActivity() {
        Log.w(TAG, "getTopActivity mTopActivity=" + topActivity);
        return topActivity;
    }

    /**
     * The field is assigned before the null check, so passing null also clears any application
     * stored earlier before the exception is thrown.
     */
    public void init(Application application) throws Exception {
        this.application = application;
        if (this.application == null) {
            throw new Exception("Invalid Application Context!");
        }
        this.application.registerActivityLifecycleCallbacks(this);
    }

    public boolean isForeground() {
        return foreground;
    }

    public void setListener(ForegroundListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Log.w(TAG, "onActivityCreated activity=" + activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.w(TAG, "onActivityDestroyed activity=" + activity);
        // Only the activity recorded as top is cleared; destroying any other activity leaves
        // topActivity and the listener untouched.
        if (topActivity == activity) {
            topActivity = null;
            if (listener != null) {
                listener.onTopActivityChanged(foreground, null);
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.w(TAG, "onActivityPaused activity=" + activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.w(TAG, "onActivityResumed activity=" + activity);
        topActivity = activity;
        // This call carries the foreground flag from before the recompute below. For example,
        // returning from background first reports (false, activity) here and then
        // onForegroundChanged(true, activity).
        if (listener != null) {
            listener.onTopActivityChanged(foreground, topActivity);
        }
        boolean inFrg = isAppInForeground();
        // The listener fires only when the stored flag actually flips. The stored value is the
        // isAppInForeground result.
        if (foreground != inFrg) {
            foreground = inFrg;
            if (listener != null) {
                listener.onForegroundChanged(foreground, topActivity);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Log.w(TAG, "onActivitySaveInstanceState activity=" + activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.w(TAG, "onActivityStarted activity=" + activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.w(TAG, "onActivityStopped activity=" + activity);
        // Stopping can move the app to the background. The listener still gets the last
        // topActivity, because stop does not clear it.
        boolean inFrg = isAppInForeground();
        if (foreground != inFrg) {
            foreground = inFrg;
            if (listener != null) {
                listener.onForegroundChanged(foreground, topActivity);
            }
        }
    }

    public interface ForegroundListener {
        void onTopActivityChanged(boolean foreground, Activity activity);
        void onForegroundChanged(boolean foreground, Activity activity);
    }

}
