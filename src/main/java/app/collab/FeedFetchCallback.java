/*
 * Receives the events of one binder fetch started by GeneralSubscriptionManager.loadFeeds and
 * turns the up-to-date event into a live feed subscription. When the binder is up to date, it
 * attaches a feed interactor to the board, routes that interactor's change events to
 * FeedSubscriptionListener, requests every feed once through FilteredFeedListener, and registers
 * the interactor in the manager's subscriptions map. On an up-to-date failure it drops the pending
 * fetch task and passes the error on. Every other event is only handed to BinderCallbackLogs.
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

class FeedFetchCallback implements BinderService.BinderEventListener {
    final Board board;
    /**
     * May be null; each use checks it before calling.
     */
    final ResultCallback2<List<Feed2>> callback;
    /**
     * Key shared with the manager's fetchTasks and subscriptions maps for this binder.
     */
    final String binderId;
    final GeneralSubscriptionManager manager;

    FeedFetchCallback(final GeneralSubscriptionManager manager, final Board board,
                      final ResultCallback2<List<Feed2>> callback, final String binderId) {
        this.manager = manager;
        this.board = board;
        this.callback = callback;
        this.binderId = binderId;
    }

    /**
     * This event and the others that only call BinderCallbackLogs leave the manager's maps and the
     * callback untouched.
     */
    @Override
    public void onItemsAdded(final List list) {
        BinderCallbackLogs.onBinderMembersDeleted(this, list);
    }

    @Override
    public void onSyncStarted() {
        BinderCallbackLogs.onBinderUpdated(this);
    }

    @Override
    public void onItemUpdated(final BinderService.ItemState state) {
        BinderCallbackLogs.onUserEnterBinder(this, state);
    }

    @Override
    public void onItemsRemoved(final List list) {
        BinderCallbackLogs.onBinderMembersUpdated(this, list);
    }

    @Override
    public void onError2(final int errorCode, final String errorMessage) {
        BinderCallbackLogs.onBinderLoadError(this, errorCode, errorMessage);
    }

    @Override
    public void onLoadFailed(final int errorCode, final String errorMessage) {
        BinderCallbackLogs.onBinderUpToDateFailed(this, errorCode, errorMessage);
    }

    @Override
    public void onMemberTyping(final BoardUserGroup member, final long timestamp) {
        BinderCallbackLogs.onBinderMemberTyping(this, member, timestamp);
    }

    @Override
    public void onUpToDate(final boolean toDate) {
        final BinderFeedInteractor feedsInteractor = new BinderFeedsInteractor();

        // Attaching first binds later feed changes on this board to the manager's listeners.
        feedsInteractor.attach(board, new FeedSubscriptionListener(this));
        feedsInteractor.subscribeAllFeeds(null);

        // Offset 0 with Integer.MAX_VALUE as the count asks for all feeds in one page.
        feedsInteractor.getFeedsByPagination(0L, Integer.MAX_VALUE, null,
                new FilteredFeedListener(this));

        // Once stored here, loadBoardFeeds for this binder pages this interactor directly instead
        // of fetching the binder again.
        manager.subscriptions.put(binderId, feedsInteractor);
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
    public void onSyncFinished() {
        BinderCallbackLogs.onBinderRoutingStatusUpdated(this);
    }

    @Override
    public void onUpToDateFailed(final int errorCode, final String errorMessage) {
        // While the task stays in the map, loadFeeds ignores new requests for this binder, so
        // removing it lets a later call retry the fetch.
        manager.fetchTasks.remove(binderId);

        if (callback != null) {
            callback.onError(errorCode, errorMessage);
        }
    }

    @Override
    public void onSessionsUpdated() {
        BinderCallbackLogs.onBinderRSVPUpdated(this);
    }

    @Override
    public void onMembersCreated(final List list) {
        BinderCallbackLogs.onBinderMembersCreated(this, list);
    }

    @Override
    public void onPermissionChanged(final int permission) {
        BinderCallbackLogs.onBaseObjectContentEdited(this, permission);
    }

    @Override
    public void onThumbnailUpdated() {
        BinderCallbackLogs.onBinderUpToDate(this);
    }

    @Override
    public void onBinderUpdated() {
        BinderCallbackLogs.onBinderThumbnailUpdated(this);
    }
}
