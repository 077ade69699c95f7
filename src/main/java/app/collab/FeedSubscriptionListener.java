/*
 * Relays feed change events from one board's feed interactor to every FeedChangeListener
 * registered on the manager. Created, updated and deleted feeds map to added, updated and removed.
 * The lists pass through unfiltered, so they may hold feeds that are not general.
 */
package app.collab;

import app.binder.BinderFeedCallbacks;
import app.binder.BinderFeedInteractor;
import app.model.Feed2;

import java.util.List;

class FeedSubscriptionListener implements BinderFeedInteractor.FeedListener {
    final FeedFetchCallback fetchCallback;

    FeedSubscriptionListener(final FeedFetchCallback fetchCallback) {
        this.fetchCallback = fetchCallback;
    }

    @Override
    public void onFeedsUpdated(final List<Feed2> feeds) {
        for (final GeneralSubscriptionManager.FeedChangeListener listener : fetchCallback.manager.listeners3) {
            listener.onFeedsUpdated(feeds);
        }
    }

    @Override
    public void onTooManyFeeds() {
        // No listener is told about this event; it is only logged.
        BinderFeedCallbacks.onBinderTooManyFeeds(this);
    }

    @Override
    public void onFeedsCreated(final List<Feed2> feeds) {
        for (final GeneralSubscriptionManager.FeedChangeListener listener : fetchCallback.manager.listeners3) {
            listener.onFeedsAdded(feeds);
        }
    }

    @Override
    public void onFeedsDeleted(final List<Feed2> feeds) {
        for (final GeneralSubscriptionManager.FeedChangeListener listener : fetchCallback.manager.listeners3) {
            listener.onFeedsRemoved(feeds);
        }
    }
}
