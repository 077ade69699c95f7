/*
 * Applies edited meet details and membership changes through the presenter, then closes the edit
 * view. The run path splits on the presenter's current meet. When that meet is null it returns
 * right after showing the float view. When the user is not the owner, only member removals and
 * invitations are sent. Otherwise the duration is validated, and removals, the saved change set,
 * invitations and a changed reminder interval are sent in that order. Except for the null-meet
 * return, every path ends by hiding the floating view and calling showSuccessToast(false), and
 * only the two completing paths call onClose.
 */
package app.meet3

import com.belrazo.util.Log

import app.common.MeetUtil
import app.feed.model.ContactInfo
import app.feed.model.MeetInfo
import app.image.ErrorHandler
import app.model.BoardUserGroup
import app.mvp.MxView

class NormalMeetUpdateWorker(
    private val addedItems: List<ContactInfo<*>?>,
    private val presenter: MeetFlowEditPresenter,
    private val meetInfo: MeetInfo?,
    private val removedItems: MutableList<BoardUserGroup?>,
) {

    /**
     * The presenter's view may implement MxView, MeetDetailListener, both or neither, and each
     * interface call is skipped when the view lacks that interface.
     */
    suspend fun run() {
        Log.d(TAG, "updateNormalMeetInfo(), meeting info = {}", meetInfo)
        if (presenter.getView() is MxView) {
            (presenter.getView() as MxView).ensureFloatView()
        }
        // Copies are taken, null entries included, so the presenter calls below get lists separate
        // from the caller's.
        val arrayList = ArrayList(addedItems)
        val arrayList2 = ArrayList(removedItems)
        val meetChat = presenter.mMeet
        // A null meet returns here, after ensureFloatView, so the float view shown above stays up.
        if (meetChat == null) {
            return
        }
        // Non-owners skip the duration check and the save entirely; only membership edits are
        // sent, with removals before invitations.
        if (!meetChat.isOwner) {
            if (arrayList2.isNotEmpty()) {
                presenter.callRemoveMembers(meetChat, arrayList2)
            }
            if (arrayList.isNotEmpty()) {
                val withCheckPermission = false
                val isOwnerOnlySealRead = false
                presenter.invokePreInviteMember(
                    meetChat,
                    arrayList,
                    isOwnerOnlySealRead,
                    withCheckPermission
                )
            }
            if (presenter.getView() is MxView) {
                (presenter.getView() as MxView).hideFloatingView()
            }
            if (presenter.getView() is MeetDetailListener) {
                (presenter.getView() as MeetDetailListener).showSuccessToast(false)
            }
            if (presenter.getView() is MeetDetailListener) {
                (presenter.getView() as MeetDetailListener).onClose()
            }

            return
        }
        // The owner path requires a non-null meetInfo; for example, a start of 1000 and an end of
        // 4000 give a duration of 3000 for isInvalidDuration.
        val startTime = meetInfo!!.startTime
        val time = startTime.time
        val endTime = meetInfo.endTime
        // If the end-minus-start duration is invalid, nothing is saved and the view is not
        // closed, but the float view from the start is hidden again.
        if (!ErrorHandler.isInvalidDuration(endTime.time - time)) {
            if (arrayList2.isNotEmpty()) {
                presenter.callRemoveMembers(meetChat, arrayList2)
            }
            val meetingKey = meetInfo.meetingKey
            // This runs before the time comparison and the change set are built, so any adjustment
            // it makes to meetInfo is included in both.
            MeetUtil.clampRepeatEndDate(meetingKey, meetInfo)
            val meetTimeChanged = presenter.isMeetInfoTimeChanged(meetInfo, false)
            val updateChangeSet1 = presenter.buildChanges(meetInfo)
            val reminderDuration = 0L
            val recordingDuration = 0L
            val isServiceMSTeam = false
            // Saves with fixed false or zero values for the service flag and both durations;
            // removals come before this call and invitations after it.
            presenter.callSaveMeetInfo(
                meetChat,
                updateChangeSet1,
                meetTimeChanged,
                isServiceMSTeam,
                recordingDuration,
                reminderDuration
            )
            if (arrayList.isNotEmpty()) {
                val withCheckPermission = false
                val isOwnerOnlySealRead = false
                presenter.invokePreInviteMember(
                    meetChat,
                    arrayList,
                    isOwnerOnlySealRead,
                    withCheckPermission
                )
            }
            // The reminder is sent only when the edited interval differs from the meet's current
            // one, so 15 against 15 sends nothing.
            if (meetInfo.reminderInterval != meetChat.meetReminderInterval) {
                presenter.callSetUserRemind(meetInfo.reminderInterval)
            }
            if (presenter.getView() is MxView) {
                (presenter.getView() as MxView).hideFloatingView()
            }
            if (presenter.getView() is MeetDetailListener) {
                (presenter.getView() as MeetDetailListener).showSuccessToast(false)
            }
            if (presenter.getView() is MeetDetailListener) {
                (presenter.getView() as MeetDetailListener).onClose()
            }
            return
        }
        if (presenter.getView() is MxView) {
            (presenter.getView() as MxView).hideFloatingView()
        }
        if (presenter.getView() is MeetDetailListener) {
            (presenter.getView() as MeetDetailListener).showSuccessToast(false)
        }
        return
    }

    companion object {
        private const val TAG = "MeetFlowEditPresenterImpl"
    }
}
