/*
 * Exposes a binder's membership and a backup-user invitation to the UI through LiveData.
 * observeBinder registers one event listener with the injected BinderService and then fetches the
 * binder. Once the service reports it is up to date, the listener asks for recent members, and
 * member lists that are added or created are pushed into the LiveData fields. inviteBackupUser
 * moves inviteStatus from REQUESTING to COMPLETED or FAILED through a result callback, and
 * clearing the view model disconnects the service.
 */
package com.belrazo.binder.ui.chat

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import app.binder.BinderService
import app.binder.ResultCallback2
import app.chatdata.Resource
import app.model.BoardUserGroup
import com.belrazo.util.Log
import flow.Invitees

class BinderViewModel(application: Application, val binderInteractor: BinderService) : AndroidViewModel(application) {
    /**
     * Goes through REQUESTING, then COMPLETED or FAILED, for each inviteBackupUser call; FAILED
     * carries the service's error code and description.
     */
    val inviteStatus = MutableLiveData<Resource<Boolean>>()
    /**
     * Set only by onMembersCreated, with the list exactly as the service delivered it.
     */
    val createdMembers = MutableLiveData<List<BoardUserGroup?>?>()
    private val updatedMembers = MutableLiveData<List<BoardUserGroup?>?>()
    /**
     * Replaced whole by whichever of onItemsAdded or onMembersCreated fired last, so it holds the
     * latest delivered list rather than a merged total.
     */
    val allMembers =
        MutableLiveData<List<BoardUserGroup?>?>()

    fun inviteBackupUser(userId: String) {
        Log.d(TAG, "inviteBackupUser(), userId=$userId")
        val invitees = Invitees()
        invitees.setUserIds(listOf(userId))
        // Published before the service call so observers see a pending state; LiveData.setValue
        // must run on the main thread, which applies here and in both callbacks below.
        inviteStatus.setValue(Resource<Boolean>(Resource.ResourceStatus.REQUESTING))
        binderInteractor.inviteUsersWithFlags(
            invitees,
            200,
            null,
            false,
            false,
            true,
            object : ResultCallback2<Void> {
                override fun onResult(response: Void?) {
                    Log.d(TAG, "inviteBackupUser() onCompleted")
                    inviteStatus.setValue(Resource<Boolean>(Resource.ResourceStatus.COMPLETED))
                }

                override fun onError(errorCode: Int, errorDesc: String?) {
                    Log.e(TAG, "inviteBackupUser() onError, errorCode=$errorCode, message=$errorDesc")
                    inviteStatus.setValue(Resource<Boolean>(Resource.ResourceStatus.FAILED, errorCode, errorDesc))
                }

            },
        )
    }

    /**
     * The listener is registered before the fetch so that events raised by the fetch reach it.
     */
    fun observeBinder(binderId: String) {
        binderInteractor.addBinderCallbacks(binderListener, null)
        binderInteractor.fetchBinderById(binderId, null)
    }

    private val binderListener: BinderService.BinderEventListener = object : BinderService.BinderEventListener {
        override fun onSyncStarted() :
                Unit {
        }

        override fun onUpToDate(upToDate: Boolean) :
                Unit {
            // Members are fetched whether upToDate is true or false; member loading waits until
            // this event rather than starting in observeBinder.
            binderInteractor.fetchRecentMembers(null)
        }

        override fun onSyncFinished() :
                Unit {
        }

        override fun onItemUpdated(st: BinderService.ItemState?) :
                Unit {
        }

        override fun onSessionsUpdated() :
                Unit {
        }

        override fun onPermissionChanged(newPermissions: Int) :
                Unit {
        }

        override fun onBinderUpdated() :
                Unit {
        }

        override fun onBinderLoaded() :
                Unit {
        }

        override fun onBinderDeleted() :
                Unit {
        }

        override fun onItemsAdded(items: List<BoardUserGroup?>?) :
                Unit {
            updatedMembers.setValue(items)
            allMembers.setValue(items)
        }

        override fun onItemsRemoved(items: List<BoardUserGroup?>?) :
                Unit {
        }

        override fun onMembersCreated(members: List<BoardUserGroup?>?) :
                Unit {
            Log.d(TAG, "onBinderMembersCreated()")
            // A created batch also replaces allMembers, so an observer of allMembers cannot tell
            // which callback produced the list.
            createdMembers.setValue(members)
            allMembers.setValue(members)
        }

        override fun onMemberTyping(items: BoardUserGroup?, timestamp: Long) {
        }

        override fun onThumbnailUpdated() {
        }

        override fun onUpToDateFailed(errCode: Int, errorDescription: String?) {
        }

        override fun onLoadFailed(errCode: Int, errorDescription: String?) {
        }

        override fun onError2(errCode: Int, errorDescription: String?) {
        }
    }


    override fun onCleared() {
        super.onCleared()
        // Ends the service connection when the view model's owner is finally destroyed.
        binderInteractor.disconnect()
    }

    companion object {
        private const val TAG = "BinderViewModel"
    }
}
