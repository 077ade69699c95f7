package com.belrazo.binder.ui.pageview;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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

    /** The row of a list (the RecyclerView's or ListView's child) that shows that text, under v; null if none shows it. */
    public static View rowOf(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) {
            View row = v;
            while (row.getParent() instanceof View
                    && !(row.getParent() instanceof RecyclerView || row.getParent() instanceof AbsListView)) {
                row = (View) row.getParent();
            }
            return row.getParent() instanceof View ? row : null;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View row = rowOf(((ViewGroup) v).getChildAt(i), text);
            if (row != null) {
                return row;
            }
        }
        return null;
    }

    /** The text view showing that text under v that lies whole on the screen as it stands, without scrolling; null if none. */
    public static TextView shownWhole(View v, String text) {
        Rect shown = new Rect();
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v.getGlobalVisibleRect(shown) && shown.height() == v.getHeight()
                    && shown.bottom <= v.getResources().getDisplayMetrics().heightPixels ? (TextView) v : null;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView found = shownWhole(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
