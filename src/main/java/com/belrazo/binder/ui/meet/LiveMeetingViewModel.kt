/*
 * Holds the waiting-room state of a live meeting and sends approve or deny decisions through the
 * injected BinderService. subscribeRoomUsers registers a page listener for added, updated and
 * removed rosters, then requests the full list, which clears and rebuilds both local lists.
 * pendingRosters is kept as the subset whose waiting status is pending. Approve and block post
 * REQUESTING, then COMPLETED or FAILED, to their own LiveData from the service callback. onCleared
 * disconnects the service when the ViewModel goes away.
 */
package com.belrazo.binder.ui.meet

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.binder.BinderService
import app.binder.ResultCallback2
import app.chatdata.Resource
import com.belrazo.util.Log
import livedata.LiveEvent
import app.model.SessionRoster
import app.update.JoinStatus

class LiveMeetingViewModel(private val binderInteractor: BinderService) : ViewModel() {
    /**
     * Every roster reported by the full list or by add events; removals prune it, while update
     * events leave it unchanged.
     */
    private val waitingRoomUsers = mutableListOf<SessionRoster>()
    /**
     * Rosters whose status is JoinStatus.pending; update events add without duplicates, but add
     * events and the full list append without checking.
     */
    val pendingRosters = mutableListOf<SessionRoster>()

    val waitingRoomLiveData = MutableLiveData<List<SessionRoster>>()
    val rosterLiveData = LiveEvent<List<SessionRoster>>()
    val waitingRoomUsersLiveData = MutableLiveData<List<SessionRoster>>()
    /**
     * Carries the rosters named in the latest remove event.
     */
    val pendingRostersLiveData = MutableLiveData<List<SessionRoster>>()
    val approveResultLiveData = MutableLiveData<Resource<List<SessionRoster>>>()
    val blockResultLiveData = MutableLiveData<Resource<SessionRoster>>()

    /**
     * Sets every roster in the list to approved in one upload; on success the same list is echoed
     * back as COMPLETED so observers know which rosters were handled. Local lists change only when
     * a later update event arrives.
     */
    fun approveWaitingRoomUsers2(rosterList: List<SessionRoster>) {
        Log.d(TAG, "approveWaitingRoomUsers()")
        approveResultLiveData.value = Resource(Resource.ResourceStatus.REQUESTING)
        binderInteractor.uploadPages(rosterList,
            JoinStatus.approved,
            object : ResultCallback2<Void?> {
                override fun onResult(result: Void?) {
                    Log.d(TAG, "approveWaitingRoomUsers() onCompleted")
                    approveResultLiveData.setValue(
                        Resource(
                            rosterList,
                            Resource.ResourceStatus.COMPLETED
                        )
                    )
                }

                override fun onError(errorCode: Int, message: String?) {
                    Log.e(
                        TAG,
                        "approveWaitingRoomUsers() onError, errorCode=$errorCode, message=$message"
                    )
                    approveResultLiveData.setValue(
                        Resource(
                            Resource.ResourceStatus.FAILED,
                            errorCode,
                            message
                        )
                    )
                }
            })
    }

    /**
     * Denies one roster by wrapping it in a one-element list for the same upload used for
     * approval; success reports that roster back, failure carries the error code and message.
     */
    fun blockWaitingRoomUser2(sessionRoster: SessionRoster) {
        Log.d(TAG, "blockWaitingRoomUser()")
        blockResultLiveData.value = Resource(Resource.ResourceStatus.REQUESTING)
        val members: MutableList<SessionRoster> = ArrayList()
        members.add(sessionRoster)
        binderInteractor.uploadPages(members,
            JoinStatus.denied,
            object : ResultCallback2<Void?> {
                override fun onResult(result: Void?) {
                    Log.d(TAG, "blockWaitingRoomUser() onCompleted")
                    blockResultLiveData.setValue(
                        Resource(
                            sessionRoster,
                            Resource.ResourceStatus.COMPLETED
                        )
                    )
                }

                override fun onError(errorCode: Int, message: String?) {
                    Log.e(
                        TAG,
                        "blockWaitingRoomUser() onError, errorCode=$errorCode, message=$message"
                    )
                    blockResultLiveData.setValue(
                        Resource(
                            Resource.ResourceStatus.FAILED,
                            errorCode,
                            message
                        )
                    )
                }
            })
    }

    override fun onCleared() {
        super.onCleared()
        binderInteractor.disconnect()
    }

    /**
     * The result is not observed here: null is passed as the second argument and nothing is posted
     * to any LiveData.
     */
    fun loadRosters(binderId: String) {
        binderInteractor.fetchBinderById(binderId, null)
    }

    /**
     * The listener is registered before listing, so events can arrive during the listing; when the
     * list result lands it clears both lists and rebuilds them, dropping rosters the listener
     * added meanwhile unless the list contains them.
     */
    fun subscribeRoomUsers() {
        binderInteractor.addActivityListener(object : BinderService.PageListener {
            override fun onPagesAdded(members: List<SessionRoster>?) {
                Log.d(TAG, "onRoomUsersCreated()")
                if (members != null && !members.isEmpty()) {
                    waitingRoomUsers.addAll(members)
                    for (member in members) {
                        // Appended without a contains check, unlike the update path.
                        if (member.getWaitingUserStatus() === JoinStatus.pending) {
                            pendingRosters.add(member)
                        }
                    }
                    rosterLiveData.setValue(members)
                }
            }

            override fun onPagesUpdated(members: List<SessionRoster>?) {
                Log.d(TAG, "onRoomUsersUpdated()")
                if (members != null) {
                    for (member in members) {
                        // Keeps pendingRosters in step with each roster's current status: a roster
                        // moving from pending to approved is removed, and one moving back to
                        // pending is re-added once.
                        if (member.getWaitingUserStatus() === JoinStatus.pending) {
                            if (!pendingRosters.contains(member)) {
                                pendingRosters.add(member)
                            }
                        } else {
                            if (pendingRosters.contains(member)) {
                                pendingRosters.remove(member)
                            }
                        }
                    }
                }
                if (members != null) {
                    waitingRoomUsersLiveData.setValue(members)
                }
            }

            override fun onPagesRemoved(members: List<SessionRoster>?) {
                Log.d(TAG, "onRoomUsersDeleted()")
                if (members != null) {
                    for (member in members) {
                        if (waitingRoomUsers.contains(member)) {
                            waitingRoomUsers.remove(member)
                        }
                        if (pendingRosters.contains(member)) {
                            pendingRosters.remove(member)
                        }
                    }
                }
                if (members != null) {
                    pendingRostersLiveData.setValue(members)
                }
            }
        })

        binderInteractor.listAllPages(object : ResultCallback2<List<SessionRoster>> {
            override fun onResult(result: List<SessionRoster>) {
                Log.d(TAG, "subscribeWaitingRoomUsers() onCompleted")
                // Clearing first makes the full list authoritative, replacing anything gathered
                // from earlier events or an earlier call.
                waitingRoomUsers.clear()
                pendingRosters.clear()

                waitingRoomUsers.addAll(result)
                for (member in waitingRoomUsers) {
                    if (member.getWaitingUserStatus() === JoinStatus.pending) {
                        pendingRosters.add(member)
                    }
                }
                waitingRoomLiveData.setValue(result)
            }

            override fun onError(errorCode: Int, message: String?) {
                Log.e(
                    TAG,
                    "subscribeWaitingRoomUsers() errorCode=$errorCode, message=$message"
                )
                // On failure observers get an empty list, while both local lists keep their
                // previous contents.
                waitingRoomLiveData.setValue(emptyList())
            }
        })
    }

    companion object {
        private const val TAG: String = "LiveMeetingViewModel"
    }
}
