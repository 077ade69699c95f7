/*
 * Listens to one board's BinderService load and turns its up-to-date signal into a feed fetch for
 * SubscriptionManager. When the board is up to date, it builds a feed interactor and wires
 * FeedLoaderListener for live feed changes and FeedLoaderCallback for the one-time result. It then
 * stores the interactor in the manager's feedLoaders so later fetches reuse it. A failure to get
 * up to date goes to the caller's callback, while most other binder events are only handed to
 * BinderCallbackLogs.
 */
package app.collab;

import app.binder.BinderCallbackLogs;
import app.binder.BinderFeedInteractor;
import app.binder.BinderFeedsInteractor;
import app.binder.BinderService;
import app.binder.ResultCallback2;
import app.model.Board;
import app.model.BoardUserGroup;
import app.model.Feed2;

import java.util.List;

class BoardFetchCallback implements BinderService.BinderEventListener {

    /**
     * FeedLoaderCallback and FeedLoaderListener reach the manager's listeners, its quick-link
     * filter and the caller's callback through these fields; callback may be null.
     */
    final SubscriptionManager subscriptionManager;
    final Board board;
    final ResultCallback2<List<Feed2>> callback;

    BoardFetchCallback(SubscriptionManager subscriptionManager, Board board, ResultCallback2<List<Feed2>> callback) {
        this.subscriptionManager = subscriptionManager;
        this.board = board;
        this.callback = callback;
    }

    @Override
    public void onLoadFailed(int errorCode, String errorMsg) {
        BinderCallbackLogs.onBinderUpToDateFailed(this, errorCode, errorMsg);
    }

    @Override
    public void onBinderUpdated() {
        BinderCallbackLogs.onBinderThumbnailUpdated(this);
    }

    @Override
    public void onItemsAdded(List entities) {
        BinderCallbackLogs.onBinderMembersDeleted(this, entities);
    }

    @Override
    public void onItemsRemoved(List entities) {
        BinderCallbackLogs.onBinderMembersUpdated(this, entities);
    }

    @Override
    public void onBinderDeleted() {
        BinderCallbackLogs.onBinderDeleted(this);
    }

    @Override
    public void onBinderLoaded() {
        BinderCallbackLogs.onBinderSessionsUpdated(this);
    }

    @Override
    public void onPermissionChanged(int permission) {
        BinderCallbackLogs.onBaseObjectContentEdited(this, permission);
    }

    @Override
    public void onItemUpdated(BinderService.ItemState item) {
        BinderCallbackLogs.onUserEnterBinder(this, item);
    }

    @Override
    public void onUpToDate(boolean fullDownloaded) {
        final BinderFeedInteractor loader = new BinderFeedsInteractor();
        loader.attach(board, new FeedLoaderListener(this));
        loader.subscribeAllFeeds(null);
        // The quick-link-filtered result goes to the caller through FeedLoaderCallback, using the
        // same arguments fetchFeeds2 passes when it reuses a stored interactor.
        loader.getFeedsByPagination(0L, Integer.MAX_VALUE, null, new FeedLoaderCallback(this));

        // Storing the interactor by board id lets fetchFeeds2 query it directly on the next call,
        // and lets reset() clean it up.
        subscriptionManager.feedLoaders.put(board.getObjectId(), loader);
    }

    @Override
    public void onError2(int errorCode, String errorMsg) {
        BinderCallbackLogs.onBinderLoadError(this, errorCode, errorMsg);
    }

    @Override
    public void onThumbnailUpdated() {
        BinderCallbackLogs.onBinderUpToDate(this);
    }

    @Override
    public void onUpToDateFailed(int errorCode, String errorMsg) {
        // Only this failure reaches the caller; onLoadFailed and onError2 are logged and nothing
        // more, so the callback is not called for them.
        if (callback != null) {
            callback.onError(errorCode, errorMsg);
        }
    }

    @Override
    public void onMemberTyping(BoardUserGroup member, long timestamp) {
        BinderCallbackLogs.onBinderMemberTyping(this, member, timestamp);
    }

    @Override
    public void onMembersCreated(List entities) {
        BinderCallbackLogs.onBinderMembersCreated(this, entities);
    }

    @Override
    public void onSyncStarted() {
        BinderCallbackLogs.onBinderUpdated(this);
    }

    @Override
    public void onSyncFinished() {
        BinderCallbackLogs.onBinderRoutingStatusUpdated(this);
    }

    @Override
    public void onSessionsUpdated() {
        BinderCallbackLogs.onBinderRSVPUpdated(this);
    }

}
