package app.binder

import app.model.Feed2

interface FeedListener {
    fun onFeedsUpdated(feeds: List<Feed2>)
    fun onFeedsDeleted(feeds: List<Feed2>)
    fun onFeedsAdded(feeds: List<Feed2>)
}
