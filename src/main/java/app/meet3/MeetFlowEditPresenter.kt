/*
 * Drives the edit screen for a scheduled meet, which may be one occurrence of a recurring series.
 * The presenter can save edits, move one occurrence out into a meet of its own, invite or remove
 * members, and delete one meet or every meet that shares the session tag. Each callback-based call
 * on memberLoader or on a BinderService is wrapped in a suspend function through
 * suspendCancellableCoroutine. Each wrapper resumes with null or an empty list on error, so a
 * chain of steps keeps running after a failed step. The public actions call these wrappers one
 * after another inside a coroutine and close the view at the end. A member operation opens a fresh
 * binder interactor and disconnects it when it is done. The inherited session, options,
 * memberLoader and view are the state that all of these methods share.
 */
package app.meet3

import android.text.TextUtils
import app.binder.BinderInteractor
import app.binder.BinderService
import app.binder.ResultCallback2
import app.collab.MepCoreManager
import app.common.TimeZoneUtils
import app.core2.ApplicationDelegate
import app.feed.model.ContactInfo
import app.feed.model.MeetInfo
import app.image.VideoLimit
import app.model.BoardUserGroup as BinderMember
import app.model.UserBinder
import app.model.UserTeam
import app.recurrence.RecurrenceDate
import meetings.MeetOptionsMapper
import app.util.StringUtils
import com.belrazo.util.Log
import flow.Invitees
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Relies on state from AbstractSessionPresenter: the current meet (session), its options,
 * sessionKey, memberLoader, meetingManager, the view and the closing flag. Only sameTagMeets is
 * held here.
 */
class MeetFlowEditPresenter : AbstractSessionPresenter() {

    /**
     * Sets the order in which the meets sharing the session tag are stored, and so the order in
     * which deleteAllMeet deletes them.
     */
    private val meetComparator: Comparator<UserBinder> = MeetStartTimeComparator()

    override fun attachView(view: MeetDetailListener) {
        // The view is attached first, inside the coroutine, and then the tag lookup suspends.
        // Until that lookup returns, sameTagMeets is still null.
        MainScope().launch {
            super.attachView(view)
            sameTagMeets = fetchAllMeetsWithSameTag()?.sortedWith(meetComparator)
        }
    }

    /**
     * Stays null when sessionKey is empty, when the lookup fails, or while the lookup is still
     * running. In any of these cases, deleting the whole series deletes nothing.
     */
    private var sameTagMeets: List<UserBinder>? = null
    override fun applyChanges(
        meetInfo: MeetInfo,
        invitees: List<ContactInfo<*>>,
        addInvitees: List<ContactInfo<*>>,
        removeMembers: List<BinderMember>
    ) {
        // Runs on the main scope with no switch to IO. Each step suspends until its server
        // callback arrives, so member removal starts only after the info update has resolved, and
        // invites start only after removal has resolved.
        MainScope().launch {
            // Both exclusion timestamps are 0, so no occurrence of the series is marked as updated
            // or cancelled. Only the fields that buildMeetChanges found changed are sent.
            updateMeetInfo(session, buildMeetChanges(meetInfo), false, false, 0, 0)
            removeMembers(session, removeMembers)
            preInviteMember(session, addInvitees, false, false)
            view?.onClose()
        }
    }

    override fun applyInvite(
        meetInfo: MeetInfo,
        addInvitees: List<ContactInfo<*>>,
        removeMembers: List<BinderMember>,
        type: Int
    ) {
        // Creates a separate meet for this occurrence and only then marks the occurrence as
        // updated in the original series. Members are removed from and invited to the new meet,
        // not to session. If scheduleMeet returns null because of the video limit or a server
        // error, nothing else runs and the view stays open.
        MainScope().launch {
            launch(Dispatchers.IO) {
                val newMeet = scheduleMeet(meetInfo)
                if (newMeet != null) {
                    tagThisDateInOriginalRecurringMeet(false, true)
                    removeMembers(newMeet, removeMembers)
                    preInviteMember(newMeet, addInvitees, false, false)
                    // The work above runs on the IO dispatcher, so closing the view is posted back
                    // to the main dispatcher.
                    launch(Dispatchers.Main) { view?.onClose() }
                }
            }
        }
    }

    /**
     * closing is set before any work starts. 10 excludes only this occurrence from the series, then
     * closes the view; 30 deletes every meet sharing the session tag. Other values only set closing.
     */
    override fun deleteRecurring(type: Int) {
        closing = true
        when (type) {
            10 -> MainScope().launch {
                launch(Dispatchers.IO) {
                    // Passing isUpdate = false sends this occurrence's start time as the cancelled
                    // exclusion date instead of the updated one.
                    tagThisDateInOriginalRecurringMeet(false, false)
                }.join()
                view?.onClose()
            }

            30 -> deleteAllMeet()
        }
    }

    override fun inviteMembers(addInvitees: List<ContactInfo<*>>) {
        // The floating view stays up while the invite runs. It is hidden before the success toast,
        // and the view then closes, whatever the invite returned.
        MainScope().launch {
            view?.ensureFloatView()
            preInviteMember(session, addInvitees, false, false)
            view?.hideFloatingView()
            view?.showSuccessToast(false)
            view?.onClose()
        }
    }

    override fun updateMembers(
        meetInfo: MeetInfo,
        addInvitees: List<ContactInfo<*>>,
        removeMembers: List<BinderMember>
    ) {
        MainScope().launch {
            // Does the same work as applyChanges, but on the IO dispatcher. The join holds onClose
            // back until all three steps are done.
            launch(Dispatchers.IO) {
                updateMeetInfo(session, buildMeetChanges(meetInfo), false, false, 0, 0)
                removeMembers(session, removeMembers)
                preInviteMember(session, addInvitees, false, false)
            }.join()
            view?.onClose()
        }
    }

    override fun deleteMeet() {
        // Deletes only the current session, on the IO dispatcher. No view callback follows it
        // here.
        MainScope().launch {
            launch(Dispatchers.IO) {
                deleteNormalMeet(session)
            }
        }
    }

    /**
     * Opens a binder for the meet and reads its members twice: once keyed by userId and once keyed
     * by groupId. These lists let invitees who are already present be skipped. The rest are sorted
     * into email, user, team and phone lists, and inviteToMeet runs only if at least one list is
     * non-empty. For example, an invitee whose userId is already in the member list adds nothing.
     * An invitee with no userId but with an email goes to the email list without being checked
     * against the members.
     */
    private suspend fun preInviteMember(
        meet: UserBinder,
        addInvitees: List<ContactInfo<*>>,
        directly: Boolean,
        skipNotification: Boolean,
        originalBinderId: String? = null,
    ) {
        Log.d(
            TAG, "inviteMembers " +
                    "addInvitees = {}, directly = {}, skipNotification = {}",
            addInvitees, directly, skipNotification
        )
        val binder = initBinderInteractor(meet)
        val members = fetchMembers(binder)
        val memberUserIds = members.map { it.userId }
        val membersForMeet = fetchMembersForMeet(binder)
        val membersForMeetGroupIds = membersForMeet.map { it.groupId }

        val emailList = ArrayList<String>()
        val userIdList = ArrayList<String>()
        val teamIdList = ArrayList<String>()
        val phoneIdList = ArrayList<String>()
        for (invitee in addInvitees) {
            // Invitees that carry a flag are skipped entirely.
            if (invitee.hasFlag()) {
                continue
            }
            val any = invitee.item
            if (any is UserTeam) {
                val groupId = any.id
                if (!membersForMeetGroupIds.contains(groupId)) {
                    teamIdList.add(groupId)
                }
            } else {
                // An org-type member is invited as a team, using its membership id. The continue
                // keeps it out of the per-user branch below.
                if (any is BinderMember && any.isOrgType) {
                    val groupId = any.membership.id
                    if (!membersForMeetGroupIds.contains(groupId)) {
                        teamIdList.add(groupId)
                    }
                    continue
                }
                // Disabled members are dropped and not invited by email or phone.
                if (any is BinderMember && any.isDisabled) {
                    continue
                }
                val email = invitee.email
                val userId = invitee.userId2
                val phone = invitee.phone
                // Only one channel is used per invitee, in the order userId, then email, then
                // phone. An invitee with none of the three adds nothing.
                if (!TextUtils.isEmpty(userId as String?)) {
                    if (!memberUserIds.contains(userId)) {
                        userIdList.add(userId)
                    }
                } else if (!TextUtils.isEmpty(email)) {
                    emailList.add(email)
                } else if (!TextUtils.isEmpty(phone)) {
                    phoneIdList.add(phone)
                }
            }
        }

        val inviteesVO = Invitees()
        inviteesVO.emails = emailList
        inviteesVO.userIds = userIdList
        inviteesVO.teams = teamIdList
        inviteesVO.phones = phoneIdList
        // The server call is skipped when there is nothing to send. The binder below is
        // disconnected in either case.
        if (!emailList.isEmpty() || !userIdList.isEmpty() || !teamIdList.isEmpty() || !phoneIdList.isEmpty()) {
            inviteToMeet(
                meet,
                inviteesVO,
                directly,
                skipNotification,
                originalBinderId
            )
        }
        // Each call opens its own interactor, so it has to be disconnected here.
        binder.disconnect()
    }

    /**
     * Calls the same fetchMembers on the interactor as the fetchMembers wrapper below. Callers
     * read groupId from this list and userId from the other one. On error it resumes with an empty
     * list, so deduplication then treats nobody as present.
     */
    private suspend fun fetchMembersForMeet(binderInteractor: BinderService): List<BinderMember> {
        return suspendCancellableCoroutine { continuation ->
            binderInteractor.fetchMembers(object : ResultCallback2<List<BinderMember>> {
                override fun onResult(response: List<BinderMember>?) {
                    continuation.resume(response ?: emptyList(), null)
                }

                override fun onError(errorCode: Int, message: String) {
                    continuation.resume(emptyList(), null)
                }
            })
        }
    }

    /**
     * Opens a binder for the given meet, writes the tag through updateOriginalSessionKey, and
     * disconnects, logging at the start and at the end.
     */
    private suspend fun updateOriginalSessionKeyPre(userBinder: UserBinder, sessionKeyTag: String) {
        Log.d(TAG, "updateOriginalSessionKeyPre Start")
        val binder = initBinderInteractor(userBinder)
        updateOriginalSessionKey(binder, sessionKeyTag)
        binder.disconnect()
        Log.d(TAG, "updateOriginalSessionKeyPre End")
    }

    /**
     * Deletes the stored sibling meets one at a time, because each deleteNormalMeet suspends until
     * its callback arrives. The view closes after the join. If sameTagMeets is null, the view
     * closes at once and nothing is deleted.
     */
    private fun deleteAllMeet() {
        MainScope().launch {
            launch(Dispatchers.IO) {
                sameTagMeets?.forEach { deleteNormalMeet(it) }
            }.join()
            view?.onClose()
        }
    }

    /**
     * Only a meet that has neither started nor ended is sent for deletion. Any other meet resumes
     * at once. The result is null whether or not the server call succeeded.
     */
    internal suspend fun deleteNormalMeet(meet: UserBinder): Void? {
        return suspendCancellableCoroutine { continuation ->
            Log.d(TAG, "deleteNormalMeetNew $meet")
            if (!meet.isMeetStarted && !meet.isMeetEnded) {
                memberLoader.deleteMeet2(meet, object : ResultCallback2<UserBinder> {
                    override fun onResult(response: UserBinder?) {
                        continuation.resume(null, null)
                    }

                    override fun onError(errorCode: Int, message: String) {
                        continuation.resume(null, null)
                    }
                })
            } else {
                Log.d(TAG, "deleteNormalMeetNew meet.isMeetStarted || meet.isMeetEnded")
                continuation.resume(null, null)
            }
        }
    }

    /**
     * Looks up meets by the inherited sessionKey. An empty or null key resumes with null without
     * calling the server, and a server error also yields null.
     */
    private suspend fun fetchAllMeetsWithSameTag(): Collection<UserBinder>? {
        return suspendCancellableCoroutine { continuation ->
            if (!StringUtils.isNullOrEmpty(sessionKey)) {
                Log.d(TAG, "fetchAllMeetsHasSameMeetTag")
                memberLoader.fetchMeetsBySessionKey(sessionKey, object : ResultCallback2<Collection<UserBinder>> {
                    override fun onResult(response: Collection<UserBinder>?) {
                        continuation.resume(response, null)
                    }

                    override fun onError(errorCode: Int, message: String) {
                        continuation.resume(null, null)
                    }
                })
            } else {
                continuation.resume(null, null)
            }
        }
    }

    /**
     * Schedules a new meet that carries the edited occurrence's settings. Any failure gives null.
     */
    private suspend fun scheduleMeet(meetInfo: MeetInfo): UserBinder? {
        return suspendCancellableCoroutine { continuation ->
            Log.d(TAG, "scheduleMeetNew")
            // The length is end minus start in milliseconds. When VideoLimit reports it as too
            // long, nothing is scheduled and the caller gets null.
            val exceed = VideoLimit.exceedsLimit(meetInfo.endTime.time - meetInfo.startTime.time)
            if (exceed) {
                continuation.resume(null, null)
                return@suspendCancellableCoroutine
            }
            val properties = HashMap<String, String>()
            // Each flag is added as "1" only when it applies. A setting that is off is simply left
            // out of the map.
            if (!MepCoreManager.getInstance().getBoardManager().isMeetVideoEnabled) {
                Log.d(TAG, "schedule: video disabled")
                properties["API_disable_video"] = "1"
            }

            if (meetInfo.isHostVideoOn) {
                properties["API_host_video_on"] = "1"
            }
            if (meetInfo.isParticipantVideoOn) {
                properties["API_participant_video_on"] = "1"
            }
            if (meetInfo.isMuteParticipantsOnEntry) {
                properties["API_mute_participants_upon_entry"] = "1"
            }

            // Carries the series' original session key onto the new meet, copied from options.
            properties["API_originalSessionKey"] = options.originalSessionKey

            // The meeting-parameter tag is built only for sessions whose type is 3. For any other
            // type, null is sent.
            val tag = if (session.type == 3) {
                MeetOptionsMapper.toMeetingParams(meetInfo)
            } else null

            // The edit screen's MeetInfo: meetingId the time zone, ownerId the agenda. The meet made for this
            // one occurrence does not repeat (meetingKey still holds the series' rule), so no rule is sent.
            memberLoader.scheduleMeetWithSession(
                meetInfo.title, meetInfo.startTime.time,
                meetInfo.endTime.time, meetInfo.meetingId, null, meetInfo.ownerId,
                meetInfo.isJoinMuted, null, meetInfo.reminderInterval, meetInfo.isPassword,
                meetInfo.isRecordingEnabled, meetInfo.isWaitingRoomEnabled, meetInfo.maxParticipants, properties,
                session.meetSessionKey, true,
                if (meetInfo.isRecordingEnabled) session.meetPassword else null, meetInfo.pin, tag,
                object : ResultCallback2<UserBinder> {
                    override fun onResult(response: UserBinder?) {
                        continuation.resume(response, null)
                    }

                    override fun onError(errorCode: Int, message: String) {
                        continuation.resume(null, null)
                    }
                }
            )
        }
    }

    /**
     * Builds one id per member to remove: groupId for org-type members and userId for the others.
     * These ids are matched against the live member list by userId and against the meet-group list
     * by groupId. Only members currently found in either list are passed on to be revoked.
     */
    private suspend fun removeMembers(
        userBinder: UserBinder,
        removeMembers: List<BinderMember>
    ) {
        Log.d(TAG, "removeMembers Start")
        val binder = initBinderInteractor(userBinder)
        val members = ArrayList<String>()
        for (member in removeMembers) {
            members.add(if (member.isOrgType) member.groupId else member.userId)
        }
        val toRevoke = members.toList()
        val curMembers = fetchMembers(binder)
        val revokeMemberUserGroups =
            curMembers.filter { m -> toRevoke.contains(m.userId as String?) }
        val curMembersForMeet = fetchMembersForMeet(binder)
        val revokeMembersForMeet =
            curMembersForMeet.filter { m -> toRevoke.contains(m.groupId) }
        val list = ArrayList<BinderMember>()
        list.addAll(revokeMemberUserGroups)
        list.addAll(revokeMembersForMeet)
        removeMembersFromBinder(binder, list)
        binder.disconnect()
        Log.d(TAG, "removeMembers End")
    }

    /**
     * Fills a MeetInfo from a meet, using the same pairings that buildMeetChanges compares. For
     * example, startTime comes from createdTime, isRecordingEnabled from isOwner, isPassword from
     * isAcd, and isJoinMuted from meetingManager's auto-recording flag.
     */
    private fun toMeetInfo(meet: UserBinder): MeetInfo {
        val info = MeetInfo()
        info.title = meet.topic
        info.meetingKey = meet.location
        info.startTime = Date(meet.createdTime)
        info.endTime = Date(meet.scheduledEndTime)
        info.meetingId = meet.rrule
        info.ownerId = meet.meetTimezone
        info.subject = meet.exdate
        info.isChatEnabled = meet.isParticipantVideoOn
        info.isFeedRecordingEnabled = meet.isHostVideoOn
        info.isJoinMuted = meetingManager.isAutoRecordingEnabled
        info.reminderInterval = meet.meetReminderInterval
        info.isMuteParticipantsOnEntry = meet.isMuteParticipantsOnEntry
        info.isWaitingRoomEnabled = meet.isInactive
        info.isRecordingEnabled = meet.isOwner
        info.isPassword = meet.isAcd

        return info
    }

    /**
     * Asks the server to create a reminder on the current session with the given interval. On
     * error it still resumes with null.
     */
    private suspend fun setUserRemind(interval: Long): Void? {
        return suspendCancellableCoroutine { continuation ->
            Log.d(TAG, "setUserRemindNew $interval")
            memberLoader.createMeetReminder2(session, interval, object : ResultCallback2<Void> {
                override fun onResult(response: Void?) {
                    continuation.resume(response, null)
                }

                override fun onError(errorCode: Int, message: String) {
                    continuation.resume(null, null)
                }
            })
        }

    }

    /**
     * Adds the occurrence at its scheduled start to the exclusion list of the original recurring
     * meet. The time is split into fields in the meet's own zone, with Calendar.MONTH shifted to
     * 1-based. For example, 14:30:00 on 5 March in that zone gives a date with month 3, day 5,
     * hour 14, minute 30 and second 0. The last argument pair tells the server whether this
     * occurrence was updated or cancelled: exactly one of them carries the timestamp and the other
     * is 0.
     */
    internal suspend fun tagThisDateInOriginalRecurringMeet(
        skipNotification: Boolean,
        isUpdate: Boolean
    ) {
        Log.i(
            TAG,
            "tagThisDateInOriginalRecurringMeet skipNotification = {}",
            skipNotification
        )
        // The occurrence's wall-clock fields are read in the meet's own time zone, not the
        // device's, so the exclusion date matches the series' calendar.
        val tzi = TimeZoneUtils.fillZoneInfo(session.meetTimezone)
        val calendar = GregorianCalendar(tzi.timeZone)
        calendar.timeInMillis = session.scheduledStartTime
        val exDate =
            RecurrenceDate(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE),
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND)
            )
        // The previous exclusion list is read from the recurrence copy. An empty list yields just
        // the new date, and a list "A" becomes "A,B".
        val prevExcludeDates = session.createRecurrenceCopy().exdate
        val exDates =
            if (TextUtils.isEmpty(prevExcludeDates)) exDate.toString() else "$prevExcludeDates,$exDate"

        val meetInfoChanges = MeetInfoChanges()
        meetInfoChanges.exDates  = exDates
        // Only exDates is set, so the update goes to the recurrence copy of the series with every
        // other field null.
        updateMeetInfo(session.createRecurrenceCopy(), meetInfoChanges, false, skipNotification, if (isUpdate) calendar.timeInMillis else 0, if (isUpdate) 0 else calendar.timeInMillis)
    }

    private suspend fun inviteToMeet(
        meet: UserBinder,
        inviteesVO: Invitees,
        directly: Boolean,
        skipNotification: Boolean,
        originalBinderId: String?
    ): Void? {
        // Passes the prepared Invitees together with the directly and skipNotification flags and
        // the optional original binder id. A server error still resumes with null.
        return suspendCancellableCoroutine { continuation ->
            memberLoader.inviteToMeetDetailed(
                meet, null, inviteesVO,
                directly, skipNotification, false, originalBinderId, object : ResultCallback2<Void> {
                    override fun onResult(response: Void?) {
                        continuation.resume(response, null)
                    }

                    override fun onError(errorCode: Int, message: String) {
                        continuation.resume(null, null)
                    }
                }
            )
        }
    }

    /**
     * Creates a new interactor and hands the continuation to IntermediateBinderCallback as its
     * event listener. The function returns only when that listener resumes it, after loadContent.
     * Callers own the interactor and disconnect it.
     */
    private suspend fun initBinderInteractor(userBinder: UserBinder): BinderService {
        return suspendCancellableCoroutine {
            val binder: BinderService = BinderInteractor()
            binder.setEventListener(IntermediateBinderCallback(it, binder))
            binder.loadContent(userBinder, null)
        }
    }

    internal suspend fun updateMeetInfo(
        meet: UserBinder,
        meetInfo: MeetInfoChanges,
        resetBinderAcceptState: Boolean,
        skipNotification: Boolean,
        updatedExdate: Long,
        canceledExdate: Long,
        boardRequestSendEmail: Boolean? = null
    ): Void? {
        // Sends every MeetInfoChanges field as it is, so null fields go out as null. A missing
        // start or end date is sent as 0. The boardRequestSendEmail parameter is passed in
        // addition to the field of the same name. The call always resumes with null, whether it
        // succeeded or failed.
        Log.d(TAG, "updateMeetInfoNew start $meet")
        return suspendCancellableCoroutine { continuation ->
            memberLoader.updateMeet2(
                meet,
                meet.meetSessionKey, meetInfo.title,
                if (null == meetInfo.startDate) 0 else meetInfo.startDate!!.time,
                if (null == meetInfo.endDate) 0 else meetInfo.endDate!!.time,
                meetInfo.timeZone, meetInfo.location, meetInfo.emailEnabled,
                meetInfo.recurrenceRule, meetInfo.exDates, resetBinderAcceptState,
                skipNotification, meetInfo.hostVideoOn, meetInfo.participantVideoOn,
                meetInfo.updatedTimestamp, meetInfo.muteParticipantsOnEntry,
                meetInfo.boardRequestSendEmail, meetInfo.autoRecording, meetInfo.acceptRequired,
                meetInfo.reminderMinutes, meetInfo.originalSessionKey, updatedExdate, canceledExdate,
                boardRequestSendEmail, object : ResultCallback2<UserBinder> {
                    override fun onResult(response: UserBinder?) {
                        continuation.resume(null, null)
                    }

                    override fun onError(errorCode: Int, message: String) {
                        continuation.resume(null, null)
                    }
                }
            )
        }
    }

    private suspend fun removeMembersFromBinder(
        binderInteractor: BinderService,
        removeMembers: List<BinderMember>
    ): Void? {
        // Members are split by isOrgType into team ids and user ids, and both use member.id.
        val userIds = ArrayList<String>()
        val teamIds = ArrayList<String>()
        for (member in removeMembers) {
            if (member.isOrgType) {
                teamIds.add(member.id)
            } else {
                userIds.add(member.id)
            }
        }
        return suspendCancellableCoroutine { continuation ->
            (binderInteractor as BinderInteractor).removeTeamsAndUsers(userIds, teamIds, object : ResultCallback2<Void> {
                override fun onResult(response: Void?) {
                    continuation.resume(response, null)
                }

                override fun onError(errorCode: Int, message: String) {
                    continuation.resume(null, null)
                }
            })
        }
    }

    /**
     * Reads the binder's member list. A null response or an error becomes an empty list, so
     * callers never receive null.
     */
    private suspend fun fetchMembers(binderInteractor: BinderService): List<BinderMember> {
        return suspendCancellableCoroutine { continuation ->
            binderInteractor.fetchMembers(object : ResultCallback2<List<BinderMember>> {
                override fun onResult(response: List<BinderMember>?) {
                    continuation.resume(response ?: emptyList(), null)
                }

                override fun onError(errorCode: Int, message: String) {
                    continuation.resume(emptyList(), null)
                }
            })
        }
    }

    /**
     * Writes the tag into the binder's properties. Only on success does it also set the inherited
     * sessionKey to the session's meetSessionKey, which is the key fetchAllMeetsWithSameTag
     * searches by.
     */
    private suspend fun updateOriginalSessionKey(binderInteractor: BinderService, sessionKeyTag: String): Void? {
        return suspendCancellableCoroutine { continuation ->
            Log.d(TAG, "updateOriginalSessionKey")
            val properties: MutableMap<String, String> = HashMap()
            properties["API_originalSessionKey"] = sessionKeyTag
            binderInteractor.updateProperties(properties, object : ResultCallback2<Void> {
                override fun onResult(response: Void?) {
                    Log.d(TAG, "updateOriginalSessionKey onCompleted")
                    sessionKey = session.meetSessionKey
                    continuation.resume(response, null)
                }

                override fun onError(errorCode: Int, message: String) {
                    Log.d(TAG, "updateOriginalSessionKey onError {}", message)
                    continuation.resume(null, null)
                }
            })
        }
    }

    /**
     * Compares each edited MeetInfo field with the session, options or manager value it came from,
     * and keeps only the fields that differ. Unchanged fields stay null. For example, an unchanged
     * title gives null, while a moved start gives the new Date. When the repeat rule is compared,
     * session.rrule is first parsed and reformatted so that both rules are in the same form.
     */
    private fun buildMeetChanges(meetInfo: MeetInfo): MeetInfoChanges {
        val hostVideo = meetingManager.isAutoRecordingEnabled
        val checkVideoStatus = options.isHostVideoOn
        val checkAudioStatus = options.isParticipantVideoOn
        val checkMuteStatus = options.isMuteParticipantsUponEntry
        // If appListener is null, rrule stays "", and then any non-empty meetingKey counts as a
        // change.
        var rrule: String? = ""
        val factory = ApplicationDelegate.getInstance().appListener
        if (factory != null) {
            val repeatEntity = factory.codec.parseRule(session.rrule)
            rrule = factory.codec.formatRule(repeatEntity)
        }
        val meetInfoChanges = MeetInfoChanges()
        val title = session.topic == meetInfo.title
        meetInfoChanges.title =  if (title) null else meetInfo.title
        meetInfoChanges.startDate = if (session.createdTime == meetInfo.startTime.time) null else meetInfo.startTime
        meetInfoChanges.endDate =  if (session.scheduledEndTime == meetInfo.endTime.time) null else meetInfo.endTime
        // The edit screen's MeetInfo (as isMeetInfoChanged reads it): meetingId the time zone, ownerId the
        // agenda (sent in updateMeet2's agenda place), meetingKey the repeat rule.
        meetInfoChanges.timeZone =  if (session.meetTimezone == meetInfo.meetingId) null else meetInfo.meetingId
        meetInfoChanges.location =  if (session.meetAgenda == meetInfo.ownerId) null else meetInfo.ownerId
        meetInfoChanges.emailEnabled =  if (hostVideo == meetInfo.isJoinMuted) null else meetInfo.isJoinMuted
        meetInfoChanges.recurrenceRule =  if (rrule == meetInfo.meetingKey) null else meetInfo.meetingKey
        meetInfoChanges.exDates = if (session.exdate == meetInfo.subject) null else meetInfo.subject
        meetInfoChanges.hostVideoOn =  if (checkVideoStatus == meetInfo.isHostVideoOn) null else meetInfo.isHostVideoOn
        meetInfoChanges.participantVideoOn =  if (checkAudioStatus == meetInfo.isParticipantVideoOn) null else meetInfo.isParticipantVideoOn
        meetInfoChanges.updatedTimestamp =  if (session.meetReminderInterval == meetInfo.reminderInterval) null else meetInfo.reminderInterval
        meetInfoChanges.muteParticipantsOnEntry =  if (checkMuteStatus == meetInfo.isMuteParticipantsOnEntry) null else meetInfo.isMuteParticipantsOnEntry
        meetInfoChanges.boardRequestSendEmail =  if (session.isAcd == meetInfo.isPassword) null else meetInfo.isPassword
        meetInfoChanges.autoRecording =  if (session.isOwner == meetInfo.isRecordingEnabled) null else meetInfo.isRecordingEnabled
        meetInfoChanges.acceptRequired =  if (session.isInactive == meetInfo.isWaitingRoomEnabled) null else meetInfo.isWaitingRoomEnabled
        // The Int on the screen is widened to Long before the comparison. For example, 15 against
        // a stored 15L gives null.
        meetInfoChanges.reminderMinutes =  if (session.reminderInterval == meetInfo.maxParticipants.toLong()) null else meetInfo.maxParticipants
        meetInfoChanges.originalSessionKey =  if (session.originalSessionKey == meetInfo.pin) null else meetInfo.pin
        return meetInfoChanges
    }

    /**
     * One nullable slot per field that updateMeet2 accepts. buildMeetChanges leaves a slot null
     * when the edit did not change it, and tagThisDateInOriginalRecurringMeet fills only exDates.
     */
    inner class MeetInfoChanges {
        var title: String? = null
        var location: String? = null
        var startDate: Date? = null
        var endDate: Date? = null
        var recurrenceRule: String? = null
        var emailEnabled: Boolean? = null
        var timeZone: String? = null
        var exDates: String? = null
        var hostVideoOn: Boolean? = null
        var participantVideoOn: Boolean? = null
        var updatedTimestamp: Long? = null
        var muteParticipantsOnEntry: Boolean? = null
        var boardRequestSendEmail: Boolean? = null
        var autoRecording: Boolean? = null
        var acceptRequired: Boolean? = null
        var reminderMinutes: Int? = null
        var originalSessionKey: String? = null
    }

    companion object {
        /**
         * Log tag used by every log call in this presenter.
         */
        private const val TAG = "MeetFlowEditPresenterImpl"
    }

}
