/*
 * Tracks whether the whole app process is in the foreground and tells registered listeners when
 * that changes. A single lazily created instance registers itself both as a process-lifecycle
 * observer and as the application's activity-lifecycle callback. Process ON_START and ON_STOP
 * events go through setForegroundState, which records the flag and then notifies listeners.
 * Activity start and destroy events only track the most recently started activity. Listeners sit
 * in a copy-on-write list, so a listener may add or remove listeners while a notification loop is
 * running without disturbing that loop.
 */
package com.belrazo.binder.ui.common;

import app.core2.ApplicationDelegate;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.belrazo.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Foreground implements LifecycleObserver, Application.ActivityLifecycleCallbacks {

    private static final String TAG = "Foreground";

    public interface ForegroundListener {
        void onForeground();

        void onBackground();
    }

    /**
     * The same listener with the callbacks under the names the app uses.
     */
    public interface Listener extends ForegroundListener {
        void onBecameForeground();

        void onBecameBackground();

        /**
         * Forwarding defaults let an implementer write only onBecameForeground and
         * onBecameBackground and still be accepted wherever a ForegroundListener is expected.
         */
        @Override
        default void onForeground() {
            onBecameForeground();
        }

        @Override
        default void onBackground() {
            onBecameBackground();
        }
    }

    public static Foreground get() {
        return getInstance();
    }

    public boolean isForeground() {
        return isForeground;
    }

    /**
     * volatile is needed for the double-checked locking in ensureInstance, so another thread never
     * sees a half-constructed instance.
     */
    private static volatile Foreground instance;

    private final List<ForegroundListener> listeners = new CopyOnWriteArrayList<>();
    private boolean isForeground = false;
    private boolean becameForeground = false;
    private Activity foregroundActivity;

    /**
     * Runs on the first getInstance or ensureInstance call, so the application must already be
     * reachable through ApplicationDelegate by then. Every construction registers the object twice
     * more, which is why only one may exist.
     */
    private Foreground() {
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        ApplicationDelegate.getInstance().getApplication().registerActivityLifecycleCallbacks(this);
    }

    public static Foreground getInstance() {
        ensureInstance();
        return instance;
    }

    /**
     * The outer null check avoids taking the lock once the instance exists. The inner check stops
     * two racing threads from each building and registering an instance.
     */
    public static Foreground ensureInstance() {
        if (instance == null) {
            synchronized (Foreground.class) {
                if (instance == null) {
                    instance = new Foreground();
                }
            }
        }

        return instance;
    }

    /**
     * on activity created
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    /**
     * on activity started
     */
    @Override
    public void onActivityStarted(Activity activity) {
        // A different activity starting while the app is already foreground is navigation inside
        // the app, not a return from background, so becameForeground is reset.
        if (foregroundActivity != null && foregroundActivity != activity && isForeground) {
            Log.d(TAG, "onActivityStarted: set becameForeground to false");
            becameForeground = false;
        }
        foregroundActivity = activity;
    }

    /**
     * on activity resumed
     */
    @Override
    public void onActivityResumed(Activity activity) {
    }

    /**
     * on activity  paused
     */
    @Override
    public void onActivityPaused(Activity activity) {
    }

    /**
     * on activity stopped
     */
    @Override
    public void onActivityStopped(Activity activity) {
    }

    /**
     * on activity save instance state
     */
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    /**
     * on activity destroyed
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
        // Only the tracked activity clears the reference, so destroying some older activity leaves
        // the current one in place.
        if (foregroundActivity == activity) {
            foregroundActivity = null;
        }
    }

    /**
     * ProcessLifecycleOwner sends ON_START when the first activity starts and ON_STOP after the
     * last one stops, so these fire once per app-level transition rather than per activity.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void onAppForegrounded() {
        Log.d(TAG, "onAppForegrounded: ");
        setForegroundState(true);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void onAppBackgrounded() {
        Log.d(TAG, "onAppBackgrounded: ");
        setForegroundState(false);
    }

    /**
     * Removes a listener.
     */
    public void removeListener(ForegroundListener listener) {
        listeners.remove(listener);
    }

    /**
     * Adds a new listener
     *
     * @param listener the listener to add.
     */
    public void addListener(ForegroundListener listener) {
        // Duplicates, compared with equals, are ignored, so a listener added twice is still
        // notified once per change.
        if (listeners.indexOf(listener) == -1) {
            listeners.add(listener);
        }
    }

    public boolean isInBackground() {
        return !isForeground;
    }

    public boolean isInForeground() {
        return isForeground;
    }

    private void setForegroundState(boolean isForeground) {
        Log.d(TAG, "updateState(), mIsForeground={}, isForeground={}", this.isForeground, isForeground);
        // The flag is stored before any listener runs, so a listener that calls isForeground sees
        // the new state. Listeners are called in the order they were added.
        this.isForeground = isForeground;
        if (isForeground) {
            for (ForegroundListener listener : listeners) {
                listener.onForeground();
            }
            becameForeground = true;
        } else {
            for (ForegroundListener listener : listeners) {
                listener.onBackground();
            }
        }
    }
}
