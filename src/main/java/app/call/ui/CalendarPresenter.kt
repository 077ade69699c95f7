/*
 * Loads the user's meets for a time window and shows them on the attached view, and relays live
 * workspace add, update and delete notifications to that view. The callback-based fetch is wrapped
 * as a suspend call, run on the IO dispatcher and awaited inside a MainScope coroutine. When the
 * window comes back empty, the presenter either asks for earlier data or shows an empty result.
 * Call order matters: initialize registers this presenter as the workspace listener, and
 * attachView runs loadFirstPage, which must set reqStartTime and reqEndTime before loadMeets reads
 * them.
 */
package app.call.ui

import app.binder.MeetInteractor.MeetMemberListener
import app.binder.ResultCallback2
import app.binder.MyProfileInteractorImpl
import app.events2.Payload
import app.image.DateTextFormatter
import app.model.UserBinder
import com.belrazo.util.Log
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import java.util.Date

class CalendarPresenter : AbstractCalendarPresenter(), MeetMemberListener {

    override fun loadMeets(isFirst: Boolean) {
        MainScope().launch {
            launch {
                val mixedResults = ArrayList<UserBinder>()

                // 等待接口返回数据
                withContext(Dispatchers.IO) { awaitWorkspaces() }?.let { list ->
                    mixedResults.addAll(list)
                }

                when {
                    // Any returned item wins; a failed fetch and an empty one both leave
                    // mixedResults empty and fall through to the time check.
                    mixedResults.isNotEmpty() -> showMeets(mixedResults, isFirst)
                    // When nothing came back and the window end is still later than the
                    // permissions' created time, earlier meets are requested instead of showing an
                    // empty list; otherwise null is shown.
                    reqEndTime > MyProfileInteractorImpl.getInstance().getPermissions().getCreatedTime() -> loadPreviousMeets(isFirst)
                    else -> showMeets(null, isFirst)
                }
                view?.hideFloatingView()
            }
        }
    }

    /**
     * Fetches over the current reqStartTime to reqEndTime window; the error callback resumes with
     * null, so callers cannot tell a failure from having no data.
     */
    private suspend fun awaitWorkspaces(): Collection<UserBinder>? =
        suspendCancellableCoroutine { cont ->
            meetApi?.fetchMeetsIncludingSchedule(
                reqStartTime,
                reqEndTime,
                true,
                WorkspacesResumeCallback(cont)
            )
        }

    private class WorkspacesResumeCallback(
        private val cont: CancellableContinuation<Collection<UserBinder>?>
    ) : ResultCallback2<Collection<UserBinder>> {
        override fun onResult(meets: Collection<UserBinder>?) {
            cont.resume(meets, null)
        }

        override fun onError(errorCode: Int, reason: String?) {
            cont.resume(null, null)
        }
    }

    override fun initialize(data: Void?) {
        super.initialize(data)
        meetApi.setWorkspaceListener(this)
    }

    override fun attachView(view: ScheduleView?) {
        super.attachView(view)
        // Only the meet listener is cleared here; the workspace listener set in initialize stays
        // registered.
        meetApi.setMeetListener(null)
        loadFirstPage()
    }

    override fun loadFirstPage() {
        selectedDate = Date()

        val todayStart = getTodayStartMillis()
        // The window start is derived from today's start with 30 handed to getDaysAgoMillis, and
        // both bounds are fixed before loadMeets so the fetch and the fallback check use the same
        // window.
        reqStartTime = getDaysAgoMillis(todayStart, 30)
        reqEndTime = getDurationMillis()
        Log.d(TAG, "loadFirstPage mReqStartTime = {}, mReqEndTime = {}",
            DateTextFormatter.formatSmartDate(reqStartTime),
            DateTextFormatter.formatSmartDate(reqEndTime)
        )
        loadMeets(true)
    }

    override fun onWorkspacesUpdated(workspaces: List<UserBinder>) {
        Log.d(TAG, "onScheduleWorkspacesUpdated")
        view?.onItemsChanged(workspaces)
    }

    override fun onWorkspacesAdded(workspaces: List<UserBinder>) {
        Log.d(TAG, "onScheduleWorkspacesCreated")
        for (item in workspaces) {
            // Items are marked cache-enabled before the view receives them.
            item.setCacheEnabled2(true)
        }
        view?.showMeetList(workspaces)
    }

    override fun onWorkspacesDeleted(workspaces: List<UserBinder>) {
        Log.d(TAG, "onScheduleWorkspacesDeleted")
        // The view drops the items first, and then the same list is broadcast on the default
        // EventBus so other subscribers can react.
        view?.onItemsRemoved(workspaces)

        // tell other screens that these workspaces were deleted
        EventBus.getDefault().post(Payload(workspaces, 239))
    }
}
