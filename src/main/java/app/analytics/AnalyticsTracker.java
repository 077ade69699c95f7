package app.analytics;

import com.belrazo.util.Log;

/**
 * Usage events of the screens (which page, which action). The app has no analytics service, so
 * the events go to the log (tag "Analytics"), where support can read them.
 */
public final class AnalyticsTracker {

    private static final String TAG = "Analytics";
    private static final AnalyticsTracker INSTANCE = new AnalyticsTracker();

    private AnalyticsTracker() {
    }

    public static AnalyticsTracker getInstance() {
        return INSTANCE;
    }

    /** One user action on a screen, e.g. ("overview", "file_item"). */
    public void logEvent(String category, String action) {
        Log.i(TAG, "event: category={}, action={}", category, action);
    }
}
