package app.chat.list

import app.binder.ResultCallback2
import app.collab.MepCoreManager
import app.collab.RepositoryListener
import app.model.UserBinder
import com.belrazo.mepsdk.timeline.ChatListSource

/**
 * Every call is delegated to the shared activity manager from MepCoreManager.
 */
class TimelineEventsSource : ChatListSource(ChatListSource.seeking) {
    override fun addListener(listener: RepositoryListener<UserBinder>) {
        MepCoreManager.getInstance().activityManager.addListener(listener)
    }

    override fun removeListener(listener: RepositoryListener<UserBinder>) {
        MepCoreManager.getInstance().activityManager.removeListener(listener)
    }

    override fun hasMoreItems(): Boolean {
        return MepCoreManager.getInstance().activityManager.hasMoreItems()
    }

    override fun clearTimeline(callback: ResultCallback2<Void>?) {
        MepCoreManager.getInstance().activityManager.clearTimeline(callback)
    }
}
