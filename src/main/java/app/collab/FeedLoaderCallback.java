/*
 * Completes a board feed fetch for the caller held by BoardFetchCallback. Errors pass through
 * unchanged, and results are narrowed to quick-link feeds by SubscriptionManager.filterQuickLinks
 * before delivery; a null caller callback drops both.
 */
package app.collab;

import app.binder.ResultCallback2;
import app.model.Feed2;

import java.util.Collection;

class FeedLoaderCallback implements ResultCallback2<Collection<Feed2>> {

    final BoardFetchCallback boardFetchCallback;

    FeedLoaderCallback(BoardFetchCallback boardFetchCallback) {
        this.boardFetchCallback = boardFetchCallback;
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        if (boardFetchCallback.callback != null) {
            boardFetchCallback.callback.onError(errorCode, errorMsg);
        }
    }

    @Override
    public void onResult(Collection<Feed2> res) {
        if (boardFetchCallback.callback != null) {
            boardFetchCallback.callback.onResult(boardFetchCallback.subscriptionManager.filterQuickLinks(res));
        }
    }

}
