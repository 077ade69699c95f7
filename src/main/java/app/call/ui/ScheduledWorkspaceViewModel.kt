/*
 * Keeps the member and team lists for one workspace board, splits them into role-holding
 * participants and everyone else, sorts both groups and publishes them through LiveData, together
 * with a count and a presence-changed flag. initialize subscribes to presence updates, wires
 * binder event and member listeners, then starts loadContent. When onUpToDate fires, a Board is
 * created and published, and the members and teams are fetched; later callbacks either re-fetch
 * the members or edit the teams in place, and then rebuild the lists. refreshLists needs the board
 * to be set, so it can only run after onUpToDate. release undoes both subscriptions.
 */
package app.call.ui

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.binder.BinderInteractor
import app.binder.BinderService
import app.binder.BinderService.BinderEventListener
import app.binder.BinderService.MemberListener
import app.binder.PresenceInteractor.PresenceData
import app.binder.ResultCallback2
import app.collab.MepCoreManager
import app.collab.PresenceManager
import app.collab.PresenceManager.PresenceUpdateListener
import app.model.Board
import app.model.BoardUserGroup
import app.model.UserBinder
import com.belrazo.util.Log
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class ScheduledWorkspaceViewModel : ViewModel(),
    PresenceUpdateListener {
    /**
     * Set in onUpToDate; refreshLists dereferences it with !!, so it must be non-null before any
     * list rebuild.
     */
    private var binder: Board? = null
    private var scheduleManager: BinderService? = null
    private var presenceBinder: PresenceManager? = null
    private val binderData: MutableLiveData<Board> = MutableLiveData()
    val membersData: MutableLiveData<List<BoardUserGroup>> = MutableLiveData()
    val otherMembersData: MutableLiveData<List<BoardUserGroup>> = MutableLiveData()
    val countData: MutableLiveData<Int> = MutableLiveData()
    val presenceData: MutableLiveData<Boolean> = MutableLiveData()
    /**
     * The last list sent for a presence query; onPresenceUpdated writes statuses into these same
     * objects.
     */
    private var currentMembers: List<BoardUserGroup>? = null
    /**
     * Replaced in full by subscribeMembersAndTeams, but changed in place by the MemberListener add
     * and remove callbacks.
     */
    private var teams = mutableListOf<BoardUserGroup>()
    private val members = mutableListOf<BoardUserGroup>()

    private val memberComparator = MemberComparator()

    /**
     * Orders the current user first, then inherited-access entries ahead of the rest. Among two
     * inherited entries, an active one comes before a deleted or inactive one, and all remaining
     * ties go by case-insensitive name. For example, an active inherited "bob" sorts before an
     * inactive inherited "Al".
     */
    private class MemberComparator : Comparator<BoardUserGroup> {
        override fun compare(u1: BoardUserGroup, u2: BoardUserGroup): Int {
            if (u1.isMyself2()) return -1
            if (u2.isMyself2()) return 1
            if (u1.isInheritedAccess() && !u2.isInheritedAccess()) return -1
            if (!u1.isInheritedAccess() && u2.isInheritedAccess()) return 1
            if (u1.isInheritedAccess() && u2.isInheritedAccess()) {
                if ((u1.isBoardUserDeleted() || u1.isInactive) &&
                    !u2.isBoardUserDeleted() && !u2.isInactive
                ) return 1
                if (!u1.isBoardUserDeleted() && !u1.isInactive &&
                    (u2.isBoardUserDeleted() || u2.isInactive)
                ) return -1
            }
            return u1.name.compareTo(u2.name, ignoreCase = true)
        }
    }

    fun initialize(userBinder: UserBinder) {
        presenceBinder = MepCoreManager.getInstance().orgManager.also {
            it.addBatchListener(this)
        }
        scheduleManager = BinderInteractor().also { binder ->
            binder.setBinderCallbacks(object : BinderEventListener {
                override fun onUpToDate(upToDate: Boolean) {
                    super.onUpToDate(upToDate)
                    // The new board carries only the object id taken from userBinder. It is stored
                    // before subscribing, so the later refreshLists finds a non-null binder.
                    setBinder(Board())
                    getBinder()!!.objectId = userBinder.getBoardId()
                    getBinderData().value = getBinder()!!
                    subscribeMembersAndTeams()
                }

                override fun onItemsAdded(members: List<BoardUserGroup>) {
                    super.onItemsAdded(members)
                    // Membership events do not apply the delta; each one re-fetches the whole
                    // member list through onMembersChanged.
                    onMembersChanged()
                }

                override fun onMembersCreated(members: List<BoardUserGroup>) {
                    super.onMembersCreated(members)
                    onMembersChanged()
                }

                override fun onItemsRemoved(members: List<BoardUserGroup>) {
                    super.onItemsRemoved(members)
                    onMembersChanged()
                }
            })
            binder.registerMemberListener(object : MemberListener {
                override fun onMembersAdded(teams: List<BoardUserGroup>?) {
                    // Team changes are applied directly to teams and the lists are rebuilt at
                    // once, without a re-fetch.
                    this@ScheduledWorkspaceViewModel.teams.addAll(teams!!)
                    refreshLists()
                }

                override fun onMembersRemoved(teams: List<BoardUserGroup>?) {
                    this@ScheduledWorkspaceViewModel.teams.removeAll(teams!!)
                    refreshLists()
                }

                override fun onMembersUpdated(teams: List<BoardUserGroup>?) {
                    // Updated teams are already held in the list, so only the filtering and
                    // sorting are redone.
                    refreshLists()
                }
            })

            // load binder data
            binder.loadContent(userBinder, null)
        }
    }

    private fun subscribeMembersAndTeams() {
        viewModelScope.launch {
            // The two fetches run one after the other; a null result, which comes from the error
            // path, leaves the earlier list of that kind unchanged.
            val members = awaitMembers()
            val teams = awaitTeams()

            if (members != null) {
                this@ScheduledWorkspaceViewModel.members.apply {
                    clear()
                    addAll(members.toMutableList())
                }
            }

            if (teams != null) {
                this@ScheduledWorkspaceViewModel.teams.apply {
                    clear()
                    addAll(teams.toMutableList())
                }
            }
            refreshLists()
        }
    }

    /**
     * Requests members with the filter flag set to true; errors resume with null instead of
     * throwing.
     */
    private suspend fun awaitMembers(): List<BoardUserGroup>? =
        suspendCoroutine { cont ->
            scheduleManager?.fetchMembersFiltered(true,
                object : ResultCallback2<List<BoardUserGroup>> {
                    override fun onResult(response: List<BoardUserGroup>) {
                        cont.resume(response)
                    }

                    override fun onError(errorCode: Int, message: String) {
                        cont.resume(null)
                    }
                })
        }

    private suspend fun awaitTeams(): List<BoardUserGroup>? =
        suspendCoroutine { cont ->
            scheduleManager?.fetchSubscribers(object : ResultCallback2<List<BoardUserGroup>> {
                override fun onResult(response: List<BoardUserGroup>) {
                    cont.resume(response)
                }

                override fun onError(errorCode: Int, message: String) {
                    cont.resume(null)
                }
            })
        }

    private fun onMembersChanged() {
        // Uses the unfiltered fetchMembers, unlike awaitMembers; on error the current lists stay
        // as they are.
        scheduleManager?.fetchMembers(object : ResultCallback2<List<BoardUserGroup>> {
            override fun onResult(response: List<BoardUserGroup>) {
                members.apply {
                    clear()
                    addAll(response.toMutableList())
                }
                refreshLists()
            }

            override fun onError(errorCode: Int, message: String?) {
                // do nothing now
            }
        })
    }

    fun refreshLists() {
        // Members flagged isFromTeam are left out of both published lists and out of the presence
        // query.
        val members = this.members.filter {
            !it.isFromTeam
        }

        // Role string values of the non-viewer workflow roles, with null mapped to an empty
        // string; they are matched against userId for members and groupId for teams.
        val roleMembers: List<String> = binder!!.getWorkflow().roles.filter {
            !it.isViewerRole
        }.map {
            it.roleStringValue.orEmpty()
        }

        // add members
        val paticipant = mutableListOf<BoardUserGroup>().apply {
            addAll(members.filter {
                roleMembers.contains(it.userId)
            })
            // add subscribers
            addAll(teams.filter {
                roleMembers.contains(it.groupId)
            })
            sortWith(memberComparator)
        }
        // Entries that match a role become participants and the rest go to others. For example,
        // with roles u1 and g1, members u1 and u2, and teams g1 and g2, participants are u1 and g1
        // and others are g2 and u2, each group sorted.
        membersData.value = paticipant

        // AttendeeList
        val others = mutableListOf<BoardUserGroup>().apply {
            addAll(teams.filter {
                !roleMembers.contains(it.groupId)
            })
            addAll(members.filter {
                !roleMembers.contains(
                    it.userId
                )
            })
            sortWith(memberComparator)
        }
        otherMembersData.value = others

        // update count
        countData.value = this.members.size - paticipant.size

        // change presence
        queryPresence(members)
    }

    /**
     * Stores the list before querying so that pushed presence updates can be matched against it.
     */
    private fun queryPresence(members: List<BoardUserGroup>) {
        currentMembers = members
        // Success only sets presenceData to true for observers; failure is only logged.
        presenceBinder?.updateUserPresence(members,
            object : ResultCallback2<Void?> {
                override fun onResult(response: Void?) {
                    Log.d(TAG, "query presence status successfully.")
                    presenceData.setValue(true)
                }

                override fun onError(errorCode: Int, message: String) {
                    Log.d(
                        TAG,
                        "query presence status failed, code={}, msg={}",
                        errorCode,
                        message
                    )
                }
            })
    }

    /**
     * Matches updates by userId and stores the status in sortOrder; ids not in currentMembers are
     * ignored, and presenceData is set even when nothing matched.
     */
    override fun onPresenceUpdated(datas: MutableCollection<PresenceData>) {
        for (data in datas) {
            currentMembers?.find {
                data.userId == it.userId
            }?.apply {
                sortOrder = data.status
            }
        }
        presenceData.value = true
    }

    /**
     * Disconnects the binder service and removes the presence listener added in initialize; the
     * owner has to call this, because nothing in this class calls it.
     */
    fun release() {
        scheduleManager?.disconnect()
        presenceBinder?.removeBatchListener(this)
    }

    fun getBinderData(): MutableLiveData<Board> {
        return binderData
    }

    fun getBinder(): Board? {
        return binder
    }

    fun setBinder(binder: Board?) {
        this.binder = binder
    }

    companion object {
        private const val TAG = "ScheduledWorkspaceViewModel"
    }
}
