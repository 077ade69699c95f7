/*
 * Chat list source in default order that takes its binders from the activity manager's archived
 * set: listeners attach to and detach from archived updates, and hasMore and loadMore page through
 * archived items. The callback, possibly null, is passed through unchanged.
 */
package app.chat.list

import app.binder.ResultCallback2
import app.collab.MepCoreManager
import app.collab.RepositoryListener
import app.model.UserBinder
import com.belrazo.mepsdk.timeline.ChatListSource

class TimelineEventsSource : ChatListSource(ChatListSource.defaultOrder) {
    override fun attachBinderListener(listener: RepositoryListener<UserBinder>) {
        MepCoreManager.getInstance().activityManager.addArchivedListener(listener)
    }

    override fun detachBinderListener(listener: RepositoryListener<UserBinder>) {
        MepCoreManager.getInstance().activityManager.removeArchivedListener(listener)
    }

    override fun hasMore(): Boolean {
        return MepCoreManager.getInstance().activityManager.hasMoreArchived()
    }

    override fun loadMore(callback: ResultCallback2<Void>?) {
        MepCoreManager.getInstance().activityManager.loadMoreArchived(callback)
    }
}
