/*
 * Backs a members screen for one binder: it loads the binder by id, listens for binder, member,
 * state and presence events, and republishes derived member lists and operation outcomes through
 * LiveData. Most events lead to resetMemberIds, which rebuilds the assignee id sets from the
 * workflow and then calls refreshMembers. refreshMembers splits members into assignees and viewers
 * and publishes a MembersData once presence has been queried. Listener wiring is done in
 * onUpToDate, after init starts the binder fetch, and onCleared undoes it. Share-link, invite and
 * role actions report on their own status LiveData as 100 while running, then 200 or an error
 * status, then back to 0.
 */
package app.members

import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.belrazo.util.Log
import app.collab.MepCoreManager
import app.collab.PresenceManager
import app.binder.BinderInteractor
import app.binder.BinderService
import app.binder.BinderWorkflowInteractor
import app.binder.BizGroupInteractorImpl
import app.binder.MyProfileInteractorImpl
import app.binder.PresenceInteractor
import app.binder.ResultCallback2
import flow.Invitees
import mepsdk.MEPClientDelegateImpl
import app.model.Board
import model.BoardAction
import app.model.BoardUserGroup
import app.model.GroupObject
import app.model.ShareSettings
import app.model.User
import app.model.Workflow
import app.model.WorkflowRole
import app.meet.client.MEPClient
import app.session.SessionHolder
import app.image.ActionDispatcher
import app.image.ActionListener
import app.image.BinderActionUtil
import app.image.BinderUtil
import app.image.FormFieldState
import java.util.Locale

/**
 * Holds a Board built from the given id for the whole lifetime of the model. The workflow session
 * may be missing at construction and is picked up later by the state listener's onClosed.
 */
@JvmSuppressWildcards
class BinderViewModel constructor(binderId: String) : ViewModel() {
    /**
     * Created in onUpToDate and detached right away; onCleared calls attach on it. It stays null
     * until the binder is up to date.
     */
    private var snapshot: ActionDispatcher? = null
    val usersLiveData = MutableLiveData<List<BoardUserGroup>>(emptyList())
    /**
     * shareLinkStatus, inviteStatus and the three role statuses are set to 100 before a call and
     * to 200 or an error status when it finishes, then reset to 0 at once, so observers see each
     * outcome as a separate change. userActionStatus is never reset and keeps its last 200 or 300.
     */
    val shareLinkStatus = MutableLiveData(0)
    val userActionStatus = MutableLiveData(0)
    val inviteStatus = MutableLiveData(0)
    val roleAssignStatus = MutableLiveData(0)
    val roleRenameStatus = MutableLiveData(0)
    val roleStatus = MutableLiveData(0)
    /**
     * Only ever 100 or 0: updateShareProgress sets 100 only when the earliest share token is
     * member-only.
     */
    val shareLinkProgress = MutableLiveData(0)
    /**
     * members holds only the binder's own members, while allMembers also appends the collected
     * team subscribers. refreshMembers clears and refills both each time it runs.
     */
    val members = mutableListOf<BoardUserGroup>()
    val allMembers = mutableListOf<BoardUserGroup>()
    val presenceSummary = MutableLiveData<MembersData>()
    /**
     * Replaced wholesale in resetMemberIds from BinderActionUtil.getBinderUserStates.
     */
    val userRoleMap = mutableMapOf<String, FormFieldState>()
    val unassignedRoles = MutableLiveData<List<RoleItemData>>()
    val presenceChanged = MutableLiveData<Boolean>()
    val binderLoaded = MutableLiveData<Boolean>()
    val needsRefresh = MutableLiveData<Boolean>()
    val binder: Board = Board(binderId)
    /**
     * Taken from the board at construction and may be null then. The state listener's onClosed
     * fills it in once, when the board later has a workflow.
     */
    private var binderSession: Workflow? = binder.workflow
    /**
     * Workflow assignee ids, split into individual users and teams. The sets are
     * insertion-ordered, so repeated assignees collapse to one entry. resetMemberIds refills them,
     * and refreshMembers and computeVisibleMembers read them.
     */
    private val userIds: MutableSet<String> = LinkedHashSet()
    private val teamIds: MutableSet<String> = LinkedHashSet()

    private val binderInteractor: BinderInteractor = BinderInteractor()
    private val roleInteractor: BinderWorkflowInteractor = BinderWorkflowInteractor()
    private val sessionInteractor: BizGroupInteractorImpl = BizGroupInteractorImpl()
    /**
     * Pushes its user list straight into usersLiveData. Its listener is registered in onUpToDate
     * only when both the group and feature flags are on, and unregistered in onCleared.
     */
    private val userManager: UserListManager =
        UserListManager(binderInteractor, object : UsersUpdateListener {
            override fun onUsersChanged(users: List<BoardUserGroup>) {
                usersLiveData.value = users
            }
        })
    private val presenceManager: PresenceManager = MepCoreManager.getInstance().orgManager

    /**
     * Computed once, on first read, from the self board user's type and cached after that, as
     * Kotlin lazy does. It is false when there is no self user.
     */
    private val lazyFlag = lazy { binder.selfBoardUser?.isUnknownType == true }

    /**
     * Every add, update or remove event recomputes the whole assignee/viewer split and ignores the
     * list passed in.
     */
    private val memberListener: BinderService.MemberListener =
        object : BinderService.MemberListener {
            override fun onMembersAdded(teams: List<BoardUserGroup>?) {
                refreshMembers()
            }

            override fun onMembersUpdated(teams: List<BoardUserGroup>?) {
                refreshMembers()
            }

            override fun onMembersRemoved(teams: List<BoardUserGroup>?) {
                refreshMembers()
            }
        }
    /**
     * New actions can change who is assigned, so the id sets and the member split are rebuilt.
     */
    private val actionListener = object : ActionListener {
        override fun onAdd(actions: List<BoardAction>) {
            resetMemberIds()
        }
    }
    /**
     * Added to the interactor in onUpToDate.
     */
    private val shareListener: BinderService.BinderStateListener =
        object : BinderService.BinderStateListener {
            override fun onReady() {}

            override fun onUpdated() {
                resetMemberIds()
            }

            // Acts only the first time a workflow shows up: it stores the workflow, initialises
            // the role interactor and rebuilds the ids. After that binderSession is non-null, so
            // later calls do nothing.
            override fun onClosed() {
                if (binderSession == null && binder.workflow != null) {
                    binderSession = binder.workflow
                    roleInteractor.init(binderSession)
                    resetMemberIds()
                }
            }
        }

    private val binderListener: BinderService.BinderEventListener =
        object : BinderService.BinderEventListener {
            override fun onBinderDeleted() {
                needsRefresh.value = true
            }

            // If the current user is among the added members, observers are told to reload instead
            // of the split being recomputed here.
            override fun onItemsAdded(members: List<BoardUserGroup>) {
                if (members.any { it.isMyself2 }) {
                    needsRefresh.value = true
                } else {
                    refreshMembers()
                }
            }

            override fun onItemsRemoved(members: List<BoardUserGroup>) {
                refreshMembers()
            }

            // One-time setup after the fetch. Recent members are requested. The member listener
            // and subscriber fetch need the feature flag. The user manager listener needs both the
            // group and feature flags. Then the dispatcher is created, the state listener is
            // added, and ids and members are rebuilt last.
            override fun onUpToDate(upToDate: Boolean) {
                binderInteractor.fetchRecentMembers(null)
                if (isFeatureEnabled()) {
                    binderInteractor.registerMemberListener(memberListener)
                    binderInteractor.fetchSubscribers(null)
                }
                if (isGroupEnabled()) {
                    if (isFeatureEnabled()) {
                        userManager.registerListener()
                    }
                    updateShareProgress()
                }
                // The dispatcher is detached at once and kept in snapshot so that onCleared can
                // attach it again.
                val dispatcher = ActionDispatcher(binder, actionListener)
                dispatcher.detach()
                snapshot = dispatcher
                binderInteractor.addStateListener(shareListener)
                binderInteractor.reset()
                // Roles are initialised here only when a workflow existed at construction;
                // otherwise onClosed does it later.
                if (binderSession != null) {
                    roleInteractor.init(binderSession)
                }
                resetMemberIds()
            }

            override fun onMembersCreated(members: List<BoardUserGroup>) {
                refreshMembers()
            }

            // binderLoaded turns true before the member rebuild runs.
            override fun onSyncStarted() {
                if (isGroupEnabled()) {
                    updateShareProgress()
                }
                binderLoaded.setValue(true)
                resetMemberIds()
            }

            override fun onThumbnailUpdated() {
                if (isGroupEnabled()) {
                    updateShareProgress()
                }
                resetMemberIds()
            }
        }

    /**
     * Each presence batch is applied to the last published summary in onPresences.
     */
    private val presenceListener = PresenceManager.PresenceUpdateListener { presences ->
        onPresences(presences)
    }

    /**
     * Callbacks are set before the fetch so that binder events from it reach binderListener. The
     * presence listener is removed again in onCleared.
     */
    init {
        binderInteractor.setBinderCallbacks(binderListener)
        binderInteractor.fetchBinderById(binderId, null)
        presenceManager.addBatchListener(presenceListener)
    }

    /**
     * Makes sure a share view token exists, resolves its share URL and reports plain success or
     * failure to callback. A binder with a non-empty workspaceId succeeds at once without touching
     * tokens. Otherwise the earliest existing share token is used. If there is none, a new one is
     * created with withMembers and GetTokenCallback resolves it. In both paths the URL lookup
     * reports through ForwardingCallback, which drops the returned string.
     */
    private fun getToken(withMembers: Boolean, callback: ResultCallback2<Void>) {
        if (!TextUtils.isEmpty(binder.workspaceId)) {
            callback.onResult(null)
            return
        }
        val forwardingCallback = ForwardingCallback(callback)
        val getTokenCallback = GetTokenCallback(callback, forwardingCallback)
        val token: ShareSettings? = retrievePeekToken()
        if (token == null) {
            binderInteractor.createViewToken2(true, withMembers, getTokenCallback)
            return
        }
        binderInteractor.fetchNameById(
            createShareUrl(
                token.getToken()
            ), forwardingCallback
        )
    }

    /**
     * Returns the share token with the smallest sequence among all view tokens, or null when none
     * is a share token. Example: share tokens with sequences 7, 3 and 5 give the one with 3. On a
     * tie the earlier token in list order is kept, because only a strictly smaller sequence
     * replaces it.
     */
    private fun retrievePeekToken(): ShareSettings? {
        val settings: List<ShareSettings> = binderInteractor.retrieveViewTokens()
        val tokens: MutableList<ShareSettings> = ArrayList()
        for (setting in settings) {
            if (setting.isShareToken) {
                tokens.add(setting)
            }
        }
        var token: ShareSettings? = null
        val i: Iterator<ShareSettings> = tokens.iterator()
        if (i.hasNext()) {
            var earliest: ShareSettings = i.next()
            while (i.hasNext()) {
                val next: ShareSettings = i.next()
                if (next.getSequence() < earliest.getSequence()) {
                    earliest = next
                }
            }
            token = earliest
        }
        return token
    }

    /**
     * Refills members and allMembers from the interactor and sorts everyone into assignees and
     * viewers for presenceSummary. The summary is not set directly: it is published from the
     * presence query callback, with the same data whether that query succeeds or fails.
     */
    private fun refreshMembers() {
        val binderMembers: List<BoardUserGroup> = binderInteractor.retrieveMembers()
        val teamMembers: MutableList<BoardUserGroup> = ArrayList()
        binderInteractor.fetchSubscribers(MembersCollector(teamMembers))
        this.members.clear()
        this.members.addAll(binderMembers)
        allMembers.clear()
        allMembers.addAll(binderMembers)
        allMembers.addAll(teamMembers)
        val visibleMembers: List<BoardUserGroup> = computeVisibleMembers()
        val assignees: MutableList<BoardUserGroup> = ArrayList()
        val viewers: MutableList<BoardUserGroup> = ArrayList()
        // Binder members and visible deleted members are walked together. Customer users never
        // become assignees: they are viewers, except in special channels, where they are left out.
        // Team and support users are skipped in this loop. Everyone else is an assignee only when
        // their userId is in userIds.
        for (member in binderMembers + visibleMembers) {
            if (member.isCustomerUser) {
                //exclude customer users from special channels
                if (!BinderUtil.isSpecialChannel(binder)) {
                    viewers.add(member)
                }
                continue
            }
            if (member.isFromTeam || member.isSupportUser) {
                continue
            }
            if (userIds.contains(member.userId)) {
                assignees.add(member)
            } else {
                viewers.add(member)
            }
        }
        // Team subscribers are matched by teamId against teamIds, not by userId.
        for (member in teamMembers) {
            if (teamIds.contains(member.teamId)) {
                assignees.add(member)
            } else {
                viewers.add(member)
            }
        }
        // The counts come from the raw lists, before toDisplayableUsers converts them.
        val membersData = MembersData(
            toDisplayableUsers(assignees),
            assignees.size,
            toDisplayableUsers(viewers),
            viewers.size
        )
        presenceManager.updateUserPresence(
            binderMembers,
            object : ResultCallback2<Void> {
                override fun onResult(response: Void?) {
                    Log.d(TAG, "query presence status successfully.")
                    presenceSummary.setValue(membersData)
                }

                override fun onError(errorCode: Int, message: String?) {
                    Log.d(
                        TAG,
                        "query presence status failed, code={}, msg={}",
                        errorCode,
                        message
                    )
                    presenceSummary.setValue(membersData)
                }
            })
    }

    /**
     * Reads lazyFlag, so the answer is fixed after the first call.
     */
    private fun isFeatureEnabled(): Boolean {
        return lazyFlag.value
    }

    /**
     * Applies a presence batch to the last published summary. Each listed user is indexed by
     * userId, and every presence with a matching id writes its status into that user's sortOrder.
     * Nothing happens before a first summary exists, and presenceChanged fires only when at least
     * one id matched. If a userId appears twice, the later user in the combined list takes the map
     * slot.
     */
    private fun onPresences(presences: Collection<PresenceInteractor.PresenceData>) {
        val data: MembersData = presenceSummary.getValue() ?: return
        val assignees: List<BoardUserGroup> = data.assigneeUsers + data.viewerUsers
        val users: MutableMap<String, BoardUserGroup> =
            LinkedHashMap<String, BoardUserGroup>()
        for (user in assignees) {
            users[user.userId] = user
        }
        var updated = false
        for (status in presences) {
            val user = users[status.userId]
            if (user != null) {
                user.sortOrder = status.status
                updated = true
            }
        }
        if (updated) {
            presenceChanged.setValue(true)
        }
    }

    /**
     * Starts from the binder's deleted users and, when BinderUtil allows it, adds deleted guest
     * members not already in the list. It then keeps only the users allowed for the binder kind.
     * Inherited-access users pass in every branch. The extra rule depends on the kind: guests for
     * relations, the peer member for conversations, guests under the feature flag for inboxes, and
     * individual assignees for board types. Only the first kind that matches, in the order shown,
     * is applied.
     */
    private fun computeVisibleMembers(): MutableList<BoardUserGroup> {
        val deletedUsers: List<BoardUserGroup> = binder.deletedUsers
        val newMembers: MutableList<BoardUserGroup> = deletedUsers.toMutableList()
        if (BinderUtil.shouldIncludeDeletedMembers(binder)) {
            val deletedMembers: List<BoardUserGroup> = binder.deletedMembers
            for (member in deletedMembers) {
                if (member.isGuest && !newMembers.contains(member)) {
                    newMembers.add(member)
                }
            }
        }
        val finale: MutableList<BoardUserGroup> = ArrayList()
        if (binder.isRelation) {
            for (user in newMembers) {
                if (user.isInheritedAccess || user.isGuest) {
                    finale.add(user)
                }
            }
        } else if (binder.isConversation) {
            for (user in newMembers) {
                if (user.isInheritedAccess || user == BinderUtil.getPeerMember(binder)) {
                    finale.add(user)
                }
            }
        } else if (binder.isInbox) {
            for (user in newMembers) {
                // && binds tighter than ||, so this reads as inherited access, or feature enabled
                // and guest.
                if (user.isInheritedAccess || isFeatureEnabled() && user.isGuest) {
                    finale.add(user)
                }
            }
        } else if (binder.isBoardType) {
            for (user in newMembers) {
                if (user.isInheritedAccess || userIds.contains(user.userId)) {
                    finale.add(user)
                }
            }
        } else {
            for (user in newMembers) {
                if (user.isInheritedAccess) {
                    finale.add(user)
                }
            }
        }
        return finale
    }

    /**
     * Rebuilds the assignee ids from the workflow's getAssignees(true), then reloads user states,
     * then calls refreshMembers, which reads these ids. That is why the ids must be rebuilt first.
     * Without a workflow both sets stay empty, so no one is classed as an assignee.
     */
    private fun resetMemberIds() {
        userIds.clear()
        teamIds.clear()
        val session = binderSession
        if (session != null) {
            val assignees: List<BoardUserGroup>? = session.getAssignees(true)
            if (assignees != null) {
                for (assignee in assignees) {
                    // Org-type assignees are recorded by teamId, all others by userId.
                    if (assignee.isOrgType) {
                        teamIds.add(assignee.teamId)
                    } else {
                        userIds.add(assignee.userId)
                    }
                }
            }
        }
        userRoleMap.clear()
        userRoleMap.putAll(BinderActionUtil.getBinderUserStates(binder))
        refreshMembers()
        updateUnassignedRoles()
    }

    /**
     * Builds an https link on the session domain, with the token appended as a query value as
     * given.
     */
    private fun createShareUrl(token: String): String {
        val sb = StringBuilder()
        sb.append("https://").append(SessionHolder.getInstance().getDomain())
            .append("/applink/binder?action=view&t=").append(token)
        return sb.toString()
    }

    private fun updateShareProgress() {
        val token: ShareSettings? = retrievePeekToken()
        shareLinkProgress.setValue(
            if (token != null && token.isMemberOnly) 100 else 0
        )
    }

    /**
     * Publishes the roles whose isStringValueEmpty is true, sorted by label lowercased with
     * Locale.ROOT so the order does not depend on the device locale. With no workflow it returns
     * early and leaves the previous value.
     */
    private fun updateUnassignedRoles() {
        val session = binderSession ?: return
        val rs = ArrayList<RoleItemData>()
        val roles = session.getRoles()
        for (role in roles) {
            if (role.isStringValueEmpty) {
                rs.add(RoleItemData(role))
            }
        }
        // sort by role name
        val sorted = rs.sortedBy { it.role.getRoleLabel().lowercase(Locale.ROOT) }
        Log.d(TAG, "updateUnassignedRoles, $sorted")
        unassignedRoles.setValue(sorted)
    }

    /**
     * Both must hold: the channel must not block sending, and the cached feature flag must be
     * true.
     */
    fun canManageMembers(): Boolean {
        return !BinderUtil.isChannelSendBlocked(binder) && isFeatureEnabled()
    }

    /**
     * Admin here means the self board user has both inherited access and the unknown type. The
     * answer is false when there is no self user or when sending is blocked.
     */
    fun isCurrentUserAdmin(): Boolean {
        if (BinderUtil.isChannelSendBlocked(binder)) {
            return false
        }
        val self = binder.selfBoardUser
        return self != null && (self.isInheritedAccess && self.isUnknownType)
    }

    /**
     * The answer needs three conditions: sending is not blocked, the board manager is enabled, and
     * the cached feature flag is true.
     */
    fun canShareBinder(): Boolean {
        val delegate = MEPClient.getClientDelegate() as MEPClientDelegateImpl
        delegate.getCustomerListenerStub()
        return !BinderUtil.isChannelSendBlocked(binder) && MepCoreManager.getInstance()
            .getBoardManager().isEnabled && isFeatureEnabled()
    }

    /**
     * The status goes from 100 to 200 or 300 and stays there until the next removal.
     */
    fun removeUser(user: BoardUserGroup) {
        userActionStatus.value = 100
        userManager.removeUser(user, object : ResultCallback2<Void> {
            override fun onResult(response: Void?) {
                userActionStatus.value = 200
            }

            override fun onError(errorCode: Int, message: String?) {
                userActionStatus.value = 300
            }
        })
    }

    /**
     * The role is removed by its name. On failure the code goes through toErrorStatus before
     * roleStatus returns to 0.
     */
    fun deleteRole(role: WorkflowRole) {
        roleStatus.value = 100
        roleInteractor.removeRole(role.getRoleName(), object : ResultCallback2<Void> {
            override fun onResult(response: Void?) {
                roleStatus.value = 200
                roleStatus.value = 0
            }

            override fun onError(errorCode: Int, message: String?) {
                roleStatus.value = toErrorStatus(errorCode)
                roleStatus.value = 0
            }
        })
    }

    /**
     * Counts binder members only, not team subscribers, that are not support users, not inactive
     * and not pending. It reflects the last refreshMembers.
     */
    fun countActiveMembers(): Int {
        val actives: MutableList<BoardUserGroup> = ArrayList()
        for (user in members) {
            if (!user.isSupportUser && !user.isInactive && !user.isPendingMember) {
                actives.add(user)
            }
        }
        return actives.size
    }

    fun isFeatureAvailable(): Boolean {
        return MyProfileInteractorImpl.getInstance().getPermissions().canUseFeature()
    }

    fun isGroupEnabled(): Boolean {
        val groupObject: GroupObject = MepCoreManager.getInstance().groupManager.groupObject
        return groupObject.workspaceLinkEnabled
    }

    fun countRoleMembers(role: WorkflowRole): Int {
        return roleInteractor.getRoleActionCount(role.getRoleName())
    }

    /**
     * For each side, exactly one of userId or teamId is passed, chosen by whether that side is an
     * org. A plain User counts as an org when its teamId is non-empty. Example: moving from an
     * individual owner to a team passes (from.userId, null, null, to.teamId).
     */
    fun transferOwnership(
        from: BoardUserGroup, to: User, callback: ResultCallback2<Void>
    ) {
        val isOrgOld = from.isOrgType
        val isOrgNew = if (to is BoardUserGroup) {
            to.isOrgType
        } else {
            !to.teamId.isNullOrEmpty()
        }
        binderInteractor.createBinderFromTemplate(
            if (isOrgOld) null else from.userId,
            if (isOrgNew) null else to.userId,
            if (isOrgOld) from.teamId else null,
            if (isOrgNew) to.teamId else null,
            callback
        )
    }

    /**
     * Hands the member and callback straight to leaveBinder; no status LiveData changes.
     */
    fun deleteMember(member: BoardUserGroup, callback: ResultCallback2<Void>?) {
        binderInteractor.leaveBinder(member, callback)
    }

    /**
     * Renames by the role's current name. Results follow the same 100, 200 or mapped error, then 0
     * sequence on roleRenameStatus.
     */
    fun renameRole(role: WorkflowRole, newName: String) {
        roleRenameStatus.value = 100
        roleInteractor.updateRole(role.getRoleName(), newName, object : ResultCallback2<Void> {
            override fun onResult(response: Void?) {
                roleRenameStatus.value = 200
                roleRenameStatus.value = 0
            }

            override fun onError(errorCode: Int, message: String?) {
                roleRenameStatus.value = toErrorStatus(errorCode)
                roleRenameStatus.value = 0
            }
        })
    }

    /**
     * Makes sure a token exists first, but the result comes from the workspace id, not from the
     * token. onResult gets a workspace link when the binder has a non-empty workspaceId, and null
     * otherwise.
     */
    fun fetchShareUrl(callback: ResultCallback2<String>) {
        getToken(
            false,
            object : ResultCallback2<Void> {
                override fun onResult(response: Void?) {
                    val workspaceId: String? = binder.workspaceId
                    val linkUrl: String? =
                        if (!workspaceId.isNullOrEmpty()) "https://" + SessionHolder.getInstance()
                            .getDomain() + "/w?id=" + workspaceId else null
                    callback.onResult(linkUrl)
                }

                override fun onError(errorCode: Int, message: String?) {
                    callback.onError(errorCode, message)
                }
            })
    }

    /**
     * Undoes the wiring from init and onUpToDate. It removes the presence listener, resets roles
     * if a workflow was set, unregisters the user manager listener and attaches the dispatcher
     * again. Disconnecting the interactor comes last.
     */
    override fun onCleared() {
        super.onCleared()
        presenceManager.removeBatchListener(presenceListener)
        if (binderSession != null) {
            roleInteractor.reset()
        }
        userManager.unregisterListener()
        if (snapshot != null) {
            snapshot?.attach()
        }
        binderInteractor.disconnect()
    }

    /**
     * Passes through to deleteBinderMember; the caller's callback gets the outcome.
     */
    fun resetMemberPermission(member: BoardUserGroup, callback: ResultCallback2<Void>) {
        binderInteractor.deleteBinderMember(member, callback)
    }

    /**
     * Only type 100 means member-only; any other value means not member-only. getToken runs first
     * so that a share token exists; a new one takes the requested type. Then every share token
     * whose member-only flag differs is switched in one update. If none differs, success is
     * reported directly. Example: asking for member-only with tokens A (open) and B (member-only)
     * updates only A.
     */
    fun changeShareLinkType(type: Int) {
        val memberOnly = type == 100
        shareLinkStatus.value = 100
        val callback: ResultCallback2<Void> = object : ResultCallback2<Void> {
            override fun onResult(response: Void?) {
                // After a successful switch, progress is recomputed from the updated tokens.
                shareLinkStatus.value = 200
                shareLinkStatus.value = 0
                updateShareProgress()
            }

            override fun onError(errorCode: Int, message: String?) {
                shareLinkStatus.value = 300
                shareLinkStatus.value = 0
            }
        }
        getToken(
            memberOnly,
            object : ResultCallback2<Void> {
                override fun onResult(response: Void?) {
                    val settings: List<ShareSettings> = binderInteractor.retrieveViewTokens()
                    // ids of share tokens whose type differs from the requested one
                    val tokens: List<String> = settings
                        .filter { it.isShareToken && it.isMemberOnly != memberOnly }
                        .map { it.id }
                    if (tokens.isEmpty()) {
                        Log.d(
                            TAG,
                            "updateShareLinkType, No view_token with different type retrieved after creation!"
                        )
                        shareLinkStatus.value = 200
                        shareLinkStatus.value = 0
                        updateShareProgress()
                    } else {
                        binderInteractor.updateViewToken2(
                            tokens,
                            memberOnly,
                            callback
                        )
                    }
                }

                override fun onError(errorCode: Int, message: String?) {
                    shareLinkStatus.value = 300
                    shareLinkStatus.value = 0
                }
            })
    }

    /**
     * ViewTokenRoleCallback gets the added user's id, assigns each given role to it and then
     * reports on inviteStatus.
     */
    fun inviteMember(
        user: BoardUserGroup,
        isClient: Boolean = true,
        assignedRoles: List<WorkflowRole> = emptyList(),
        isFromInvite: Boolean = false
    ) {
        inviteStatus.value = 100
        userManager.addUser(user, isClient, ViewTokenRoleCallback(assignedRoles, isFromInvite))
    }

    /**
     * Each map goes from a role name to one user id or team id. The ids are first invited as
     * deduplicated sets. If the invite succeeds, or fails with error code 409, the roles are
     * assigned, and RoleAssignmentCallback then applies each role through the template call. Any
     * other invite error ends the flow with a mapped roleAssignStatus.
     */
    fun assignRoles(
        roleName2UserIds: Map<String, String>, roleName2TeamIds: Map<String, String>
    ) {
        val invitees = Invitees()
        invitees.setUserIds(roleName2UserIds.values.toSet())
        invitees.setTeamIds(roleName2TeamIds.values.toSet())
        val callback: ResultCallback2<Void> =
            RoleAssignmentCallback(roleName2UserIds, roleName2TeamIds)
        val inviteCallback: ResultCallback2<Void> = object : ResultCallback2<Void> {
            override fun onResult(response: Void?) {
                roleInteractor.assignRoles(roleName2UserIds, roleName2TeamIds, callback)
            }

            override fun onError(errorCode: Int, message: String?) {
                if (errorCode == 409) {
                    roleInteractor.assignRoles(roleName2UserIds, roleName2TeamIds, callback)
                } else {
                    roleAssignStatus.value = toErrorStatus(errorCode)
                    roleAssignStatus.value = 0
                }
            }
        }
        roleAssignStatus.value = 100
        inviteUsers(invitees, inviteCallback)
    }

    /**
     * Touches no status LiveData; callers get the outcome through callback.
     */
    fun inviteUsers(invitees: Invitees, callback: ResultCallback2<Void>) {
        binderInteractor.updateItemState(
            invitees,
            200,
            null,
            false,
            false,
            callback
        )
    }

    /**
     * Appends each successful result to the list it was given. Errors are ignored and leave the
     * list as it was.
     */
    class MembersCollector(private val members: MutableList<BoardUserGroup>) :
        ResultCallback2<List<BoardUserGroup>> {
        override fun onResult(response: List<BoardUserGroup>) {
            members.addAll(response)
        }

        override fun onError(errorCode: Int, message: String?) {}
    }

    /**
     * Only logs how one role's template call ended; nothing reaches observers.
     */
    private class RoleReassignCallback(roleName: String) : ResultCallback2<Void> {
        private val roleName: String = roleName
        override fun onResult(response: Void?) {
            Log.d(TAG, "reassign role[$roleName] onCompleted")
        }

        override fun onError(errorCode: Int, message: String?) {
            Log.w(
                TAG,
                "reassign role[$roleName] onError, errorCode=$errorCode message=$message"
            )
        }
    }

    /**
     * Drops the string result and reports plain success to the wrapped callback.
     */
    private class ForwardingCallback(private val callback: ResultCallback2<Void>) :
        ResultCallback2<String> {
        override fun onResult(response: String?) {
            callback.onResult(null)
        }

        override fun onError(errorCode: Int, message: String?) {
            callback.onError(errorCode, message)
        }
    }

    /**
     * A null token counts as a failure with code 404. Otherwise the token's share URL is looked up
     * and the outcome is forwarded.
     */
    private inner class GetTokenCallback(
        private val callback: ResultCallback2<Void>,
        private val forwardingCallback: ForwardingCallback
    ) : ResultCallback2<ShareSettings> {
        override fun onResult(token: ShareSettings?) {
            if (token == null) {
                callback.onError(404, "empty view token created")
            } else {
                binderInteractor.fetchNameById(
                    createShareUrl(
                        token.getToken()
                    ), forwardingCallback
                )
            }
        }

        override fun onError(errorCode: Int, message: String?) {
            callback.onError(errorCode, message)
        }
    }

    /**
     * After assignment succeeds, makes one template call per role with a ${roleName} placeholder
     * and the mapped user or team id. Example: role Reviewer mapped to user u1 passes placeholder
     * ${Reviewer} and u1 as the new user id. roleAssignStatus is set right after issuing these
     * calls, without waiting for their callbacks, which only log.
     */
    private inner class RoleAssignmentCallback(
        private val roleName2UserIds: Map<String, String>,
        private val roleName2TeamIds: Map<String, String>
    ) : ResultCallback2<Void> {

        override fun onResult(response: Void?) {
            for (roleName in roleName2UserIds.keys) {
                // The backslash escapes Kotlin string templates, so the string holds the dollar
                // sign and braces literally around the role name.
                val placeholder = "\${$roleName}"
                binderInteractor.createBinderFromTemplate(
                    placeholder,
                    roleName2UserIds[roleName],
                    null,
                    null,
                    RoleReassignCallback(roleName)
                )
            }
            for (roleName in roleName2TeamIds.keys) {
                val placeholder = "\${$roleName}"
                binderInteractor.createBinderFromTemplate(
                    placeholder,
                    null,
                    null,
                    roleName2TeamIds[roleName],
                    RoleReassignCallback(roleName)
                )
            }
            roleAssignStatus.value = 200
            roleAssignStatus.value = 0
        }

        override fun onError(errorCode: Int, message: String?) {
            roleAssignStatus.value = toErrorStatus(errorCode)
            roleAssignStatus.value = 0
        }
    }

    /**
     * Gives every listed role to the invited user's id. With no roles it only updates
     * inviteStatus.
     */
    private inner class ViewTokenRoleCallback(
        private val roles: List<WorkflowRole>,
        private val isFromInvite: Boolean
    ) : ResultCallback2<String> {
        override fun onResult(userId: String) {
            if (!roles.isEmpty()) {
                val values: MutableMap<String, String> = LinkedHashMap()
                for (role in roles) {
                    val kv: Pair<String, String> = role.roleName to userId
                    values[kv.first] = kv.second
                }
                roleInteractor.assignRoles(values)
            }
            inviteStatus.value = 200
            inviteStatus.value = 0
        }

        /**
         * Error 2407241 maps to 311 when isFromInvite is set and to 310 otherwise. Every other
         * code maps to 300.
         */
        override fun onError(errorCode: Int, message: String?) {
            inviteStatus.value = when (errorCode) {
                2407241 -> if (isFromInvite) 311 else 310
                else -> 300
            }
            inviteStatus.value = 0
        }
    }

    companion object {
        private val TAG: String = BinderViewModel::class.java.simpleName

        /**
         * Maps 120 to 312 and 3000 to 313; every other code becomes the generic 300.
         */
        private fun toErrorStatus(error: Int): Int {
            return when (error) {
                120 -> 312
                3000 -> 313
                else -> 300
            }
        }
    }
}
