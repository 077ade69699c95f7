package gms.lifecycle;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.internal.LifecycleCallback;

/**
 * Holds named {@link LifecycleCallback}s for a host activity.
 */
public interface LifecycleFragment {
    /**
     * Get a named {@link LifecycleCallback} previously added via {@link #addCallback}
     *
     * @return The found LifecycleCallback, if it exists.
     */
    <T extends LifecycleCallback> T getCallbackOrNull(String callbackName, Class<T> callbackClazz);

    /**
     * Add a callback for the {@link LifecycleFragment}.
     *
     * @param callbackName The unique and identifiable name for the callback. Used when getting the
     *                     callback via {@link #getCallbackOrNull}
     * @param callback     The {@link LifecycleCallback}
     */
    void addCallback(String callbackName, LifecycleCallback callback);

    /**
     * Returns the activity whose lifecycle drives the stored callbacks.
     */
    Activity getHostActivity();

    /**
     * The result comes back through the callbacks, matched by requestCode.
     */
    void startActivityForResult(Intent intent, int requestCode);
}
