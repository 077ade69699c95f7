/*
 * Backs a meeting-scheduling request step: it gathers the meeting type, session settings,
 * duration, scheduling window, host and participants into meetInputData, and publishes loading,
 * presence and time-slot results through LiveData. initMeetInput fills those inputs from a
 * template item, from a pending invitee or from org defaults, and then asks for user presence and
 * for free time slots. buildFenvaRia copies the inputs into a CreateFenvaRia request and stores it
 * as JSON in actionData.customData. commitFenvaRia then regenerates the steps, each ending in one
 * confirm action, and commits the workflow. buildFenvaRia needs a non-null host and assigneeList,
 * which initMeetInput or resolveParticipants supply.
 */
package app.fenvaria

import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.binder.MyProfileInteractorImpl
import app.binder.ResultCallback2
import app.chatdata.Resource
import app.collab.MepCoreManager
import app.collab.PresenceManager
import app.common.FenvaRiaBuilder
import app.feed.model.ContactInfo
import app.image.ErrorHandler
import app.image.UserNames
import app.image.WorkflowUtil
import app.model.BoardUserGroup as BinderMember
import app.model.BizGroupMember
import app.model.Transaction
import app.model.User as UserObject
import app.model.WorkflowRole
import app.signing.model.ApiResponse
import app.update.ApprovalMode
import app.update.StepWrapper
import app.update.WaitingRoomAudience
import com.google.gson.Gson
import com.belrazo.binder.ui.action.ActionStatus
import com.belrazo.binder.ui.action.TransactionViewModel
import com.belrazo.binder.ui.action.generateMultiSteps
import com.belrazo.binder.ui.vo.GoogleContact
import com.belrazo.binder.ui.vo.LocalContact
import com.belrazo.util.Log
import flow.StepList
import java.util.Calendar
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import kotlin.coroutines.resume

class FenvaRiaViewModel : TransactionViewModel() {
    companion object {
        /**
         * Returns a new confirm StepAction on every call; loadInitialData appends it to the
         * generated steps and getStepTemplate uses it as the only step, so confirm is the only
         * action a step offers.
         */
        fun createConfirmAction(): Transaction.StepAction {
            val btn = Transaction.StepAction(
                "Button1",
                "branding",
                "Confirm",
                "this is payload field",
                "Confirmed",
                false,
                false,
                false,
                "ACTION_TYPE_CONFIRM"
            )
            return btn
        }
    }

    /**
     * Stays null until buildFenvaRia first runs; while it is null, getTempBinderViewToken falls
     * back to the superclass and isCustomDataChanged compares the parsed item against null.
     */
    private var fenvaRia: CreateFenvaRia? = null
    fun getFenvaRia(): CreateFenvaRia? = fenvaRia
    //Participant/TimeSlot config
    var timeSlots: List<MrAvailability>? = null

    //meet settings
    @get:JvmName("meetInputDataProperty") var meetInputData: MeetInputData = MeetInputData()
        private set

    /** The meeting inputs, under the name the inputs page reads them by. */
    fun getMeetInputData(): MeetInputData = meetInputData

    /**
     * Recomputed on each queryFenvaRiaTimeSlots run; true when any queried member id is a
     * placeholder, and in that case the busy-time query is skipped.
     */
    var hasPhoneInvitee = false
    /**
     * Once true, getMeetTitle stops falling back to actionData.title, so a title the user cleared
     * stays empty.
     */
    var titleEdited = false
    /**
     * initMeetInput sets this to COMPLETED as its last step, even while resolveParticipants is
     * still resolving contacts in the background.
     */
    val loadingState = MutableLiveData<Resource<ApiResponse>>()
    /**
     * One of FAILED, NONEEDQUERY, QUERYING, SUCCESS or HIDE, chosen by queryFenvaRiaTimeSlots from
     * the invitee count and the query result.
     */
    val timeSlotStatus = MutableLiveData<TimeSlotStatus>()
    /**
     * Taken once from the MepCoreManager singleton when the view model is built;
     * inviteUsersInBatches sends its presence requests through it.
     */
    private val contactManager: PresenceManager = MepCoreManager.getInstance().orgManager
    /**
     * Set to 1 after each successful presence batch, so observers get a refresh signal rather than
     * a count.
     */
    val contactsCount = MutableLiveData<Int>()

    init {
        // Applies approval mode ANYONE to every instance, so a single assignee's confirmation is
        // enough, as loadInitialData describes.
        actionData.actionType = 40
        actionData.approvalMode = ApprovalMode.ANYONE
    }

    /**
     * Gson turns the request into a JSON string, and it is parsed back into a JSONObject so it
     * nests under "fenvaRia" as an object, giving {"fenvaRia":{...}} rather than an escaped
     * string.
     */
    override fun getTempBinderViewToken(): String {
        return fenvaRia?.let {
            val root = JSONObject()
            val jsonObj = JSONObject(Gson().toJson(it))
            root.put("fenvaRia", jsonObj)
            root.toString()
        } ?: super.getTempBinderViewToken()
    }

    /**
     * Steps remain locked until setZoomAuth stores a non-null vendorAuthInfo.
     */
    fun isStepsLocked(): Boolean = meetInputData.vendorAuthInfo == null

    /**
     * Returns true only for SERVICE_ZOOM or SERVICE_MSTEAM when a host is set and isUserInBinder
     * does not find that host among the binder members; SERVICE_DEFAULT always gives false.
     */
    fun needsExternalAuth(meetServiceType: String): Boolean {
        if ((meetServiceType == "SERVICE_ZOOM" || meetServiceType == "SERVICE_MSTEAM") && meetInputData.host != null) {
            if (!isUserInBinder(meetInputData.host!!)) return true
        }
        return false
    }

    /**
     * Parses the current item's customData and compares it with fenvaRia using equals; with no
     * current item the result is true exactly when a request has been built.
     */
    override fun isCustomDataChanged(transaction: Transaction): Boolean {
        val ci = currentItem
        val request: CreateFenvaRia? = if(ci != null) FenvaRiaBuilder.parse(ci.customData) else null
        return request != fenvaRia
    }

    fun getCurrentBinderOwner(): UserObject {
        return tempBinder.owner
    }

    /**
     * The session topic wins. If it is empty and the title was never edited, actionData.title is
     * used only for a pending invitee, a template, editing or a prefilled action; otherwise the
     * title is empty.
     */
    fun getMeetTitle(): String {
        var value = meetInputData.session?.topic ?: ""
        if (value.isEmpty() && !titleEdited) {
            //Use same title as default
            value = if ((pendingInvitee != null || hasCurrentTemplate() || isEditing || actionData.prefilled)) (actionData.title ?: "") else ""
        }
        return value
    }

    /**
     * A duration of 0 marks inputs that have not been set up yet: the first two branches seed them
     * from a template or from scratch, and the last branch reconciles participants with the
     * current assignees.
     */
    fun initMeetInput() {
        if (hasCurrentTemplate() && meetInputData.duration == 0) {
            currentItem?.let {
                val request = FenvaRiaBuilder.parseFenvaRia(it.customData)
                meetInputData.meetType = request.meetType ?: "SERVICE_DEFAULT"
                meetInputData.session = request.session
                meetInputData.session?.run {
                    if (enableWaitingRoom == true && waitingRoomAudience == null) waitingRoomAudience =
                        WaitingRoomAudience.WAITING_ROOM_AUDIENCE_GUEST.name
                }
                // Duration is stored in milliseconds and shown in minutes, e.g. 1,800,000 / 60,000
                // = 30; the window goes from milliseconds to days, e.g. 2,592,000,000 / 86,400,000
                // = 30, and 86,400,000 still fits in an Int.
                meetInputData.duration = (request.duration / 60000L).toInt()
                meetInputData.scheduleWindow = (request.scheduleWindow / (1000 * 60 * 60 * 24)).toInt()
                meetInputData.creator = getCurrentBinderOwner()
                meetInputData.participants = mutableListOf()
                // Assignee wrappers with no assignee are dropped.
                meetInputData.assigneeList = assignees.mapNotNull { it.assignee }
                request.participants?.let {
                    // The host id comes from the request's host, else from the first assignee;
                    // with neither available, get(0) or !! throws.
                    val hostId: String = (request.host?.id ?: meetInputData.assigneeList?.get(0)?.userId)!!
                    // Resolution runs in a coroutine, so host and participants fill in after this
                    // method has already returned and marked loading complete.
                    resolveParticipants(hostId, it)
                }
            }
        }
        else if (meetInputData.duration == 0) {
            // Discards any earlier inputs before seeding them.
            meetInputData = MeetInputData()
            meetInputData.apply {
                if (pendingInvitee != null) {
                    // The pending invitee is cast to Transaction, and request!! throws if its
                    // customData does not parse.
                    val request: CreateFenvaRia? = FenvaRiaBuilder.parse((pendingInvitee as Transaction).customData)
                    meetType = request!!.meetType ?: "SERVICE_DEFAULT"
                    session = request.session
                    session?.run {
                        if (enableWaitingRoom == true && waitingRoomAudience == null) waitingRoomAudience =
                            WaitingRoomAudience.WAITING_ROOM_AUDIENCE_GUEST.name
                    }
                    duration = (request.duration / 60000L).toInt()
                    scheduleWindow = (request.scheduleWindow / (1000 * 60 * 60 * 24)).toInt()
                }
                else {
                    session = CreateFenvaRia.Session()
                    session?.run {
                        // At most one protection is switched on, picked from the org group's
                        // defaults in the order described below.
                        val userProfile = MepCoreManager.getInstance()!!.userManager.groupObject
                        // The org policy decides the single default protection. Private meeting
                        // wins over password, and the waiting room applies only when neither is
                        // required.
                        if (userProfile.isPrivateMeetDefault) {
                            isPrivate = true
                        }
                        else if (userProfile.isPasswordMeetDefault) {
                            passwordProtected = true
                        }
                        else {
                            //default:
                            enableWaitingRoom = true
                            waitingRoomAudience = WaitingRoomAudience.WAITING_ROOM_AUDIENCE_GUEST.name
                        }
                    }
                    // New requests default to a 30-minute meeting in a 30-day window.
                    duration = 30
                    scheduleWindow = 30
                }
                creator = getCurrentBinderOwner()
                // The creator becomes both host and first participant.
                host = creator
                participants = mutableListOf()
                participants!!.add(ContactInfo.createFromUserObject(host!!))
                assigneeList = assignees.mapNotNull { it.assignee }
            }
            inviteUsersInBatches(meetInputData.buildParticipantList())
            queryFenvaRiaTimeSlots()
        }
        else {
            // For each participant who is an assignee but not the host, if the built request has a
            // participant list that lacks that id, the participant is removed; the break means at
            // most one is removed per call.
            val assigneeUsers = meetInputData.assigneeList
            if (assigneeUsers != null) {
                val participants = meetInputData.participants
                participants?.run {
                    val iterator = iterator()
                    while (iterator.hasNext()) {
                        val next = iterator.next()
                        if (!assigneeUsers.map { it.userId }.contains(next.userId2)
                            || next.userId2 == meetInputData.host?.userId) continue
                        // With no built request or no participant list, every participant is
                        // skipped and kept.
                        val requestParticipants = fenvaRia?.participants ?: continue
                        var found = false
                        requestParticipants.forEach {
                            if (it.id == next.userId2) found = true
                        }
                        if (!found) {
                            iterator.remove()
                            break
                        }
                    }
                }
            }
            // Refreshes the assignees and drops Google or local contacts whose email or phone
            // matches an assignee user, so no one is listed twice.
            meetInputData.assigneeList = assignees.mapNotNull { it.assignee }
            val participants = mutableListOf<ContactInfo<*>>()
            meetInputData.assigneeList?.forEach {
                participants.add(ContactInfo(it))
            }
            removeDuplicateContacts(participants)
            inviteUsersInBatches(meetInputData.buildParticipantList())
            queryFenvaRiaTimeSlots()
        }
        loadingState.value = Resource(Resource.ResourceStatus.COMPLETED)
    }

    override fun loadInitialData() {
        Log.d("FenvaRiaViewModel", "generateSteps: ")
        // A request made in a conversation has no assignee page: the users it invites (all but the
        // host) are its assignees, any one of whom confirms a time slot.
        if (assignees.isEmpty()) meetInputData.buildParticipantList().map { it.item }.filterIsInstance<UserObject>()
            .filter { it.userId != meetInputData.host?.userId }.forEach { assignees.add(StepWrapper(null, it)) }
        // Steps are generated with the confirm action appended to each one's action list.
        generateMultiSteps(this) { it.add(createConfirmAction()) }

    }

    /**
     * Order matters: steps and assignees are regenerated first, then the committing state is
     * published, then commitWorkflow runs.
     */
    fun commitFenvaRia() {
        loadInitialData()
        commitState.value = ActionStatus.COMMITTING
        commitWorkflow()
    }

    fun queryFenvaRiaTimeSlots() {
        Log.d("FenvaRiaViewModel", "queryFenvaRiaTimeSlots: ")
        viewModelScope.launch {
            // The search starts two hours from now, and the 1000L factor keeps the window
            // arithmetic in Long.
            var startTime = Calendar.getInstance().timeInMillis + 2 * 60 * 60 * 1000 //2 hrs buffer
            val tmpEndTime = startTime + meetInputData.scheduleWindow * 1000L * 60 * 60 * 24
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = tmpEndTime
            // The end is moved to 23:59:59.999 local time on the window's last day; for a 30-day
            // window the search runs to the end of the day 30 days ahead.
            calendar[Calendar.HOUR_OF_DAY] = 23
            calendar[Calendar.MINUTE] = 59
            calendar[Calendar.SECOND] = 59
            calendar[Calendar.MILLISECOND] = 999
            val endTime = calendar.timeInMillis
            Log.d("FenvaRiaViewModel", "tmpEndTime=$tmpEndTime, endTime=$endTime")
            // Google contacts, local contacts and org-type group members are left out of the
            // busy-time query, which uses only the remaining ids.
            val meetMembers = meetInputData.buildParticipantList().filter {
                val data = it.item
                (data !is GoogleContact
                        && data !is LocalContact
                        && !(data is BinderMember && data.isOrgType))
            }.map { it.userId2 }
            // Counts every entry, including those left out of the query.
            val totalInvitees = meetInputData.buildParticipantList().size
            // A max query count of 0 means the limit is 10; otherwise the smaller of 10 and that
            // count is used, e.g. 4 gives 4 and 25 gives 10.
            var inviteeLimit = if (ErrorHandler.maxQueryCount()
                    .toInt() == 0
            ) 10 else Math.min(10, ErrorHandler.maxQueryCount().toInt())
            this@FenvaRiaViewModel.hasPhoneInvitee = meetMembers.any { WorkflowUtil.isPlaceholder(it) }
            // One invitee, the host alone, gives FAILED; 2 up to the limit are queried; 0 or more
            // than the limit gives HIDE.
            if (totalInvitees == 1) {
                timeSlotStatus.value = TimeSlotStatus.FAILED
            } else if (totalInvitees in 1..inviteeLimit) {
                // Placeholder members cannot be queried, so any earlier slots are cleared and no
                // query is made.
                if (this@FenvaRiaViewModel.hasPhoneInvitee) {
                    timeSlots = null
                    timeSlotStatus.value = TimeSlotStatus.NONEEDQUERY
                } else {
                    timeSlotStatus.value = TimeSlotStatus.QUERYING
                    // Minutes to milliseconds, e.g. 30 gives 1,800,000.
                    val duration = meetInputData.duration * 1000L * 60
                    // A null or empty result counts as FAILED, the same as an error.
                    queryBusyTime(viewModelScope, meetMembers, startTime, endTime, duration, onSuccess = {
                        timeSlots = it
                        if (timeSlots.isNullOrEmpty()) timeSlotStatus.value = TimeSlotStatus.FAILED
                        else timeSlotStatus.value = TimeSlotStatus.SUCCESS
                    }, onFailure = { _, _ ->
                        timeSlotStatus.value = TimeSlotStatus.FAILED
                    })
                }
            } else {
                timeSlotStatus.value = TimeSlotStatus.HIDE
            }
        }
    }

    override fun getStepTemplate(): StepList {
        val root = StepList()
        root.steps.add(createConfirmAction())
        return root
    }

    /**
     * Only real users who are not placeholders are sent. Presence is requested in slices of at
     * most 500, e.g. 1,200 users give calls for 0–500, 500–1000 and 1000–1200; errors are ignored.
     */
    fun inviteUsersInBatches(contactInfoList: List<ContactInfo<*>>?) {
        if (contactInfoList.isNullOrEmpty()) return
        val usersList: MutableList<UserObject> = arrayListOf()
        val iterator = contactInfoList.iterator()
        while (iterator.hasNext()) {
            val next = iterator.next()
            val userObject = next.item
            if (userObject is UserObject && !userObject.isPlaceholder) usersList.add(userObject)
        }
        var startIndex = 0
        var count: Int = usersList.size
        // presence is requested in batches of at most 500 users
        while (startIndex < count) {
            val endIndex = (startIndex + 500).coerceAtMost(count)
            contactManager.updateUserPresence(usersList.subList(startIndex, endIndex), object : ResultCallback2<Void?> {
                override fun onResult(aVoid: Void?) {
                    contactsCount.setValue(1)
                }

                override fun onError(errorCode: Int, message: String) {}
            })
            startIndex = endIndex
            count = usersList.size
        }
    }

    /**
     * Removes from meetInputData.participants each Google contact whose email, or local contact
     * whose phone, matches a UserObject in contacts; other entries stay, and a null participant
     * list leaves nothing to do.
     */
    fun removeDuplicateContacts(contacts: List<ContactInfo<*>>) {
        val iterator: MutableIterator<ContactInfo<*>>? = meetInputData.participants?.iterator()
        while (iterator?.hasNext() == true) {
            val next: ContactInfo<*>? = iterator.next()
            val item = next!!.item
            if (item is GoogleContact) {
                for (contactInfo in contacts) {
                    val userObject: Any? = contactInfo.item
                    if (userObject is UserObject && userObject.email == item.email) {
                        iterator.remove()
                        break
                    }
                }
            } else if (item is LocalContact) {
                for (_contactInfo in contacts) {
                    val _userObject = _contactInfo.item
                    if (_userObject is UserObject && _userObject.phoneNumber == item.phoneNum) {
                        iterator.remove()
                        break
                    }
                }
            }
        }
    }

    /**
     * Vendor-specific session settings are always cleared; the protection settings (private,
     * password, waiting room) are cleared only when the service is not SERVICE_DEFAULT.
     */
    fun resetFenvaRiaFields(meetServiceType: String) {
        meetInputData.session?.run {
            autoRecording = null
            hostVideoOn = null
            participantVideoOn = null
            muteUponEntry = null
            vendorRecordingType = null
            location = null
            if (meetServiceType != "SERVICE_DEFAULT") {
                isPrivate = null
                passwordProtected = null
                enableWaitingRoom = null
                waitingRoomAudience = null
            }
        }
    }

    fun resetMeetSettings() {
        setAltaTia(false)
        setWorkflowAssignee(null)
    }

    /**
     * The host is made the workflow assignee first. With null auth the host stays assignee and the
     * auth is cleared, which locks the steps. With auth on a new or not-yet-started request, the
     * assignee is cleared again before the request is built.
     */
    fun setZoomAuth(zoomAuth: CreateFenvaRia.VendorAuthInfo?) {
        setWorkflowAssignee(meetInputData.host)
        if (zoomAuth == null) {
            setAltaTia(true)
            setWorkflowAssignee(meetInputData.host)
            meetInputData.vendorAuthInfo = null
        } else {
            if (!isEditing && (!hasCurrentTemplate() || actionData.prefilled || !WorkflowUtil.isTaskStarted(currentItem))) {
                setAltaTia(false)
                setWorkflowAssignee(null)
            }
            meetInputData.vendorAuthInfo = zoomAuth
            buildFenvaRia()
        }
    }

    /**
     * Reuses one request object and overwrites its fields on each call: minutes become
     * milliseconds (30 gives 1,800,000) and days become milliseconds (30 gives 2,592,000,000). The
     * host and assigneeList must be non-null.
     */
    fun buildFenvaRia() {
        if (fenvaRia == null) {
            fenvaRia = CreateFenvaRia()
        }
        fenvaRia?.run {
            vendorAuthInfo = meetInputData.vendorAuthInfo
            meetType = meetInputData.meetType
            duration = meetInputData.duration * 1000L * 60
            scheduleWindow = meetInputData.scheduleWindow * 1000L * 60 * 60 * 24
            host = CreateFenvaRia.User(
                meetInputData.host!!.userId,
                UserNames.getPlainContactName(meetInputData.host!!)
            )
            session = meetInputData.session
            if (participants == null) {
                participants = mutableListOf()
            }
            // The participant list is rebuilt from scratch, leaving out the host and all
            // assignees; users are sent by id and name, Google contacts by email, local contacts
            // by phone, and any other item type is dropped.
            participants!!.clear()
            participants?.run {
                val filter = meetInputData.buildParticipantList().filter {
                    // Assignee ids come from effectiveId for group members; any other item is cast
                    // to UserObject, and that cast throws for other types.
                    it.userId2 != meetInputData.host?.userId && !(meetInputData.assigneeList!!.map { it: Any? ->
                        if (it is BinderMember) it.effectiveId else (it as UserObject).userId
                    }.contains(it.userId2))
                }
                filter.forEach {
                    val item = it.item
                    when(item) {
                        is UserObject -> {
                            add(CreateFenvaRia.User(item.userId, UserNames.getPlainContactName(item)))
                        }
                        is GoogleContact -> {
                            add(CreateFenvaRia.User(email = item.email))
                        }
                        is LocalContact -> {
                            add(CreateFenvaRia.User(phone = item.phoneNum))
                        }
                    }
                }
            }
            // The step's customData is refreshed so a later commit carries this request as JSON
            // under "fenvaRia".
            actionData.customData = getTempBinderViewToken()
        }
    }

    /**
     * Splits the invited ids into placeholders and remote users. A host who is not the creator is
     * resolved through a matching workflow role or added to the remote lookups; a creator who is
     * host is added to the participants at once.
     */
    private fun resolveParticipants(hostId: String, participants: List<CreateFenvaRia.User>) {
        val invited = participants.mapNotNull { it.id }.filter { it.isNotEmpty() }
        val (phone, remote) = invited.partition { WorkflowUtil.isPlaceholder(it) }
        var ph_roleList : List<String> = phone.toList()
        var remoteList : MutableList<String> = remote.toMutableList()
        var ph_role : WorkflowRole? = null
        if (meetInputData.creator!!.userId != hostId) {
            if (WorkflowUtil.isPlaceholder(hostId)) {
                // Picks a role whose roleName appears inside the placeholder id.
                ph_role = workflow?.roles?.find {
                    hostId.contains(it.roleName)
                }
            }
            else {
                remoteList.add(hostId)
            }
        } else {
            meetInputData.host = meetInputData.creator
            meetInputData.participants!!.add(ContactInfo.createFromUserObject(meetInputData.host!!))
        }
        val emails = participants.map { it.email }.filter { !it.isNullOrEmpty() }
        val cellPhones = participants.map { it.phone }.filter { !it.isNullOrEmpty() }
        // Roles are resolved first, then remote users. When the permissions are not of unknown
        // type, users come from local lookups; otherwise they are fetched over the network. Each
        // is added once by userId, and the host is replaced when its id matches.
        viewModelScope.launch {
            val resolvedContacts = mutableListOf<UserObject>()
            ph_role?.run {
                resolvedContacts.add(this)
            }
            for (id in ph_roleList) {
                val role = workflow?.roles?.find {
                    id.contains(it.roleName)
                }
                role?.run {
                    resolvedContacts.add(this)
                }
            }
            if (remoteList.isNotEmpty()) {
                if (!MyProfileInteractorImpl.getInstance().permissions.isUnknownType) {
                    remoteList.forEach {
                        val user =
                            if (MyProfileInteractorImpl.getInstance().permissions.userId == it) MyProfileInteractorImpl.getInstance().permissions
                            else MepCoreManager.getInstance()!!.chatManager.run {
                                this.getItemById(it) ?: this.getMember(it) ?: this.getUserByEmail(it)
                            }
                        user?.run {
                            resolvedContacts.add(this)
                        }
                    }
                } else {
                    val queryUsersByIds = queryUsersByIds(remoteList)
                    if (queryUsersByIds != null) {
                        resolvedContacts.addAll(queryUsersByIds)
                    }
                }
            }
            for (contact in resolvedContacts) {
                if (contact.userId == hostId) {
                    meetInputData.host = contact
                }
                meetInputData.participants?.run {
                    if (none { it.userId2 == contact.userId }) {
                        add(ContactInfo.createFromUserObject(contact))
                    }
                }
            }
            // An email or phone becomes a contact only when no assignee has it, and only if
            // assigneeList is non-null.
            emails.forEach {
                meetInputData.assigneeList?.run {
                    if (!map { it.email }.contains(it)) {
                        val contact = GoogleContact().apply { email = it }
                        meetInputData.participants!!.add(ContactInfo.createFromGoogleContact(contact))
                    }
                }
            }
            cellPhones.forEach {
                meetInputData.assigneeList?.run {
                    if (!map { it.phoneNumber }.contains(it)) {
                        val contact = LocalContact().apply { phoneNum = it }
                        meetInputData.participants!!.add(ContactInfo.createFromLocalContact(contact))
                    }
                }
            }
            // After the participants are complete, presence and time slots are refreshed.
            inviteUsersInBatches(meetInputData.buildParticipantList())
            queryFenvaRiaTimeSlots()
        }
    }

    /**
     * Wraps the callback in a suspend call; an error resumes with null, so the caller adds no
     * users.
     */
    private suspend fun queryUsersByIds(userIds: List<String>): List<BizGroupMember>? {
        return suspendCancellableCoroutine { cont ->
            MepCoreManager.getInstance()!!.chatManager.fetchUsersByIds(userIds,object : ResultCallback2<List<BizGroupMember>> {
                override fun onResult(response: List<BizGroupMember>) {
                    cont.resume(response)
                }

                override fun onError(errorCode: Int, message: String) {
                    cont.resume(null)
                }
            })
        }
    }

    /**
     * Both this and canJoinMeet require the unknown-type permission flag together with the board
     * manager's meeting flag.
     */
    fun canScheduleMeet(): Boolean {
        return MyProfileInteractorImpl.getInstance().permissions.isUnknownType && MepCoreManager.getInstance()!!.boardManager.isMeetEnabled
    }

    fun canJoinMeet(): Boolean {
        return MyProfileInteractorImpl.getInstance().permissions.isUnknownType && MepCoreManager.getInstance()!!.boardManager.isMeetAvailable
    }

    /**
     * Matches by userId with TextUtils.equals and skips members or users with empty ids; with no
     * binder the result is false.
     */
    fun isUserInBinder(user: UserObject): Boolean {
        binder?.let {
            val users = it.getMembers()
            for (u in users) {
                if (u.userId.isNullOrEmpty() || user.userId.isNullOrEmpty()) continue
                if (TextUtils.equals(u.userId, user.userId)) return true
            }
        }
        return false
    }
}
