package com.belrazo.binder.ui.pageview;

import android.view.View;
import android.view.ViewGroup;

/** The tests' one way to a view of a class on a screen: the first in the tree under a view (itself included). */
public final class ViewFinder {

    private ViewFinder() {
    }

    /** The first view of that type in the tree under v (itself included), or null. */
    public static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
