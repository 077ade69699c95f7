/*
 * Exposes the core activity manager's timeline as a ChatListSource in pinned order. Listener
 * attach and detach, fetching, paging and readiness all delegate to that manager, and loadMore
 * simply fetches again. It also tracks a single owner, so the shared list is cleared when that
 * holder releases it or is replaced.
 */
package com.belrazo.mepsdk.timeline

import app.binder.ResultCallback2
import app.collab.MepCoreManager
import app.collab.RepositoryListener
import app.model.UserBinder

/**
 * Represents a subscription to get timeline update notifications
 */
object TimelineSubscription : ChatListSource(ChatListSource.pinnedOrder) {

    override fun attachBinderListener(listener: RepositoryListener<UserBinder>) {
        MepCoreManager.getInstance().activityManager.addTimelineListener(listener)
    }

    override fun detachBinderListener(listener: RepositoryListener<UserBinder>) {
        MepCoreManager.getInstance().activityManager.removeTimelineListener(listener)
    }

    fun fetch(
        listener: ResultCallback2<Void>?
    ) {
        MepCoreManager.getInstance().activityManager.loadTimeline(listener)
    }

    override fun hasMore(): Boolean {
        return MepCoreManager.getInstance().activityManager.hasMoreTimeline()
    }

    override fun loadMore(callback: ResultCallback2<Void>?) {
        fetch(callback)
    }

    fun isAvailable(): Boolean {
        return MepCoreManager.getInstance().activityManager.isReady
    }

    /**
     * Acquiring with a new owner first releases the previous one, which clears the list; acquiring
     * again with the current owner does nothing.
     */
    fun acquire(owner: Any) {
        if (owner != this.owner) {
            this.owner?.also { release(it) }
            this.owner = owner
        }
    }

    /**
     * Releases from anyone but the current owner are ignored.
     */
    fun release(owner: Any) {
        if (owner == this.owner) {
            this.clearAll()
            this.owner = null
        }
    }

    private var owner: Any? = null
}
