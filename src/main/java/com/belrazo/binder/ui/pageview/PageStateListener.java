package com.belrazo.binder.ui.pageview;

/**
 * Notified when the only-my-tasks filter is switched.
 */
public interface PageStateListener {
    void onTaskFilterChanged(boolean onlyMyTask);

    /** The annotation panel's toolbars were collapsed (true) or shown again (false). */
    void onPanelsCollapsed(boolean collapsed);
}
