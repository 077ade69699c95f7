/*
 * Stores the activity as a plain Object after passing it through checkNotNull, and casts it back
 * on request; the two instanceof checks report which cast is valid.
 */
package gms.lifecycle;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import gmsutil.Preconditions;

/**
 * Wraps an {@link Activity}, which may also be a {@link FragmentActivity}.
 */
public class LifecycleTarget {
    private final Object target;

    public LifecycleTarget(final Activity activity) {
        Preconditions.checkNotNull(activity, "Activity must not be null");
        target = activity;
    }

    public final Activity getActivity() {
        return (Activity) target;
    }

    public final FragmentActivity getFragmentActivity() {
        // Casts without checking, so a plain Activity throws ClassCastException here; check
        // isFragmentActivity first.
        return (FragmentActivity) target;
    }

    public final boolean isActivity() {
        return target instanceof Activity;
    }

    public final boolean isFragmentActivity() {
        return target instanceof FragmentActivity;
    }
}
