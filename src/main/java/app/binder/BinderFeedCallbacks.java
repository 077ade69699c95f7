/*
 * Static entry points for feed events that only write a debug log line. None of them passes
 * anything to the FeedListener it receives, and none reads the list.
 */
package app.binder;

import com.belrazo.util.Log;

import java.util.List;

public final class BinderFeedCallbacks {

    /**
     * Public no-argument constructor; every member of the class is static.
     */
    public BinderFeedCallbacks() {
    }

    public static void onBinderFeedsCreated(BinderFeedInteractor.FeedListener instance, List list) {
        Log.d("OnBinderFeedCallback", "onBinderFeedsCreated: ");
    }

    public static void onBinderFeedsDeleted(BinderFeedInteractor.FeedListener instance, List list) {
        Log.d("OnBinderFeedCallback", "onBinderFeedsDeleted: ");
    }

    public static void onBinderFeedsUpdated(BinderFeedInteractor.FeedListener instance, List list) {
        Log.d("OnBinderFeedCallback", "onBinderFeedsUpdated: ");
    }

    public static void onBinderTooManyFeeds(BinderFeedInteractor.FeedListener instance) {
        Log.d("OnBinderFeedCallback", "onBinderTooManyFeeds: ");
    }
}
