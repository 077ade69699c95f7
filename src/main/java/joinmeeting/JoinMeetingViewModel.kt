/*
 * Drives the join-meeting screen: joining by session code, creating and leaving a waiting-room
 * user, looking up a group by domain, querying a meeting and loading the waiting-room roster. Each
 * public method first sets its LiveData to REQUESTING, except queryGroupObject. It then calls
 * BinderService, TransactionManager, MyProfile or the core managers through callbacks and
 * publishes COMPLETED or FAILED, carrying the error code and message. The waiting-room path is a
 * chain: fetchLatestWaitingRoomUsers checks the meeting anonymously and then falls through to
 * fetchWaitingRoomUsers, which loads the roster. MutableLiveData.setValue must run on the main
 * thread, so every callback here must be delivered there.
 */
package joinmeeting

import androidx.lifecycle.ViewModel
import androidx.lifecycle.MutableLiveData

import app.binder.BinderService
import app.binder.MyProfile
import app.binder.ResultCallback2
import app.binder.TransactionManager
import app.branding.BrandingManager
import app.chatdata.Resource
import app.collab.GroupManager
import app.collab.MepCoreManager
import app.events3.Callback
import app.helper.BizConnectionHelper
import app.meet.client.MEPClient
import app.meet.client.MEPClientInternal
import app.model.GroupObject
import app.model.SessionRoster
import app.model.UserBinder

import com.belrazo.binder.ui.meet.LiveMeetManager
import com.belrazo.util.Log

import livedata.LiveEvent

class JoinMeetingViewModel(
    private val binderInteractor: BinderService,
    private val groupManager: GroupManager,
    private val liveMeetManager: LiveMeetManager,
    private val userBindersInteractor: TransactionManager,
    private val myProfileInteractor: MyProfile,
) : ViewModel() {
    private val rosterResult = MutableLiveData<List<SessionRoster>>()
    private val waitingUsersResult = MutableLiveData<List<SessionRoster>>()
    private val fetchedRosterResult = MutableLiveData<List<SessionRoster>>()
    val createUserResult = MutableLiveData<Resource<Unit>>()
    val leaveResult = MutableLiveData<Resource<Unit>>()
    val joinResult = MutableLiveData<Resource<Unit>>()
    val meetingResult = MutableLiveData<Resource<UserBinder>>()
    val groupResult = LiveEvent<Resource<GroupObject>>()
    val waitingRoomUsersResult = MutableLiveData<Resource<List<SessionRoster>>>()

    /**
     * Disconnects the binder service when the ViewModel is destroyed, which ties that connection's
     * lifetime to this screen.
     */
    override fun onCleared() {
        super.onCleared()
        binderInteractor.disconnect()
    }

    companion object {
        private const val TAG = "JoinMeetingViewModel"
    }

    /**
     * Sets joinResult to REQUESTING at once, but the join request only starts after the
     * default-group lookup answers.
     */
    fun joinMeetingBySessionCode(sessionCode : String, email : String?, displayName : String?, meetingPassword : String?) {
        Log.d(TAG, "joinMeeting(), sessionCode=$sessionCode")

        joinResult.setValue(Resource(Resource.ResourceStatus.REQUESTING))

        // The join body is wrapped in one Runnable so that both outcomes of the group lookup run
        // exactly the same code.
        val joinRunnable = object : Runnable {
            override fun run() {
                // The meet flags are set again on every join attempt, right before the request
                // goes out.
                liveMeetManager.setMeetFlagsFrom(true, false)

                val callback = object : Callback<Void> {
                    override fun onSuccess(void: Void?) {
                        Log.d(TAG, "joinMeeting() onCompleted")
                        joinResult.setValue(Resource(Resource.ResourceStatus.COMPLETED))
                    }

                    override fun onError(errorCode: Int, errorMsg: String?) {
                        Log.e(TAG, "joinMeeting() onError, errorCode=$errorCode, message=$errorMsg")
                        joinResult.setValue(Resource(Resource.ResourceStatus.FAILED, errorCode, errorMsg))
                    }
                }
                // The argument order here is displayName and then email, the reverse of this
                // method's own parameter order, so keep the two apart when editing.
                MEPClientInternal.joinMeetAnonymously(sessionCode, displayName, email, meetingPassword, false, callback)
            }
        }
        // The meeting is joined whether or not the default group could be retrieved
        groupManager.retrieveDefaultGroup(object : ResultCallback2<GroupObject> {
            override fun onResult(result: GroupObject?) {
                joinRunnable.run()
            }

            override fun onError(errCode: Int, errMsg: String?) {
                joinRunnable.run()
            }
        })
    }

    /**
     * Leaving the waiting room is done by removing the cached binder for binderId; that call's
     * outcome is what leaveResult reports.
     */
    fun leaveWaitingRoom(binderId: String) {
        Log.d(TAG, "leaveWaitingRoom(), binderId=$binderId")

        leaveResult.setValue(Resource(Resource.ResourceStatus.REQUESTING))

        val callback = object : ResultCallback2<Void> {
            override fun onResult(response: Void?) {
                Log.d(TAG, "leaveWaitingRoom() onCompleted")
                leaveResult.setValue(Resource(Resource.ResourceStatus.COMPLETED))
            }

            override fun onError(errorCode: Int, message: String?) {
                Log.e(TAG, "leaveWaitingRoom() errorCode=$errorCode, message=$message")
                leaveResult.setValue(Resource(Resource.ResourceStatus.FAILED, errorCode, message))
            }
        }
        binderInteractor.removeCachedBinder(binderId, callback)
    }

    /**
     * Unlike the other queries, this publishes no REQUESTING state. It delivers one result through
     * groupResult, either at once or when the lookup finishes.
     */
    fun queryGroupObject(domain: String?) {
        Log.d(TAG, "queryGroupObject(), domain=$domain")

        // With a null or empty domain, no request is made; the current user's group from
        // MepCoreManager is returned synchronously as COMPLETED, even if that group is null.
        if (domain.isNullOrEmpty()) {
            val group = MepCoreManager.getInstance().userManager.group
            groupResult.setValue(Resource(group, Resource.ResourceStatus.COMPLETED))
        } else {
            val domain2 = if (domain.startsWith("http")) {
                domain
            } else {
                "https://$domain"
            }
            MepCoreManager.getInstance().userManager.getGroupObject(domain2, object : ResultCallback2<GroupObject> {
                override fun onResult(response: GroupObject?) {
                    Log.d(TAG, "queryGroupObject() onCompleted")
                    groupResult.setValue(Resource(response, Resource.ResourceStatus.COMPLETED))
                }

                override fun onError(errorCode: Int, message: String) {
                    Log.w(TAG, "queryGroupObject() onError, errorCode=$errorCode, message=$message")
                    groupResult.setValue(Resource(Resource.ResourceStatus.FAILED, errorCode, message))
                }
            })
        }
    }

    /**
     * Picks one of two paths. A linked client queries through updateTransaction, while an unlinked
     * client waits for a connection and then queries anonymously; both publish to meetingResult.
     */
    fun queryMeetingById(meetId: String) {
        Log.d(TAG, "queryMeetingById() meetId=$meetId")
        meetingResult.setValue(Resource(Resource.ResourceStatus.REQUESTING))

        if (MEPClient.isLinked()) {
            val callback = object : ResultCallback2<UserBinder> {
                override fun onResult(response: UserBinder?) {
                    Log.d(TAG, "queryMeetingById() onCompleted userBinder = $response")
                    meetingResult.setValue(Resource(response, Resource.ResourceStatus.COMPLETED))
                }

                override fun onError(errorCode: Int, message: String) {
                    Log.e(TAG, "queryMeetingById() errCode=$errorCode errMsg=$message")
                    meetingResult.setValue(Resource(Resource.ResourceStatus.FAILED, errorCode, message))
                }
            }

            // The meeting is looked up through updateTransaction with an empty second argument, a
            // null third and true, and the returned UserBinder becomes the COMPLETED value.
            userBindersInteractor.updateTransaction(meetId, "", null, true, callback)
        } else {
            // This starts its own, separate connection check for the organization fetch; its
            // outcome never touches meetingResult.
            scheduleFetchMockOrgId()
            BizConnectionHelper.checkConnection({
                myProfileInteractor.fetchAnonymousUserId(object : ResultCallback2<String> {
                    // The string from fetchAnonymousUserId arrives in a parameter named timeZone
                    // and is passed as the third argument of queryMeetAnonymous, with a null board
                    // and false.
                    override fun onResult(timeZone: String) {
                        userBindersInteractor.queryMeetAnonymous(meetId, null, timeZone, null, false, object : ResultCallback2<UserBinder> {
                            override fun onResult(userBinder: UserBinder?) {
                                Log.d(TAG, "queryMeetingAnonymous userBinder = {}", userBinder)
                                meetingResult.setValue(Resource(userBinder, Resource.ResourceStatus.COMPLETED))
                            }

                            override fun onError(errCode: Int, errMsg: String) {
                                Log.e(TAG, "queryMeetingAnonymous errCode=$errCode errMsg=$errMsg")
                                meetingResult.setValue(Resource(Resource.ResourceStatus.FAILED, errCode, errMsg))
                            }
                        })
                    }

                    override fun onError(errorCode: Int, message: String) {
                        Log.e(TAG, "getAnonymousUser errCode=$errorCode errMsg=$message")
                        meetingResult.setValue(Resource(Resource.ResourceStatus.FAILED, errorCode, message))
                    }
                })
            }, object : BizConnectionHelper.ConnectionCallback {
                // Only a failed connection is reported, as FAILED with code 3000 and no message.
                // onStart and onCancel do nothing, so a cancelled check leaves meetingResult at
                // REQUESTING.
                override fun onResult(success: Boolean) {
                    if (!success) {
                        meetingResult.setValue(Resource(Resource.ResourceStatus.FAILED, 3000))
                    }
                }

                override fun onStart() {
                }

                override fun onCancel() {
                }
            }, 10)
        }
    }

    /**
     * Creates the waiting-room user for a binder and reports progress only through
     * createUserResult.
     */
    fun createWaitingRoomUser(binderId: String, name: String, email: String?) {
        Log.d(TAG, "createWaitingRoomUser(), binderId=$binderId")

        createUserResult.setValue(Resource(Resource.ResourceStatus.REQUESTING))
        binderInteractor.createWaitingRoomUser(binderId, name, email, object : ResultCallback2<Void> {
            override fun onResult(response: Void?) {
                Log.d(TAG, "createWaitingRoomUser() onCompleted")
                createUserResult.setValue(Resource(Resource.ResourceStatus.COMPLETED))
            }

            override fun onError(errorCode: Int, message: String?) {
                Log.e(TAG, "createWaitingRoomUser() errorCode=$errorCode, message=$message")
                createUserResult.setValue(Resource(Resource.ResourceStatus.FAILED, errorCode, message))
            }
        })
    }

    /**
     * Does the same as createWaitingRoomUser but is keyed by session code and also forwards the
     * outcome to an optional callback. It shares createUserResult, so overlapping calls of either
     * method overwrite each other's state.
     */
    fun createWaitingRoomUserWithSessionCode(sessionCode: String, name: String, email: String?, callback: ResultCallback2<Void>?) {
        Log.d(TAG, "createWaitingRoomUserWithSessionCode(), sessionCode=$sessionCode")

        createUserResult.setValue(Resource(Resource.ResourceStatus.REQUESTING))
        binderInteractor.createWaitingRoomUserWithSessionCode(sessionCode, name, email, object : ResultCallback2<Void> {
            override fun onResult(response: Void?) {
                Log.d(TAG, "createWaitingRoomUserWithSessionCode() onCompleted")
                createUserResult.setValue(Resource(Resource.ResourceStatus.COMPLETED))
                // The LiveData is updated before the caller's callback, so observers already see
                // COMPLETED when the callback runs; a null callback means LiveData only.
                callback?.onResult(response)
            }

            override fun onError(errorCode: Int, message: String?) {
                Log.e(TAG, "createWaitingRoomUserWithSessionCode() errorCode=$errorCode, message=$message")
                createUserResult.setValue(Resource(Resource.ResourceStatus.FAILED, errorCode, message))
                callback?.onError(errorCode, message)
            }
        })
    }

    /**
     * Checks the meeting's state anonymously before loading the roster, because the meeting may
     * have ended or vanished. Observers may see REQUESTING twice, since fetchWaitingRoomUsers sets
     * it again.
     */
    fun fetchLatestWaitingRoomUsers(meetingId: String, boardId: String, binderId: String) {
        Log.v(TAG, "fetchLatestWaitingRoomUsers(), meetingId=$meetingId, boardId=$boardId, binderId=$binderId")

        waitingRoomUsersResult.setValue(Resource(Resource.ResourceStatus.REQUESTING))

        myProfileInteractor.fetchAnonymousUserId(object : ResultCallback2<String> {
            override fun onResult(timeZone: String?) {
                val callback = object : ResultCallback2<UserBinder> {
                    override fun onResult(response: UserBinder?) {
                        Log.v(TAG, "fetchLatestWaitingRoomUsers() queryMeetAnonymous onCompleted, meeting=$response")
                        // A null response counts as not ended, so the roster is still refreshed.
                        if (response?.isMeetEnded == true) {
                            // MEET_ENDED
                            waitingRoomUsersResult.setValue(Resource(Resource.ResourceStatus.FAILED, 106, null))
                        } else {
                            refreshWaitingRoomUsers(binderId)
                        }
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        Log.w(TAG, "fetchLatestWaitingRoomUsers() onError, errorCode=$errorCode, message=$message")
                        // Only 404 stops the chain. For example, a 500 still goes on to
                        // refreshWaitingRoomUsers, which may then succeed.
                        if (errorCode == 404) {
                            // NOT_FOUND
                            waitingRoomUsersResult.setValue(Resource(Resource.ResourceStatus.FAILED, 404, null))
                        } else {
                            refreshWaitingRoomUsers(binderId)
                        }
                    }
                }

                // Unlike queryMeetingById, this passes the board id and true as the final flag.
                userBindersInteractor.queryMeetAnonymous(meetingId, boardId, timeZone, null, true, callback)
            }

            // If the anonymous id cannot be fetched, the meeting check is skipped and the roster
            // is loaded directly.
            override fun onError(errorCode: Int, message: String?) {
                Log.w(TAG, "fetchLatestWaitingRoomUsers() onError, errorCode=$errorCode, message=$message")
                refreshWaitingRoomUsers(binderId)
            }
        })
    }

    /**
     * A roster reload whose result goes only to waitingRoomUsersResult.
     */
    fun refreshWaitingRoomUsers(binderId: String) {
        fetchWaitingRoomUsers(binderId, null)
    }

    /**
     * Loads the binder's roster through fetchPagesOf and publishes the list. The optional callback
     * is notified after the LiveData in both outcomes.
     */
    fun fetchWaitingRoomUsers(binderId: String, callback: ResultCallback2<List<SessionRoster>>?) {
        Log.v(TAG, "fetchWaitingRoomUsers(), binderId=$binderId")

        waitingRoomUsersResult.setValue(Resource(Resource.ResourceStatus.REQUESTING))

        val cb = object : ResultCallback2<List<SessionRoster>> {
            override fun onResult(response: List<SessionRoster>) {
                // The response is a non-null list here; an empty list is still published as
                // COMPLETED.
                Log.v(TAG, "fetchWaitingRoomUsers() onCompleted, roster size = ${response.size}")
                waitingRoomUsersResult.setValue(Resource(response, Resource.ResourceStatus.COMPLETED))
                callback?.onResult(response)
            }

            override fun onError(errorCode: Int, message: String?) {
                Log.w(TAG, "fetchWaitingRoomUsers() errorCode=$errorCode, message=$message")
                waitingRoomUsersResult.setValue(Resource(Resource.ResourceStatus.FAILED, errorCode, message))
                callback?.onError(errorCode, message)
            }
        }
        binderInteractor.fetchPagesOf(binderId, cb)
    }

    /**
     * After a connection check, this clears the BrandingManager singleton and then fetches the
     * organization with a null argument. The result is discarded and errors are only logged.
     */
    private fun scheduleFetchMockOrgId() {
        BizConnectionHelper.checkConnection({
            val branding = BrandingManager.getInstance()
            branding.cleanup()
            myProfileInteractor.fetchOrganization(null, object : ResultCallback2<GroupObject> {
                override fun onResult(response: GroupObject?) {
                }

                override fun onError(errorCode: Int, message: String) {
                    Log.e(TAG, "fetchMockOrgId errorCode={},message={}", errorCode, message)
                }
            })
        }, object : BizConnectionHelper.ConnectionCallback {
            // All connection outcomes are ignored, so a failed or cancelled check simply skips the
            // cleanup and the fetch.
            override fun onResult(success: Boolean) {
            }

            override fun onStart() {
            }

            override fun onCancel() {
            }

        }, 10)
    }
}
