/*
 * Loads the members of a user team into a sorted list, asks for their presence and resends
 * invitations, reporting each outcome through LiveEvent status fields. Callback-based interactor
 * calls are wrapped as suspend functions and awaited one after another inside viewModelScope
 * coroutines. loadMembers sets team, refills members, sorts the list with memberComparator and
 * then starts the presence query, so members holds loaded data only after membersStatus reports
 * COMPLETED. Errors from the member loaders and invitation requests come back as null or false
 * rather than as exceptions.
 */
package app.conversation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.binder.BinderInteractor
import app.binder.ChannelInteractor
import app.binder.ResultCallback2
import app.binder.UserTeamsInteractorImpl
import app.chatdata.Resource
import app.collab.MepCoreManager
import app.image.UserNames
import livedata.LiveEvent
import app.model.Board
import app.model.BizGroupMember
import app.model.User
import app.model.UserTeam
import com.belrazo.util.Log
import java.util.Collections
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

class TeamMemberListFromBinderViewModel : ViewModel() {
    /**
     * Set only by loadMembers; the loading coroutine reads it with a non-null assertion and passes
     * it to the repository.
     */
    var team: UserTeam? = null
        private set
    /**
     * Filled in place: cleared when loadMembers is called, then appended to and sorted once the
     * fetch returns.
     */
    val members: MutableList<BizGroupMember> = ArrayList<BizGroupMember>()
    /**
     * Posted only when the presence query succeeds.
     */
    val presenceStatus = LiveEvent<Resource<Boolean>>()
    val membersStatus = LiveEvent<Resource<Boolean>>()
    val resendStatus = LiveEvent<Resource<Boolean>>()
    private val repository: ChannelInteractor

    // Sorts prioritized members first, then by display name
    val memberComparator =
        Comparator<BizGroupMember> { u1: BizGroupMember, u2 ->
            compareMembers(
                u1,
                u2,
            )
        }

    init {
        // Both member loaders go through this interactor.
        repository = UserTeamsInteractorImpl()
    }

    fun loadMembers(team: UserTeam) {
        this.team = team
        members.clear()
        val viewModelScope = this.viewModelScope
        viewModelScope.launch {
            val memberList =
                if (!this@TeamMemberListFromBinderViewModel.team!!.hasInvitedMembers()) {
                    loadInternalMembers()
                } else {
                    loadInvitedMembers()
                }
            // A null list comes from an onError callback or a null response, so members stays
            // empty.
            if (memberList != null) {
                members.addAll(memberList)
            }
            // Members with priority sort ahead of the rest; for example, a prioritized "zed" comes
            // before "Amy", who comes before "bob".
            Collections.sort(members, memberComparator)
            // The presence query runs only for a non-empty list.
            if (!members.isEmpty()) {
                queryPresence(members)
            }
            // COMPLETED is posted even when the loader failed and the list is empty.
            membersStatus.value = Resource<Boolean>(Resource.ResourceStatus.COMPLETED)
        }
    }

    /**
     * Both onResult and onError resume the continuation, so the coroutine never throws here; an
     * error gives null.
     */
    private suspend fun loadInternalMembers(): List<BizGroupMember>? =
        suspendCancellableCoroutine just@{ continuation ->
            repository.loadMembers(
                team,
                object : ResultCallback2<List<BizGroupMember>?> {
                    override fun onResult(response: List<BizGroupMember>?) {
                        continuation.resume(response)
                    }

                    override fun onError(
                        errorCode: Int,
                        message: String?,
                    ) {
                        continuation.resume(null)
                    }
                },
            )
        }

    /**
     * Same bridge as loadInternalMembers, but it calls fetchMembers with an extra true argument.
     */
    private suspend fun loadInvitedMembers(): List<BizGroupMember>? =
        suspendCancellableCoroutine just@{ continuation ->
            repository.fetchMembers(
                team,
                object : ResultCallback2<List<BizGroupMember>?> {
                    override fun onResult(response: List<BizGroupMember>?) {
                        continuation.resume(response)
                    }

                    override fun onError(
                        errorCode: Int,
                        message: String?,
                    ) {
                        continuation.resume(null)
                    }
                },
                true,
            )
        }

    /**
     * On error only a log line is written, so presenceStatus receives no event in that case.
     */
    fun queryPresence(users: List<User>) {
        val orgManager = MepCoreManager.getInstance().orgManager
        orgManager.queryUserPresence(
            users,
            object : ResultCallback2<Void> {
                override fun onResult(response: Void?) {
                    Log.d("ClientGroupProfileViewModel", "queryPresenceStatus onCompleted.")
                    presenceStatus.value = Resource<Boolean>(Resource.ResourceStatus.COMPLETED)
                }

                override fun onError(
                    errorCode: Int,
                    message: String,
                ) {
                    Log.i(
                        "ClientGroupProfileViewModel",
                        "queryPresenceStatus error, errorCode={}, message={}",
                        errorCode,
                        message,
                    )
                }
            },
        )
    }

    // Resend invitation to users: by email where one is set, otherwise by SMS
    fun resendInvitation(
        selectMembers: List<User>,
        binderObject: Board,
    ) {
        // Users whose email is null or empty go by SMS; for example, users with emails "a@x", ""
        // and null give one email id and two phone ids.
        val users = selectMembers.filter { user -> user.getEmail() != null && user.getEmail().isNotEmpty() }
        val userIdsByEmail = users.map { user -> user.getUserId() }
        val usersPhone = selectMembers.filter { user -> user.getEmail() == null || user.getEmail().isEmpty() }
        val userIdsByPhone = usersPhone.map { user -> user.getUserId() }
        // REQUESTING is posted synchronously, before the coroutine starts.
        resendStatus.value = Resource<Boolean>(Resource.ResourceStatus.REQUESTING)
        val viewModelScope = this.viewModelScope
        viewModelScope.launch {
            // The email request is awaited before the SMS request starts, and each is skipped when
            // its list is empty.
            if (userIdsByEmail.isNotEmpty()) {
                if (!requestInvitations(userIdsByEmail, "email", binderObject)) {
                    resendStatus.value = Resource<Boolean>(Resource.ResourceStatus.FAILED)
                }
            }
            if (userIdsByPhone.isNotEmpty()) {
                if (!requestInvitations(userIdsByPhone, "sms", binderObject)) {
                    resendStatus.value = Resource<Boolean>(Resource.ResourceStatus.FAILED)
                }
            }
            // Posted once both awaited requests have returned.
            resendStatus.value = Resource<Boolean>(Resource.ResourceStatus.COMPLETED)
        }
    }

    /**
     * A new BinderInteractor is built for each request; success resumes true and onError resumes
     * false.
     */
    private suspend fun requestInvitations(
        userIds: List<String?>,
        type: String?,
        binderObject: Board?,
    ): Boolean =
        suspendCancellableCoroutine just@{ continuation ->
            val interactorBinder = BinderInteractor(binderObject)
            interactorBinder.resendInvitationToUsers(
                userIds,
                type,
                object : ResultCallback2<Void> {
                    override fun onResult(response: Void?) {
                        continuation.resume(true)
                    }

                    override fun onError(
                        errorCode: Int,
                        message: String?,
                    ) {
                        Log.e("resendInvitation", "errorCode = $errorCode message = $message")
                        continuation.resume(false)
                    }
                },
            )
        }

    companion object {
        // Sorts prioritized members first, then by display name
        private fun compareMembers(
            u1: BizGroupMember,
            u2: BizGroupMember,
        ): Int {
            // Priority decides the order first; display names are compared only when both members
            // have priority or neither does.
            if (u1.hasPriority() && !u2.hasPriority()) {
                return -1
            }
            if (!u1.hasPriority() && u2.hasPriority()) {
                return 1
            }
            val name = UserNames.getDisplayName(u1)
            val name1 = UserNames.getDisplayName(u2)
            // Case is ignored, so "alice" and "Alice" compare equal and keep their relative order
            // in the sort.
            return name.compareTo(name1, ignoreCase = true)
        }
    }
}
