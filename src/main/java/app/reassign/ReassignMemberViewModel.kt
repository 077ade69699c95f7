/*
 * Loads the users that a binder item can be reassigned to and tracks their presence. initialize
 * must run first: it sets up the presence, workflow and binder interactors and requests the
 * binder, and each up-to-date event initialises the workflow and runs loadData. loadData merges
 * binder members, optionally empty workflow roles, and optionally a second server fetch. It sorts
 * them by display name, publishes them through membersLiveData, then requests presence for at most
 * 200 user groups. Presence results write sortOrder onto matching loaded members and signal
 * updateDoneLiveData.
 */
package app.reassign

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.binder.BinderInteractor
import app.binder.BinderService
import app.binder.BinderWorkflowInteractor
import app.binder.PresenceInteractor
import app.binder.Releasable
import app.binder.ResultCallback2
import app.binder.WorkflowLibraryInteractor
import app.collab.MepCoreManager
import app.collab.PresenceManager
import app.image.UserNames
import app.model.Board
import app.model.BoardUserGroup
import app.model.User
import kotlinx.coroutines.launch
import java.util.Collections
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class ReassignMemberViewModel : ViewModel(), Releasable, PresenceManager.PresenceUpdateListener {
    private lateinit var workflowInteractor: WorkflowLibraryInteractor
    private lateinit var mBinderInteractor: BinderService
    private lateinit var mPresenceManager: PresenceManager
    private lateinit var mBinderObject: Board
    /**
     * Holds the last fetchMembersFromBinder result, or null before loading or after a failed
     * fetch; onPresenceUpdated searches only this list, not roles or server-fetched members.
     */
    private var loadedMembers: List<BoardUserGroup>? = null

    var includeBinderMembers = false
    var updatesEnabled = true
    /**
     * Keeps only unknown-type binder members and only joined server members.
     */
    var restrictedMode = false
    /**
     * When false, loadData skips fetchMembersFromServer.
     */
    var reloadAllowed = true
    /**
     * Compares display names lower-cased with Locale.ROOT, so case is ignored and the order does
     * not depend on the device locale, e.g. "alice" sorts before "Bob".
     */
    private val nameComparator = object : Comparator<User> {
        override fun compare(user1: User, user2: User): Int {
            return UserNames.getDisplayName(user1).lowercase(Locale.ROOT)
                .compareTo(UserNames.getDisplayName(user2).lowercase(Locale.ROOT))
        }
    }

    val membersLiveData = MutableLiveData<List<User>>()
    val updateDoneLiveData = MutableLiveData<Boolean>()
    val labelUpdateLiveData = MutableLiveData<Boolean>()

    companion object {
    }

    /**
     * Turns the callback API into a suspend call; an error resumes with null instead of throwing,
     * so loadData treats a failed fetch like an empty one.
     */
    private suspend fun fetchMembersFromBinder() =
        suspendCoroutine<List<BoardUserGroup>?> { cont ->
            mBinderInteractor.fetchBinderMembers(true,
                object : ResultCallback2<List<BoardUserGroup>> {
                    override fun onResult(response: List<BoardUserGroup>) {
                        cont.resume(response)
                    }

                    override fun onError(errorCode: Int, message: String) {
                        cont.resume(null)
                    }
                })
        }

    /**
     * Works the same way for fetchBinders; its results are appended after the binder members with
     * no duplicate check.
     */
    private suspend fun fetchMembersFromServer() =
        suspendCoroutine<List<BoardUserGroup>?> { cont ->
            mBinderInteractor.fetchBinders(object : ResultCallback2<List<BoardUserGroup>> {
                override fun onResult(response: List<BoardUserGroup>) {
                    cont.resume(response)
                }

                override fun onError(errorCode: Int, message: String) {
                    cont.resume(null)
                }
            })
        }

    /**
     * init workflow and start the workflow update
     */
    private fun startWorkflow() {
        workflowInteractor.init(mBinderObject.workflow)
        workflowInteractor.removeListener(this)
    }

    fun loadData() {
        viewModelScope.launch {
            val data = ArrayList<User>()
            loadedMembers = fetchMembersFromBinder()
            loadedMembers?.let { loadedMembers ->
                // in restricted mode only the members of the unknown type are kept
                for (member in loadedMembers!!) {
                    // Without restricted mode every binder member is kept.
                    if (member.isUnknownType() || !restrictedMode) data.add(member)
                }
            }
            // add the matching workflow roles as members
            if (includeBinderMembers) {
                val workflow = mBinderObject.workflow
                if (workflow != null) {
                    for (role in workflow.roles) {
                        if (role.isStringValueEmpty()) {
                            data.add(role)
                        }
                    }
                }
            }
            if (reloadAllowed) {
                var members = fetchMembersFromServer()
                members?.let {
                    for (m in it) {
                        if (restrictedMode) {
                            // remove the unaccepted members
                            if (m.isJoined) {
                                data.add(m)
                            }
                        } else {
                            data.add(m)
                        }
                    }
                }
            }
            // sort the data
            Collections.sort(data, nameComparator)
            // set the data to members liveadta
            membersLiveData.setValue(data)
            // request the presence of at most 200 members
            val userMembers = data.filterIsInstance<BoardUserGroup>()
            // Entries that are not BoardUserGroup are dropped first; with 250 user groups,
            // subList(0, 200) sends sorted indices 0 to 199.
            if (userMembers.size <= 200) {
                addMembers(userMembers)
            } else {
                addMembers(userMembers.subList(0, 200))
            }
        }
    }

    /**
     * Success sets updateDoneLiveData to true, but errors are ignored, so a failure sends no
     * signal.
     */
    fun addMembers(members: List<BoardUserGroup>) {
        mPresenceManager.updateUserPresence(
            members,
            object : ResultCallback2<Void?> {
                override fun onResult(response: Void?) {
                    updateDoneLiveData.setValue(true)
                }

                override fun onError(errorCode: Int, message: String) {}
            })
    }

    /**
     * Each entry is matched by userId and its status copied into sortOrder, with unmatched entries
     * skipped; the published list is not re-sorted, and updateDoneLiveData fires once per batch
     * even if nothing matched.
     */
    override fun onPresenceUpdated(datas: Collection<PresenceInteractor.PresenceData>) {
        for (data in datas) {
            var foundMember = loadedMembers?.let {
                it!!.find { member ->
                    data.userId == member.userId
                }
            }
            foundMember?.let {
                it.sortOrder = data.status
            }
        }
        updateDoneLiveData.setValue(true)
    }

    override fun release() {
        // reload member list
        loadData()
    }

    /**
     * Creates one workflow role named label; labelUpdateLiveData reports true on success and false
     * on error.
     */
    fun updateWorkflowLabel(label: String) {
        workflowInteractor.createRoles(
            listOf(label),
            object : ResultCallback2<Void> {
                override fun onResult(response: Void?) {
                    labelUpdateLiveData.setValue(true)
                }

                override fun onError(i: Int, s: String?) {
                    labelUpdateLiveData.setValue(false)
                }
            })
    }

    fun unregisterListeners() {
        workflowInteractor.addListener(this)
        mBinderInteractor.disconnect()
        mPresenceManager.removeBatchListener(this)
    }

    /**
     * Must run before loadData, addMembers or updateWorkflowLabel, because they read the lateinit
     * fields set here; the binder callbacks are set before fetchBinderById is called.
     */
    fun initialize(binderObject: Board) {
        mPresenceManager = MepCoreManager.getInstance().presenceManager
        mPresenceManager.addBatchListener(this)
        workflowInteractor = BinderWorkflowInteractor()
        mBinderObject = binderObject
        mBinderInteractor = BinderInteractor()
        mBinderInteractor.setBinderCallbacks(object : BinderService.BinderEventListener {
            override fun onUpToDate(upToDate: Boolean) {
                super.onUpToDate(upToDate)
                // start workflow
                startWorkflow()
                // load the members
                loadData()
            }
        })
        mBinderInteractor.fetchBinderById(mBinderObject.id2, null)
    }
}
