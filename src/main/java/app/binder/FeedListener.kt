package app.binder

import app.model.Feed2

interface FeedListener {
    fun onFeedsUpdated(feeds: List<Feed2>)
    fun onFeedsRemoved(feeds: List<Feed2>)
    fun onFeedsAdded(feeds: List<Feed2>)

    /**
     * The binder has more feeds than are loaded at once.
     */
    fun onTooManyFeeds() {
    }

    /**
     * A load of feeds has finished.
     */
    fun onCompleted() {
    }
}
