package app.cyneza

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.MutableLiveData
import app.api.MeetService
import app.binder.ChannelInteractor
import app.binder.MyProfileInteractorImpl
import app.binder.ResultCallback2
import app.binder.UserTeamsInteractorImpl
import app.controller.CallController
import app.chatdata.Resource
import app.chatdata.Resource.ResourceStatus
import app.collab.ConversationManager
import app.collab.MepCoreManager
import app.core.ParcelableUser
import app.events3.Callback
import app.image.UserNames
import app.livechat.MEPClientDelegate
import app.meet.client.MEPClient
import app.meet.client.MEPClientInternal
import app.model.BizGroupMember
import app.model.GroupObject
import app.model.User
import app.model.UserBinder
import app.model.UserTeam
import chat.session.PrivateChatLauncher
import com.belrazo.binder.ui.meet.LiveMeetManager
import com.belrazo.util.Log
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import meet.call.CallStateManager
import kotlin.coroutines.resume

/**
 * Holds one client group's guest members and other members, and runs the calls that change them.
 * Each action reports its progress through its own LiveData as REQUESTING, then COMPLETED or
 * FAILED. The permission checks read the lists that the loaders fill.
 */
class ClientGroupProfileViewModel : ViewModel() {
    companion object {
        private const val TAG = "ClientGroupProfileViewModel"
    }

    /**
     * Every fetch, add and remove call for the group goes through this single instance.
     */
    private val groupRepository: ChannelInteractor = UserTeamsInteractorImpl()

    /**
     * When true, both canManage checks return false before any other test. Only setRestrictedFlag
     * changes it.
     */
    private var restrictedFlag = false
    /**
     * Set only by the two loaders. The remove and update helpers dereference it with !!, so one of
     * the loaders must run first or those calls throw a NullPointerException.
     */
    var team: UserTeam? = null
        private set(value) {
            field = value
        }
    /**
     * Guests go into members, and non-guests go into managers, but only loadMemberAndManagers
     * fills managers. Both lists are cleared at the start of each load and filled later in a
     * coroutine, so they are empty while loadState is REQUESTING.
     */
    val members: MutableList<BizGroupMember> = mutableListOf()
    val managers: MutableList<BizGroupMember> = mutableListOf()

    /**
     * All of these are written with setValue, which LiveData allows only on the main thread.
     * viewModelScope launches on the main dispatcher, so the coroutine bodies below meet that
     * rule.
     */
    val loadState = MutableLiveData<Resource<Boolean>>()
    val memberRemoveState = MutableLiveData<Resource<Boolean>>()
    val managerUpdateState = MutableLiveData<Resource<Boolean>>()
    val clientUpdateState = MutableLiveData<Resource<Boolean>>()
    val chatState = MutableLiveData<Resource<Boolean>>()
    val meetState = MutableLiveData<Resource<Boolean>>()
    val presenceState = MutableLiveData<Resource<Boolean>>()
    val peerLiveData = MutableLiveData<User>()
    /**
     * Only ever receives COMPLETED, posted by both loaders right after loadState.
     */
    val cyneZaState = MutableLiveData<Resource<Boolean>>()

    // The current user comes first, the rest are ordered by display name
    val memberComparator = kotlin.Comparator<BizGroupMember> { m1, m2 ->
        if (m1.isMyself2 && !m2.isMyself2) return@Comparator -1
        // Example: if one side is the current user, it sorts first whatever its name. Two other
        // users named "bob" and "Alice" fall through to the name test and come out as Alice, bob,
        // because the comparison ignores case.
        if (!m1.isMyself2 && m2.isMyself2) return@Comparator 1
        val n1 = UserNames.getDisplayName(m1)
        val n2 = UserNames.getDisplayName(m2)
        n1.compareTo(n2, true)
    }

    fun canManageClientGroup(): Boolean {
        if (restrictedFlag) {
            return false
        }
        // Management is refused for everyone while the organization's group object has client
        // groups disabled.
        if (!MepCoreManager.getInstance().groupManager.groupObject.isClientGroupEnabled) {
            return false
        }
        // If the team's object id equals avatarUrl, ownership is read from a new UserTeam built
        // from the group id and an empty string. Otherwise it is read from the team itself, and a
        // null team gives false.
        val isGroupOwner =
            if (team?.getObjectId().equals(MyProfileInteractorImpl.getInstance().avatarUrl)) {
                UserTeam(team?.getGroupId(), "").isGroupOwner
            } else {
                team?.isGroupOwner ?: false
            }

        // An org admin passes even without owning the team.
        return MyProfileInteractorImpl.getInstance()
            .currentUser.isOrgAdmin || isGroupOwner
    }

    fun canManageMembers(): Boolean {
        if (restrictedFlag) {
            return false
        }
        if (!MepCoreManager.getInstance().groupManager.groupObject.isClientGroupEnabled) {
            return false
        }

        // A non-admin passes only if their userId is in managers. After loadMembers, which leaves
        // managers empty, every non-admin gets false.
        if (!MyProfileInteractorImpl.getInstance().currentUser.isOrgAdmin) {
            val managerIds = managers.map { it.userId }
            if (!managerIds.contains(MyProfileInteractorImpl.getInstance().currentUser.userId)) {
                return false
            }
        }
        return true
    }

    fun loadMembers(team: UserTeam) {
        this.team = team
        members.clear()
        managers.clear()
        // REQUESTING is posted at once, before the coroutine starts, so observers see it before
        // any fetch result.
        loadState.setValue(Resource(ResourceStatus.REQUESTING))
        viewModelScope.launch {
            val memberList = loadTeamMembers()
            // A failed fetch yields null, so members stays empty. Non-guests are dropped in this
            // loader.
            memberList?.forEach { member ->
                if (member.isGuest) {
                    members.add(member)
                }
            }

            members.sortWith(memberComparator)
            // Presence is queried only for the sorted guest subset. An empty but non-null result
            // still triggers a query with an empty list.
            if (memberList != null) {
                queryPresence(members)
            }
            loadState.setValue(Resource(ResourceStatus.COMPLETED))
            cyneZaState.setValue(Resource(ResourceStatus.COMPLETED))
        }

    }

    fun loadMemberAndManagers(team: UserTeam) {
        this.team = team
        members.clear()
        managers.clear()
        loadState.setValue(Resource(ResourceStatus.REQUESTING))
        viewModelScope.launch {
            val memberList = loadTeamMembers()
            memberList?.forEach { member ->
                if (member.isGuest) {
                    members.add(member)
                } else {
                    managers.add(member)
                }
            }

            members.sortWith(memberComparator)
            managers.sortWith(memberComparator)
            // Unlike loadMembers, this queries presence for the whole fetched list, managers
            // included.
            memberList?.let { queryPresence(it) }
            loadState.setValue(Resource(ResourceStatus.COMPLETED))
            cyneZaState.setValue(Resource(ResourceStatus.COMPLETED))
        }

    }

    fun isMeetEnabled(userObject: User): Boolean {
        (MEPClient.getClientDelegate() as MEPClientDelegate).getViewMeetListener()
        (MEPClient.getClientDelegate() as MEPClientDelegate).getCallButtonListener()
        return false
    }

    /**
     * Only success changes presenceState. Errors are logged and nothing else happens, so observers
     * never see FAILED from this call.
     */
    fun queryPresence(users: List<User>) {
        MepCoreManager.getInstance().orgManager.queryUserPresence(users, object :
            ResultCallback2<Void> {
            override fun onResult(result: Void?) {
                Log.d(TAG, "queryPresenceStatus onCompleted.")
                presenceState.setValue(Resource(ResourceStatus.COMPLETED))

            }

            override fun onError(errorCode: Int, message: String) {
                Log.i(
                    TAG,
                    "queryPresenceStatus error, errorCode={}, message={}",
                    errorCode,
                    message
                )
            }

        })
    }

    /**
     * Neither members nor managers is changed here, so the screen must reload to drop the removed
     * user.
     */
    fun removeMember(member: User) {
        memberRemoveState.setValue(Resource(ResourceStatus.REQUESTING))
        groupRepository.removeChannel(member, team!!, object : ResultCallback2<Void> {
            override fun onResult(result: Void?) {
                memberRemoveState.setValue(Resource(ResourceStatus.COMPLETED))
            }

            override fun onError(errorCode: Int, message: String?) {
                memberRemoveState.setValue(Resource(ResourceStatus.FAILED))
            }
        })
    }

    fun removeManager(member: User) {
        managerUpdateState.setValue(Resource(ResourceStatus.REQUESTING))
        // The single user is wrapped in a one-element id list. Progress is reported on
        // managerUpdateState, not clientUpdateState.
        groupRepository.removeManagers(listOf(member.userId), team!!, object : ResultCallback2<Void> {
            override fun onResult(result: Void?) {
                managerUpdateState.setValue(Resource(ResourceStatus.COMPLETED))
            }

            override fun onError(errorCode: Int, message: String?) {
                managerUpdateState.setValue(Resource(ResourceStatus.FAILED))
            }
        })
    }

    fun setRestrictedFlag(restricted: Boolean) {
        restrictedFlag = restricted
    }

    /**
     * The options object is shared by the runnable and the board callback. The callback stores the
     * looked-up board in options.meet before running the call, so the call carries whatever board
     * was found.
     */
    fun startMeet(peer: User, topic: String) {
        meetState.setValue(Resource(ResourceStatus.REQUESTING))

        val options = MeetService.JoinOptions()

        val startCallRunnable = Runnable {
            // The video setting is read when the call actually starts, after any board lookup, not
            // when startMeet is entered.
            options.videoOn = MepCoreManager.getInstance().boardManager.isVideoOn
            options.recording = false
            LiveMeetManager.getInstance().startAudioCall(topic, ParcelableUser(peer), options,
                object : Callback<CallController> {
                    override fun onSuccess(call2: CallController?) {
                        // The active call is registered before COMPLETED is posted, so an observer
                        // reacting to COMPLETED finds it set. The peer is published last.
                        CallStateManager.getInstance().setCall(call2)
                        meetState.setValue(Resource(ResourceStatus.COMPLETED))
                        peerLiveData.setValue(peer)
                    }

                    override fun onError(errorCode: Int, errorMsg: String) {
                        meetState.setValue(Resource(ResourceStatus.FAILED))
                    }
                })
        }

        // The call is started whether or not the relation conversation could be found
        val boardCallback = object : ResultCallback2<UserBinder> {
            override fun onResult(result: UserBinder?) {
                // A null board is stored as it is, and the call still proceeds.
                options.meet = result
                startCallRunnable.run()
            }

            override fun onError(errorCode: Int, message: String?) {
                Log.e(TAG, "queryMyRelationConversation: errorCode=$errorCode, message=$message")
                startCallRunnable.run()
            }
        }

        val manager = MepCoreManager.getInstance().activityManager
        val myUser = MyProfileInteractorImpl.getInstance().currentUser

        // A board is looked up with 7 only when the two users differ in isUnknownType and a
        // relation exists. If no relation exists, the call starts without a board.
        if (myUser.isUnknownType != peer.isUnknownType) {
            val relation = MepCoreManager.getInstance().chatManager.getRelation(peer.userId)
            if (relation != null) {
                manager.getBoardForUser(
                    peer.userId,
                    7,
                    boardCallback
                )
            } else {
                startCallRunnable.run()
            }
        } else {
            manager.getBoardForUser(peer.userId, 1, boardCallback)
        }
    }

    /**
     * When the two users differ in isUnknownType and a relation exists, the chat is launched from
     * the relation. In every other case it is launched from the user directly.
     */
    fun startChat(userObject: User) {
        Log.d(TAG, "startChat: ")
        chatState.setValue(Resource(ResourceStatus.REQUESTING))

        val launcher = PrivateChatLauncher(object : Callback<String> {
            override fun onSuccess(chatId: String?) {
                // A null chatId from the launcher throws here, before chatState is updated.
                MEPClient.openChat(chatId!!, 0L, null)
                chatState.setValue(Resource(ResourceStatus.COMPLETED))
            }

            override fun onError(errorCode: Int, errorMsg: String) {
                chatState.setValue(Resource(ResourceStatus.FAILED))
            }
        })

        val myUser = MyProfileInteractorImpl.getInstance().currentUser

        val relation = if (myUser.isUnknownType != userObject.isUnknownType) {
            MepCoreManager.getInstance().chatManager.getRelation(userObject.userId)
        } else {
            null
        }

        if (relation != null) {
            launcher.run(relation)
        } else {
            launcher.run(userObject)
        }
    }

    /**
     * Compares the current managers with the wanted list by userId. Example: managers {a, b} and
     * requested {b, c} give toAdd {c} through addManagers and toRemove {a} through removeManagers.
     * Repeated ids collapse in the sets. If both sets are empty, COMPLETED is posted with no
     * remote call.
     */
    fun updateClientGroupManagers(members: List<User>) {

        clientUpdateState.setValue(Resource(ResourceStatus.REQUESTING))
        val newMemberIds = members.map { it.userId }.toSet()
        val oldMemberIds = managers.map { it.userId }.toSet()

        val toRemove = oldMemberIds - newMemberIds
        val toAdd = newMemberIds - oldMemberIds

        viewModelScope.launch {
            // Additions go first. A failed add stops the method before any removal is attempted.
            if (toAdd.isNotEmpty()) {
                val success = updateUserIds(toAdd.toList())
                if (!success) {
                    clientUpdateState.setValue(Resource(ResourceStatus.FAILED))
                    return@launch
                }
            }
            if (toRemove.isNotEmpty()) {
                val success = removeUserIds(toRemove.toList())
                if (!success) {
                    clientUpdateState.setValue(Resource(ResourceStatus.FAILED))

                    return@launch
                }
            }
            // The local managers list is not updated, so a reload is needed to show the new set.
            clientUpdateState.setValue(Resource(ResourceStatus.COMPLETED))
        }
    }

    /**
     * Compares the guest members list, through this.members, with the wanted list. Example:
     * members {g1, g2} and requested {g2, g3} give one addMembers batch for [g3], then g1 is
     * passed to addMemberSuspend. Progress goes to clientUpdateState.
     */
    fun updateCyneZa(members: List<User>) {
        clientUpdateState.setValue(Resource(ResourceStatus.REQUESTING))
        val newMemberIds = members.map { it.userId }.toSet()
        val oldMemberIds = this.members.map { it.userId }.toSet()

        val toAdd = newMemberIds - oldMemberIds
        val toRemove = oldMemberIds - newMemberIds

        viewModelScope.launch {
            if (toAdd.isNotEmpty()) {
                val success = addUserIds(toAdd.toList())
                if (!success) {
                    clientUpdateState.setValue(Resource(ResourceStatus.FAILED))
                    return@launch
                }
            }
            // Members are removed one by one, stopping at the first failure
            for (memberId in toRemove) {
                // toRemove came from this same list, so the lookup normally succeeds. An id no
                // longer present is skipped without counting as a failure.
                val member = this@ClientGroupProfileViewModel.members.find { it.userId == memberId }
                if (member != null) {
                    val success = addMemberSuspend(member)
                    if (!success) {
                        clientUpdateState.setValue(Resource(ResourceStatus.FAILED))

                        return@launch
                    }
                }
            }

            clientUpdateState.setValue(Resource(ResourceStatus.COMPLETED))
        }
    }

    /**
     * Any fetch error resumes with null, so callers cannot tell a failed fetch from an empty
     * result. Both loaders still post COMPLETED on cyneZaState.
     */
    private suspend fun loadTeamMembers(): List<BizGroupMember>? = suspendCancellableCoroutine { cont ->
        groupRepository.fetchMembers(team, object : ResultCallback2<List<BizGroupMember>> {
            override fun onResult(result: List<BizGroupMember>?) {
                cont.resume(result)
            }

            override fun onError(errorCode: Int, message: String?) {
                cont.resume(null)
            }
        }, false)
    }

    /**
     * A board result of any non-null value means the user is available. A null result or an error
     * falls back to the account being active and the user having no social login. Both paths
     * resume without a cancellation handler.
     */
    suspend fun checkUserAvailable(user: User): Boolean = suspendCancellableCoroutine { cont ->
        val activityMgr = MepCoreManager.getInstance().activityManager
        activityMgr.getBoardForUser(
            user.userId,
            ConversationManager.getPermissionMask(user),
            object : ResultCallback2<UserBinder> {
                override fun onResult(result: UserBinder?) {
                    val available =
                        result != null || (MEPClientInternal.isAccountActive() && !user.hasSocialLogin())
                    cont.resume(available, null)
                }

                override fun onError(errorCode: Int, message: String?) {
                    val available = MEPClientInternal.isAccountActive() && !user.hasSocialLogin()
                    cont.resume(available, null)
                }
            })
    }

    fun canRemoveUser(user: User): Boolean {
        // Condition to check if a member can be removed
        val groupObject: GroupObject =
            MepCoreManager.getInstance().groupManager.groupObject
        val chatManager = MepCoreManager.getInstance().chatManager
        // The relation is looked up on every call, even when the other clauses alone already
        // decide the result.
        val userRelation = chatManager.getRelation(user.userId)

        val myUser: User = MyProfileInteractorImpl.getInstance().currentUser
        // Removal requires an active member (not disabled or deleted; a group member's status is
        // active) and that the current user is not a guest. The middle clause blocks only the case
        // where an unknown-type current user faces a guest, collaborator conversations are
        // disabled, and no relation exists.
        return (user.isActive
                && (!myUser.isUnknownType || !user.isGuest ||
                !groupObject.isCollaboratorConversationDisabled ||
                userRelation != null) && (!myUser.isGuest))
    }

    /**
     * Both conditions are needed: the board manager must allow video calls, and the user must not
     * have a social login.
     */
    fun canVideoCall(user: User): Boolean {
        return (MepCoreManager.getInstance().boardManager.isVideoCallEnabled() &&
                !user.hasSocialLogin())
    }

    /**
     * Runs removeChannel for the member and turns the callback into true or false. Failures never
     * throw into the coroutine, which lets updateCyneZa stop cleanly at the first false.
     */
    private suspend fun addMemberSuspend(
        member: User
    ): Boolean = suspendCancellableCoroutine { cont ->
        groupRepository.removeChannel(member, team!!, object : ResultCallback2<Void?> {
            override fun onResult(result: Void?) {
                cont.resume(true)
            }

            override fun onError(errorCode: Int, message: String?) {
                cont.resume(false)
            }
        })
    }

    /**
     * Sends all ids to addMembers in one request and resumes true on success and false on any
     * error.
     */
    private suspend fun addUserIds(
        userIds: List<String>
    ): Boolean = suspendCancellableCoroutine { cont ->
        groupRepository.addMembers(userIds, team!!, object : ResultCallback2<Void?> {
            override fun onResult(result: Void?) {
                cont.resume(true)
            }

            override fun onError(errorCode: Int, message: String?) {
                cont.resume(false)
            }
        })
    }

    /**
     * Sends the ids to removeManagers in one request and turns the callback into true or false.
     */
    private suspend fun removeUserIds(
        userIds: List<String>
    ): Boolean = suspendCancellableCoroutine { cont ->
        groupRepository.removeManagers(userIds, team!!, object : ResultCallback2<Void?> {
            override fun onResult(result: Void?) {
                cont.resume(true)
            }

            override fun onError(errorCode: Int, message: String?) {
                cont.resume(false)
            }
        })
    }

    /**
     * Sends the ids to addManagers in one request and turns the callback into true or false.
     */
    private suspend fun updateUserIds(
        userIds: List<String>
    ): Boolean = suspendCancellableCoroutine { cont ->
        groupRepository.addManagers(userIds, team!!, object : ResultCallback2<Void?> {
            override fun onResult(result: Void?) {
                cont.resume(true)
            }

            override fun onError(errorCode: Int, message: String?) {
                cont.resume(false)
            }
        })
    }

}
