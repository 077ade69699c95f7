/*
 * Loads the groups a user can be assigned to and marks the ones they already belong to, then
 * applies the user's edits as group additions and removals. Callback-based repository calls are
 * wrapped as suspend functions, so each load or update runs as one sequential coroutine in
 * viewModelScope. loadClientGroups fills groups and userGroupIds, and updateClientGroupsToUser
 * uses userGroupIds as the baseline for its changes, so a load must come before an update. Both
 * report progress through their LiveData as REQUESTING and then COMPLETED or FAILED.
 */
package app.cyneza

import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.binder.BizGroupInteractorImpl
import app.binder.ResultCallback2
import app.binder.SessionManager
import app.binder.ChannelInteractor as UserTeamsInteractor
import app.binder.UserTeamsInteractorImpl
import app.chatdata.Resource
import app.chatdata.Resource.ResourceStatus
import com.google.gson.Gson
import app.events2.Payload
import kotlin.coroutines.resume
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import app.model.BizGroupMember
import app.model.User
import app.model.UserTeam
import org.greenrobot.eventbus.EventBus

class EditGroupAssignmentViewModel : ViewModel() {


    /**
     * Handles adding, removing and fetching members for the groups of this screen.
     */
    private val repository: UserTeamsInteractor = UserTeamsInteractorImpl()

    /**
     * Orders groups by name without regard to case; groups are sorted with it at the end of a
     * load.
     */
    val groupComparator = Comparator<UserTeam> { o1, o2 -> o1.name.compareTo(o2.name, ignoreCase = true) }

    /**
     * If this is null, no membership changes are made and no member of any group matches it.
     */
    var user: User? = null

    /**
     * Team ids of loaded groups whose fetched members include the user; updates are computed
     * against this list.
     */
    val userGroupIds: MutableList<String> = ArrayList()
    /**
     * Team ids of every group returned by fetchAllGroups.
     */
    val clientGroupIds: MutableList<String> = ArrayList()

    /**
     * Fetched groups merged with the user's client teams, one entry per teamId and sorted by name.
     */
    val groups: MutableList<UserTeam> = ArrayList()


    val loadStatus = MutableLiveData<Resource<Boolean>>()
    val updateStatus = MutableLiveData<Resource<Boolean>>()

    /**
     * Resumes with true once the repository reports success, so the caller can carry on with the
     * next change.
     */
    private suspend fun addUserToGroup(user: User, group: UserTeam): Boolean = suspendCancellableCoroutine { continuation ->
        repository.addMembers(listOf(user.userId), group, object : ResultCallback2<Void> {
            override fun onResult(response: Void?) {
                continuation.resume(true)
            }

            override fun onError(errorCode: Int, message: String?) {
                // Any error resolves as false, so the caller stops the update.
                continuation.resume(false)
            }
        })
    }

    private suspend fun removeUserFromGroup(user: User, group: UserTeam): Boolean = suspendCancellableCoroutine { continuation ->
        repository.removeChannel(user, group, object : ResultCallback2<Void> {
            override fun onResult(response: Void?) {
                continuation.resume(true)
            }

            override fun onError(errorCode: Int, message: String?) {
                // As above, any error stops the update.
                continuation.resume(false)
            }
        })
    }

    /**
     * Resumes with null on error, so that group is simply not marked as one of the user's groups.
     */
    private suspend fun fetchGroupMembers(group: UserTeam): List<BizGroupMember>? = suspendCancellableCoroutine { continuation ->
        repository.fetchMembers(group, object : ResultCallback2<List<BizGroupMember>> {
            override fun onResult(response: List<BizGroupMember>?) {
                continuation.resume(response)
            }

            override fun onError(errorCode: Int, message: String?) {
                continuation.resume(null)
            }
        }, true)
    }

    /**
     * Users with full group access get every group of the filtered type; other users get the
     * result of loadArchivedChannels unfiltered.
     */
    private suspend fun fetchAllGroups(): Collection<UserTeam>? = suspendCancellableCoroutine { continuation ->
        if (SessionManager.getInstance().permissions.hasFullGroupAccess()) {
            BizGroupInteractorImpl().fetchAllItems(object : ResultCallback2<Collection<UserTeam>> {
                override fun onResult(response: Collection<UserTeam>?) {
                    // only groups of type 20 are offered
                    continuation.resume(response?.filter { it.groupType == 20 })
                }

                override fun onError(errorCode: Int, message: String?) {
                    continuation.resume(null)
                }
            })
        } else {
            repository.loadArchivedChannels(object : ResultCallback2<Collection<UserTeam>> {
                override fun onResult(response: Collection<UserTeam>?) {
                    continuation.resume(response)
                }

                override fun onError(errorCode: Int, message: String?) {
                    continuation.resume(null)
                }
            })
        }

    }



    /**
     * Works out the groups to add and the groups to remove by comparing with userGroupIds. It
     * applies every addition, then every removal, one call at a time.
     */
    fun updateClientGroupsToUser(newGroups: List<UserTeam>) {
            updateStatus.setValue(Resource(ResourceStatus.REQUESTING))
        viewModelScope.launch {
            val newGroupIds = newGroups.map { it.teamId }
            // For example, userGroupIds [a, b] and new ids [b, c] give newIds {c} and removedIds
            // {a}.
            val newIds = newGroupIds.subtract(userGroupIds.toSet()) // groups the user is added to
            val removedIds = userGroupIds.subtract(newGroupIds.toSet()) // groups the user is removed from
            // With no user, the code goes straight to posting the event and marking COMPLETED.
            user?.let { user ->
                channelFlow {

                    newIds.forEach {
                        // Only the id is set on the group object passed to the repository.
                        val group = UserTeam().apply {
                            objectId = it
                        }
                        val addingStatus = addUserToGroup(user, group)

                        // A failed call sets FAILED and cancels the producer, which ends the flow
                        // before any later changes run.
                        if (!addingStatus) {
                            updateStatus.setValue(Resource(ResourceStatus.FAILED))
                            this@channelFlow.cancel()
                        }else{
                            send(true)
                        }

                    }
                    removedIds.forEach {
                        val group = UserTeam().apply {
                            objectId = it
                        }
                        val removingStatus = removeUserFromGroup(user, group)
                        if (!removingStatus) {
                            updateStatus.setValue(Resource(ResourceStatus.FAILED))

                            this@channelFlow.cancel()
                        }else{
                            send(true)
                        }


                    }

                }
                    .collect {
                }
            }
            // Sends the full new id list as JSON under "groups" with the event.
            val serializedGroups = Gson().toJson(newGroupIds)
            val payload = Payload(236)
            val bundle = Bundle()
            bundle.putString("groups",serializedGroups)
            payload .extras = bundle
            EventBus.getDefault().post(payload)

            updateStatus.setValue(Resource(ResourceStatus.COMPLETED))
        }
    }

    /**
     * Clears the three lists first so that calling this again does not leave duplicates.
     */
    fun loadClientGroups() {
        userGroupIds.clear()
        clientGroupIds.clear()
        groups.clear()
        loadStatus.setValue(Resource(ResourceStatus.REQUESTING))

        viewModelScope.launch {
            val clientTeams = this@EditGroupAssignmentViewModel.user?.clientTeams
            val userGroupsResult = fetchAllGroups()


            userGroupsResult?.let {
                userGroupsResult.map { it.teamId }.let {
                    clientGroupIds.addAll (it)
                }
            }
            if (clientTeams != null) {
                userGroupsResult?.let {
                    // distinctBy keeps the first entry for each teamId, so a fetched group takes
                    // the place of a client team with the same id.
                    groups.addAll((userGroupsResult + clientTeams).distinctBy { group -> group.teamId })
                }
            } else {
                userGroupsResult?.let {
                    groups.addAll(userGroupsResult)
                }
            }
            // Member lists are fetched one group at a time, with each call suspending before the
            // next begins.
            groups.forEach { group ->
                val members = fetchGroupMembers(group)?.map { it.userId }
                if (members?.contains(user?.userId) == true) {
                    userGroupIds.add(group.teamId)
                }
            }
            groups.sortWith(groupComparator)
            loadStatus.setValue(Resource(ResourceStatus.COMPLETED))

        }
    }

}
