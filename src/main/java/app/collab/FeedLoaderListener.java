/*
 * Forwards live feed changes from a board's feed interactor to every FeedListener registered on
 * the owning SubscriptionManager, mapping created, deleted and updated to onFeedsAdded,
 * onFeedsRemoved and onFeedsUpdated.
 */
package app.collab;

import app.binder.BinderFeedCallbacks;
import app.binder.BinderFeedInteractor;
import app.model.Feed2;

import java.util.List;

class FeedLoaderListener implements BinderFeedInteractor.FeedListener {

    final BoardFetchCallback boardFetchCallback;

    FeedLoaderListener(BoardFetchCallback boardFetchCallback) {
        this.boardFetchCallback = boardFetchCallback;
    }

    @Override
    public void onFeedsCreated(List<Feed2> feedEntities) {
        // These lists reach listeners unfiltered, unlike the fetch result, so they can include
        // feeds that are not quick links.
        for (SubscriptionManager.FeedListener l : boardFetchCallback.subscriptionManager.listeners) {
            l.onFeedsAdded(feedEntities);
        }
    }

    @Override
    public void onFeedsDeleted(List<Feed2> feedEntities) {
        for (SubscriptionManager.FeedListener l : boardFetchCallback.subscriptionManager.listeners) {
            l.onFeedsRemoved(feedEntities);
        }
    }

    @Override
    public void onFeedsUpdated(List<Feed2> feedEntities) {
        for (SubscriptionManager.FeedListener l : boardFetchCallback.subscriptionManager.listeners) {
            l.onFeedsUpdated(feedEntities);
        }
    }

    @Override
    public void onTooManyFeeds() {
        // Too-many-feeds is not passed to listeners; it only goes to BinderFeedCallbacks.
        BinderFeedCallbacks.onBinderTooManyFeeds(this);
    }

}
