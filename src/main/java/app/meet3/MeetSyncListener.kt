package app.meet3

import app.binder.BinderService
import app.model.BoardUserGroup
import kotlinx.coroutines.CancellableContinuation

/**
 * Bridges binder events to a coroutine. onUpToDate, a failed up-to-date check or a failed load
 * resumes it, handing back the same binder, and every other event is ignored.
 */
class MeetSyncListener internal constructor(private val cont: CancellableContinuation<BinderService>, private val binder: BinderService) : BinderService.BinderEventListener {
    override fun onError2(code: Int, message: String?) {}

    override fun onItemUpdated(status: BinderService.ItemState?) {}

    override fun onItemsAdded(members: MutableList<BoardUserGroup?>?) {}

    override fun onItemsRemoved(members: MutableList<BoardUserGroup?>?) {}

    override fun onMemberTyping(member: BoardUserGroup?, timestamp: Long) {}

    /**
     * Resumes whether upToDate is true or false.
     */
    override fun onUpToDate(upToDate: Boolean) {
        cont.resume(binder, null)
    }

    override fun onBinderDeleted() {}

    override fun onBinderLoaded() {}

    override fun onLoadFailed(code: Int, message: String?) {
        if (cont.isActive) cont.resume(binder, null)
    }

    override fun onMembersCreated(members: MutableList<BoardUserGroup?>?) {}

    override fun onPermissionChanged(type: Int) {}

    override fun onSessionsUpdated() {}

    override fun onThumbnailUpdated() {}

    override fun onBinderUpdated() {}

    override fun onSyncFinished() {}

    /**
     * A failed up-to-date check resumes too, so the caller goes on and releases the binder.
     */
    override fun onUpToDateFailed(code: Int, message: String?) {
        if (cont.isActive) cont.resume(binder, null)
    }

    override fun onSyncStarted() {
    }
}
