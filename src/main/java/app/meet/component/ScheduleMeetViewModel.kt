/*
 * Schedules a meeting as a coroutine pipeline and reports progress through the meetResult
 * LiveData. scheduleMeetFlow checks the duration first, then in viewModelScope sets REQUESTING and
 * calls three suspend steps in order: an optional sync of a local board, the server schedule, and
 * an optional invitation. Each suspend step wraps a callback API with suspendCancellableCoroutine,
 * and each callback resumes with null on error, which the flow turns into FAILED. A failed
 * invitation deletes the meet that was just scheduled before FAILED is reported.
 */
package app.meet.component

import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.binder.MeetInteractor
import app.binder.ResultCallback2
import app.binder.UserMeetsInteractor
import app.chatdata.Resource
import app.chatdata.Resource.ResourceStatus
import app.collab.MepCoreManager
import app.events2.ActionRequest
import app.feed.model.MeetInfo
import app.image.ErrorHandler
import app.model.UserBinder
import app.util2.ThreadUtils
import com.belrazo.util.Log
import bus.EventDispatcher
import flow.Invitees
import app.core.InteractorFactory
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import meetings.MeetOptionsMapper

internal class ScheduleMeetViewModel : ViewModel() {

    /**
     * Observed state of one scheduling run: REQUESTING, then COMPLETED carrying the scheduled
     * binder, or FAILED with no data.
     */
    val meetResult = MutableLiveData<Resource<UserBinder>>()
    /**
     * Shared by the scheduling and invitation steps and by InviteCallback for the delete; it is
     * cleaned up in onCleared.
     */
    private val meetManager: MeetInteractor = UserMeetsInteractor()

    @Suppress("DeferredResultUnused")
    fun scheduleMeetFlow(meetInfo: MeetInfo, invitees: Invitees?, meet: UserBinder?, orignalBoardId: String?) {
        // The check gets the length in milliseconds, e.g. 10:00 to 11:00 gives 3,600,000. When the
        // handler returns true, the method returns before launching, so meetResult is not set at
        // all, not even to REQUESTING.
        if (ErrorHandler.handleMeetingDurationExceedsLimit(meetInfo.endTime.time - meetInfo.startTime.time)) {
            return
        }
        viewModelScope.launch {
            meetResult.value = Resource(ResourceStatus.REQUESTING)

            // Stays the caller's id unless the local sync yields a binder.
            var boardId = orignalBoardId
            //if this meet is a local meet,we should sync binder to server and replace the boardId before schedule meet
            if (meet != null && meet.isLocal && !TextUtils.isEmpty(orignalBoardId)) {
                val binder = syncLocalBoard(meet)
                if (binder != null && !orignalBoardId.isNullOrEmpty()) {
                    boardId = binder.boardId
                }
            }
            // Runs whether or not the sync worked; a failed sync only means the caller's board id
            // is used.
            val syncBinder = scheduleMeetOnServer(meetInfo, boardId)
            if (syncBinder == null) {
                meetResult.value = Resource(ResourceStatus.FAILED)
                return@launch
            }
            // With no invitees the invite step is skipped, and the scheduled binder is the result
            // either way.
            if (invitees != null) {
                val syncMeet = inviteToMeet(syncBinder, invitees)
                if (syncMeet == null) {
                    meetResult.value = Resource(ResourceStatus.FAILED)
                    return@launch
                }
            }

            meetResult.value = Resource(syncBinder, ResourceStatus.COMPLETED)
        }
    }

    /**
     * Resumes with null on an error or a null response, so callers can fall back to the original
     * id.
     */
    private suspend fun syncLocalBoard(binder: UserBinder): UserBinder? =
        suspendCancellableCoroutine { continuation ->
            ThreadUtils.syncLocalBoard(binder.boardId, SyncBoardCallback(binder, continuation))
        }

    private suspend fun scheduleMeetOnServer(meetInfo: MeetInfo, originalBoardId: String?): UserBinder? =
        suspendCancellableCoroutine { continuation ->
            val properties = HashMap<String, String>()

            if (!MepCoreManager.getInstance().boardManager.isMeetVideoEnabled) {
                Log.d(TAG, "schedule: video disabled")
                properties["API_disable_video"] = "1"
            }
            if (meetInfo.isHostVideoOn) {
                properties["API_host_video_on"] = "1"
            }
            if (meetInfo.isChatEnabled) {
                properties["API_participant_video_on"] = "1"
            }
            if (meetInfo.isMuteParticipantsOnEntry) {
                properties["API_mute_participants_upon_entry"] = "1"
            }
            // "none" leaves the recording key out, and any other value is sent as given.
            if (!TextUtils.equals(meetInfo.vendorAutoRecordType, "none")) {
                properties["vendor_recording_type"] = meetInfo.vendorAutoRecordType
            }
            val vendorData = MeetOptionsMapper.toMeetingParams(meetInfo)
            meetManager.scheduleMeet2(
                meetInfo.title,
                meetInfo.startTime.time,
                meetInfo.endTime.time,
                meetInfo.meetingId,
                originalBoardId,
                meetInfo.ownerId,
                meetInfo.isJoinMuted,
                meetInfo.meetingKey,
                meetInfo.reminderInterval,
                false,
                false,
                false,
                meetInfo.maxParticipants,
                properties,
                true,
                meetInfo.subject,
                vendorData,
                ScheduleCallback(continuation)
            )
        }

    private suspend fun inviteToMeet(meet: UserBinder, invitees: Invitees): UserBinder? =
        suspendCancellableCoroutine { continuation ->
            meetManager.inviteToMeetDetailed(
                meet,
                null,
                invitees, false,
                false,
                true,
                null,
                InviteCallback(continuation, meet, this)
            )
        }

    /**
     * Works in two steps: the sync returns a board id as a string, then QueryBinderCallback
     * fetches the binder for that id and resumes the same continuation.
     */
    private class SyncBoardCallback(
        private val binder: UserBinder,
        private val continuation: CancellableContinuation<UserBinder?>
    ) : ResultCallback2<String> {
        override fun onResult(response: String?) {
            Log.i(TAG, "syncLocalBoard: response={}", response)
            // A null sync response resumes the continuation with null, so scheduling goes ahead
            // with the caller's board id.
            if (response == null) {
                continuation.resume(null, null)
                return
            }
            response.let { boardId ->
                InteractorFactory.getInstance().notificationInteractor
                    .queryBinder(boardId, QueryBinderCallback(binder, continuation))
            }
        }

        override fun onError(errorCode: Int, message: String) {
            Log.e(
                TAG,
                "syncLocalBoard: errorCode={}, message={}",
                errorCode,
                message
            )
            // An error has the same result as a null response: scheduling goes on with the
            // original id.
            continuation.resume(null, null)
        }

        /**
         * Posts a MEET_SCHEDULED action that pairs the local board id with the fetched binder,
         * then resumes with that binder.
         */
        private class QueryBinderCallback(
            private val binder: UserBinder,
            private val continuation: CancellableContinuation<UserBinder?>
        ) : ResultCallback2<UserBinder> {
            override fun onResult(response: UserBinder?) {
                Log.i(TAG, "queryBinder: success")
                val request = ActionRequest(
                    ActionRequest.ActionType.MEET_SCHEDULED,
                    binder.boardId,
                    response
                )
                // Posted even when response is null, and before the continuation resumes.
                EventDispatcher.getDefault().post(request)
                continuation.resume(response, null)
            }

            override fun onError(errorCode: Int, message: String) {
                Log.e(
                    TAG,
                    "queryBinder: errorCode={}, message={}",
                    errorCode,
                    message
                )
                continuation.resume(null, null)
            }

        }
    }

    private class ScheduleCallback(
        private val continuation: CancellableContinuation<UserBinder?>
    ) :
        ResultCallback2<UserBinder> {
        override fun onResult(meet: UserBinder) {
            Log.i(TAG, "schedule onCompleted()")
            continuation.resume(meet, null)
        }

        override fun onError(errorCode: Int, message: String) {
            Log.e(
                TAG,
                "schedule onError() errorCode={}, message={}",
                errorCode, message
            )
            // A null result here makes scheduleMeetFlow report FAILED and skip the invitation.
            continuation.resume(null, null)
        }
    }

    private class InviteCallback(
        private val continuation: CancellableContinuation<UserBinder?>,
        private val meet: UserBinder,
        private val viewModel: ScheduleMeetViewModel
    ) : ResultCallback2<Void> {
        override fun onResult(response: Void?) {
            Log.v(TAG, "inviteToMeet onCompleted()")
            // Resumes with the scheduled meet, not the Void response, so the flow keeps the binder
            // for its COMPLETED result.
            continuation.resume(meet, null)
        }

        override fun onError(errorCode: Int, message: String) {
            Log.i(
                TAG,
                "inviteToMeet onError(), errorCode={}, message={}",
                errorCode,
                message
            )
            // Removes the meet created by scheduleMeetOnServer, using the view model's manager,
            // and then resumes with null so the flow reports FAILED.
            viewModel.meetManager.deleteMeet2(meet, null)

            continuation.resume(null, null)
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Releases the interactor once the view model is gone.
        meetManager.cleanup()
    }

    companion object {
        private const val TAG = "OfflineMeetViewModel"
    }
}
