/*
 * Applies an edit to a recurring meet by scheduling a separate meet and moving attendees and
 * changes onto it. run checks the presenter state and the start and end duration, marks the
 * presenter as closing, builds settings via callToMeetInfo from the current meet with the key
 * cleared and the pin empty, then schedules. On success it invites the current attendee list in
 * two groups, applies removals, saves changed details without recurrence, invites newly added
 * contacts, tags the recurring meet, posts a Payload event and closes the view.
 */
package app.meet3

import com.belrazo.util.Log

import org.greenrobot.eventbus.EventBus

import app.events2.Payload
import app.feed.model.ContactInfo
import app.feed.model.MeetInfo
import app.image.ErrorHandler
import app.model.BoardUserGroup
import app.mvp.MxView

/**
 * The constructor order differs from NormalMeetUpdateWorker: presenter first, then meetInfo, then
 * the added and removed items.
 */
internal class RecurringMeetUpdateWorker(
    private val presenter: MeetFlowEditPresenter,
    private val meetInfo: MeetInfo?,
        private val addedItems: List<ContactInfo<*>?>,
    private val removedItems: MutableList<BoardUserGroup?>,
) {

    suspend fun run() {
        // Every early return leaves this block only, so on those paths the view is not closed; it
        // is made idle only when scheduling fails.
        run curMeetChat@{
            // Requires the presenter's current meet, a member loader and meetInfo; if any is
            // missing, the block ends with no log and no view change.
            val curMeetChat = presenter.mMeet ?: return@curMeetChat
           val memberLoader = presenter.getMemberLoader()
            if (memberLoader == null || meetInfo == null) {
                return@curMeetChat
            }
            Log.d(TAG, "updateRecurringMeetInfoWithTypeThis(), meeting info = {}", meetInfo)
            val startTime = meetInfo.startTime
            val time = startTime.time

            val endTime = meetInfo.endTime
            // An invalid duration ends here, before setClosing, so there is no presenter state to
            // reset.
            if (ErrorHandler.isInvalidDuration(endTime.time - time)) {
                return@curMeetChat
            }
            val arrayList = ArrayList(addedItems)
            val arrayList2 = ArrayList(removedItems)
            // The presenter is marked as closing before scheduling; the early return after this
            // point resets it.
            presenter.setClosing(true)
            if (presenter.getView() is MxView) {
                (presenter.getView() as MxView).ensureFloatView()
            }
            // The settings end up with a null key and an empty pin, whatever the current meet
            // held.
            val createMeetSetting = presenter.callToMeetInfo(curMeetChat)
            createMeetSetting.setMeetingKey(null as? String)
            createMeetSetting.setPin("")
            // Only the exact string SERVICE_MSTEAM copies the service type and the join, call-in,
            // ixvaLorCode and access details; any other type keeps what callToMeetInfo produced.
            if (meetInfo.serviceType == "SERVICE_MSTEAM") {
                createMeetSetting.setServiceType("SERVICE_MSTEAM")
                createMeetSetting.setJoinUrl(meetInfo.joinUrl)
                createMeetSetting.setCallInNumber(meetInfo.callInNumber)
                createMeetSetting.setIxvaLorCode(meetInfo.ixvaLorCode)
                createMeetSetting.setAccessCode(meetInfo.accessCode)
            }
            val scheduleMeet = presenter.callScheduleMeet(createMeetSetting)
            // A null schedule result is the only early return that shows the toast; the view is
            // not closed, and setClosing(false) undoes the flag set above.
            if (scheduleMeet == null) {
                presenter.setClosing(false)
                if (presenter.getView() is MxView) {
                    (presenter.getView() as MxView).hideFloatingView()
                }
                if (presenter.getView() is MeetDetailListener) {
                    (presenter.getView() as MeetDetailListener).showSuccessToast(false)
                }
                return@curMeetChat
            }
            // These two invite groups are filled from the presenter's mAttendeeList, not from
            // addedItems.
            val add0 = ArrayList<ContactInfo<*>>()
            val arrayList3 = ArrayList<ContactInfo<*>>()
            for (memberViewModel in presenter.mAttendeeList) {
                // Entries flagged by isDisabled() or isMyself2 are skipped. A non-org entry with
                // getStatus() 0 or getSortOrder2() 10 goes to add0, so status 2 with sort order 10
                // still qualifies. Any org-type entry goes to arrayList3.
                if (memberViewModel.isDisabled() || memberViewModel.isMyself2) {

                } else if (!memberViewModel.isOrgType() && (memberViewModel.getStatus() == 0 || memberViewModel.getSortOrder2() == 10)) {
                    add0.add(ContactInfo<Any?>(memberViewModel))
                } else {
                    arrayList3.add(ContactInfo<Any?>(memberViewModel))
                }
            }
            val isOwnerOnlySealRead = true
            var withCheckPermission = true
            // Both groups are invited to the scheduled meet with the current meet's board id; the
            // first call passes true in both flag positions, and the second passes false then
            // true.
            presenter.invokePreInviteMember(
                scheduleMeet, add0, isOwnerOnlySealRead, withCheckPermission, curMeetChat.getBoardId()
            )
            withCheckPermission = false
            val isOwnerOnlySealRead2 = true
            presenter.invokePreInviteMember(
                scheduleMeet, arrayList3, withCheckPermission, isOwnerOnlySealRead2, curMeetChat.getBoardId()
            )
            // Removals go to the scheduled meet, after the attendee invitations.
            if (arrayList2.isNotEmpty()) {
                presenter.callRemoveMembers(scheduleMeet, arrayList2)
            }
            // A save happens when isMeetInfoChanged reports a change or the service type is
            // SERVICE_DEFAULT; meetTimeChanged is then recomputed as the time-only comparison.
            var meetTimeChanged = presenter.isMeetInfoChanged(meetInfo)
            if (meetTimeChanged || meetInfo.serviceType == "SERVICE_DEFAULT") {
                meetTimeChanged = presenter.isMeetInfoTimeChanged(meetInfo, false)
                val updateChangeSet1 = presenter.buildChanges(meetInfo)
                // The recurrence rule and excluded dates are cleared before saving, and this save
                // passes an extra true as a seventh argument, unlike the six-argument call in
                // NormalMeetUpdateWorker.
                updateChangeSet1.recurrenceRule = null
                updateChangeSet1.exDates = ""
                val isServiceMSTeam = false
                val recordingDuration = 0L
                val pstnMeeting = 0L
                presenter.callSaveMeetInfo(
                    scheduleMeet,
                    updateChangeSet1,
                    meetTimeChanged,
                    isServiceMSTeam,
                    recordingDuration,
                    pstnMeeting,
                    true
                )
            }
            // Contacts added in the edit are invited last, with both flags false and no board id.
            if (arrayList.isNotEmpty()) {
                val isOwnerOnlySealRead3 = false
                val checkPermission = false
                presenter.invokePreInviteMember(
                    scheduleMeet,
                    arrayList,
                    isOwnerOnlySealRead3,
                    checkPermission
                )
            }
            // The first argument is true for any service type other than SERVICE_DEFAULT, so
            // SERVICE_MSTEAM gives true.
            presenter.callTagRecurringMeet(
                (meetInfo.serviceType == "SERVICE_DEFAULT").not(), true
            )
            val eventBus = EventBus.getDefault()
            // The scheduled meet is posted on the default EventBus with code 211 before the view
            // is hidden and closed.
            val payload = Payload(scheduleMeet, 211)
            eventBus.post(payload)
            if (presenter.getView() is MxView) {
                (presenter.getView() as MxView).hideFloatingView()
            }
            if (presenter.getView() is MeetDetailListener) {
                (presenter.getView() as MeetDetailListener).showSuccessToast(false)
            }
            if (presenter.getView() is MeetDetailListener) {
                (presenter.getView() as MeetDetailListener).onClose()
            }
        }
    }

    companion object {
        private const val TAG = "MeetFlowEditPresenterImpl"
    }
}
