package com.belrazo.binder.ui.pageview;

/**
 * Notified when the only-my-tasks filter is switched.
 */
public interface PageStateListener {
    void onTaskFilterChanged(boolean onlyMyTask);
}
