/*
 * Tracks the app's activities through Android lifecycle callbacks, once init has stored the
 * Application and start has registered this singleton with it. onActivityCreated appends a weak
 * reference, onActivityResumed records the current activity, and onActivityDestroyed drops that
 * activity along with any references already cleared. Every reader goes through
 * getCurrentActivity, which falls back to the newest live activity when the resumed one is gone or
 * finishing; getTopActivity, getActivity, getCurrentContext and getCurrent all return that same
 * result. The callbacks that change state and the readers synchronize on the singleton, so the
 * list and the current activity are read consistently across threads.
 */
package app.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Knows the app's live activities in the order they were created, and the current one (the last
 * resumed that is still alive), once init and start have hooked it into the application.
 */
public final class ActivityProvider implements Application.ActivityLifecycleCallbacks {

    private static final ActivityProvider INSTANCE = new ActivityProvider();

    /**
     * Weak references let a destroyed activity be collected. Creation order is kept, so the last
     * live entry is the newest one.
     */
    private final List<WeakReference<Activity>> activities = new ArrayList<>();
    private WeakReference<Activity> current;
    private Application application;
    private boolean started;

    private ActivityProvider() {
    }

    public static ActivityProvider getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        application = (Application) context.getApplicationContext();
    }

    /**
     * Begins tracking (once).
     */
    public synchronized void start() {
        // Calling start before init does nothing because application is still null. A second call
        // is skipped, so the callbacks are never registered twice.
        if (!started && application != null) {
            application.registerActivityLifecycleCallbacks(this);
            started = true;
        }
    }

    /**
     * The live activities, oldest first.
     */
    public synchronized List<Activity> getActivities() {
        List<Activity> list = new ArrayList<>();
        for (WeakReference<Activity> ref : activities) {
            Activity a = ref.get();
            // Cleared and finishing entries are left out of the result but stay in the list until
            // onActivityDestroyed prunes them.
            if (a != null && !a.isFinishing()) {
                list.add(a);
            }
        }
        return list;
    }

    /**
     * The last resumed activity still alive, else the newest live one; null when none.
     */
    public synchronized Activity getCurrentActivity() {
        Activity a = current != null ? current.get() : null;
        if (a != null && !a.isFinishing()) {
            return a;
        }
        List<Activity> live = getActivities();
        // Fallback when the resumed activity was destroyed or is finishing: with activities A then
        // B alive, B is returned.
        return live.isEmpty() ? null : live.get(live.size() - 1);
    }

    public Activity getTopActivity() {
        return getCurrentActivity();
    }

    public Activity getActivity() {
        return getCurrentActivity();
    }

    public ContextWrapper getCurrentContext() {
        return getCurrentActivity();
    }

    public ContextWrapper getCurrent() {
        return getCurrentActivity();
    }

    @Override
    public synchronized void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
        activities.add(new WeakReference<>(activity));
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public synchronized void onActivityResumed(@NonNull Activity activity) {
        current = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public synchronized void onActivityDestroyed(@NonNull Activity activity) {
        // Besides the destroyed activity, this removes every reference the collector has already
        // cleared, so the list does not grow with dead entries.
        activities.removeIf(ref -> ref.get() == null || ref.get() == activity);
        if (current != null && current.get() == activity) {
            current = null;
        }
    }
}
