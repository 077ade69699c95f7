/*
 * Holds a view's expanded flag and a component id hint, and writes both into a new Bundle under
 * the keys "expanded" and "expandedComponentIdHint". It can also read them back from a Bundle.
 * Restoring an expanded state tells a parent CoordinatorLayout that the view changed, so its
 * dependent views update.
 */
package expand;

import android.os.Bundle;
import android.view.View;
import android.view.ViewParent;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

/**
 * Keeps the expanded state of a view together with an id hint, and saves or restores both through a Bundle.
 */
public final class ExpandStateHelper {
    private final View view;
    private boolean expanded = false;
    private int expandedComponentIdHint = 0;

    public ExpandStateHelper(BuildWorkspaceTemplatePreviewFragment fragment) {
        this.view = (View) fragment;
    }

    // Notifies the parent CoordinatorLayout, if there is one, about this view.
    private void refreshCoordinator() {
        final ViewParent viewParent = view.getParent();
        if (viewParent instanceof CoordinatorLayout) {
            final CoordinatorLayout coordinatorLayout = (CoordinatorLayout) viewParent;
            // Only a direct CoordinatorLayout parent is notified; ancestors further up are not
            // searched.
            coordinatorLayout.dispatchDependentViewsChanged(view);
        }
    }

    public int getExpandedComponentIdHint() {
        return expandedComponentIdHint;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void restoreState(Bundle savedInstanceState) {
        // Missing keys fall back to collapsed and hint 0; the bundle itself must be non-null.
        this.expanded = savedInstanceState.getBoolean("expanded", false);
        this.expandedComponentIdHint = savedInstanceState.getInt("expandedComponentIdHint", 0);
        if (expanded) {
            refreshCoordinator();
        }
    }

    public Bundle saveState() {
        Bundle retval = new Bundle();
        retval.putBoolean("expanded", expanded);
        retval.putInt("expandedComponentIdHint", expandedComponentIdHint);
        return retval;
    }

    public void setExpandedComponentIdHint(int componentId) {
        this.expandedComponentIdHint = componentId;
    }
}
