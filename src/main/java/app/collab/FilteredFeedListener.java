/*
 * Completes the one-off feed request made when a binder becomes up to date. It hands the owning
 * fetch callback's result callback only the general feeds from the returned collection, or the
 * error as given. Nothing is delivered when that callback is null.
 */
package app.collab;

import app.binder.ResultCallback2;
import app.model.Feed2;

import java.util.Collection;

class FilteredFeedListener implements ResultCallback2<Collection<Feed2>> {
    final FeedFetchCallback fetchCallback;

    FilteredFeedListener(final FeedFetchCallback fetchCallback) {
        this.fetchCallback = fetchCallback;
    }

    @Override
    public void onResult(final Collection<Feed2> feeds) {
        if (fetchCallback.callback != null) {
            fetchCallback.callback.onResult(fetchCallback.manager.filterGeneralFeeds(feeds));
        }
    }

    @Override
    public void onError(final int errorCode, final String errorMessage) {
        if (fetchCallback.callback != null) {
            fetchCallback.callback.onError(errorCode, errorMessage);
        }
    }
}
