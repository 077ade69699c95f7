/*
 * Backs the reaction user list with LiveData. loadUsers opens a BinderInteractor for the binder.
 * After its fetch, and on each member add or remove, publish fetches the members again and keeps
 * those whose user id is in the reaction's id list. A binder update only bumps the counter, so
 * observers can redraw the same list.
 */
package reaction

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.binder.BinderInteractor
import app.binder.BinderService
import app.binder.ResultCallback2
import app.update.SyncState
import app.model.BoardUserGroup
import com.belrazo.util.Log

/**
 * The users who reacted to a message with one emoji (ReactionUserListActivity): the binder is
 * loaded and its members whose user ids reacted are listed, in the order of the reaction. The list
 * follows member changes; the update count ticks when a listed member's details change.
 */
class ReactionViewModel : ViewModel() {
    private val users = MutableLiveData<List<BoardUserGroup>>()
    private val updateCount = MutableLiveData(0)
    private var interactor: BinderInteractor? = null
    private var userIds: List<String> = emptyList()

    fun getUsers(): LiveData<List<BoardUserGroup>> = users

    fun getUpdateCount(): LiveData<Int> = updateCount

    /**
     * The ids are copied so later changes to the caller's list cannot reorder the result. The
     * previous interactor is disconnected before the new one replaces it, so at most one is held.
     */
    fun loadUsers(binderId: String, userIds: List<String>) {
        this.userIds = ArrayList(userIds)
        interactor?.disconnect()
        val service = BinderInteractor()
        interactor = service
        service.setBinderCallbacks(object : BinderService.BinderEventListener {
            override fun onItemsAdded(items: List<BoardUserGroup>?) {
                publish(service)
            }

            override fun onItemsRemoved(items: List<BoardUserGroup>?) {
                publish(service)
            }

            override fun onBinderUpdated() {
                updateCount.value = (updateCount.value ?: 0) + 1
            }
        })
        service.fetchBinderById(binderId, object : ResultCallback2<SyncState> {
            override fun onResult(response: SyncState?) {
                publish(service)
            }

            override fun onError(errorCode: Int, message: String?) {
                Log.e(TAG, "loadUsers: errorCode={}, message={}", errorCode, message)
            }
        })
    }

    private fun publish(service: BinderInteractor) {
        service.fetchBinderMembers(false, object : ResultCallback2<List<BoardUserGroup>> {
            override fun onResult(response: List<BoardUserGroup>?) {
                val members = response ?: emptyList()
                // Order follows userIds, not the member list, and ids with no matching member are
                // skipped. For example, ids [u2, u9, u1] with members u1 and u2 give [u2, u1].
                users.value = userIds.mapNotNull { id -> members.firstOrNull { it.userId == id } }
            }

            override fun onError(errorCode: Int, message: String?) {
                Log.e(TAG, "publish: errorCode={}, message={}", errorCode, message)
            }
        })
    }

    /**
     * Releases the interactor when the ViewModel is cleared, so its binder callbacks are not left
     * registered.
     */
    override fun onCleared() {
        super.onCleared()
        interactor?.disconnect()
        interactor = null
    }

    companion object {
        private const val TAG = "ReactionViewModel"
    }
}
