/*
 * Holds the attendee list and keeps presence current for its User entries. refreshUsersStatus
 * copies those users into selectedUsers and requests their presence in pages. Both each finished
 * page and each pushed presence batch bump count, which observers use as a redraw signal. Pushed
 * batches arrive through the listener that registerPresence adds and onCleared removes.
 */
package app.call.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.binder.PresenceInteractor
import app.binder.ResultCallback2
import app.collab.MepCoreManager
import app.collab.PresenceManager
import app.feed.model.ContactInfo
import app.model.User
import kotlin.math.min

class AttendeeListViewModel : ViewModel(), PresenceManager.PresenceUpdateListener {

    private val usersLiveData = MutableLiveData<List<ContactInfo<*>>>()
    val users: LiveData<List<ContactInfo<*>>> = usersLiveData

    private val countLiveData = MutableLiveData<Int>()
    val count: LiveData<Int> = countLiveData

    /**
     * This is the same object as count, so writes through it reach count observers.
     */
    val countMutable : MutableLiveData<Int> = countLiveData

    private val selectedUsers = mutableListOf<User>()

    private val presenceManager = MepCoreManager.getInstance().presenceManager

    override fun onPresenceUpdated(datas: Collection<PresenceInteractor.PresenceData>) {
        if (datas.isEmpty() || selectedUsers.isEmpty()) return

        datas.forEach { presenceData ->
            // 查找对应用户并更新状态
            selectedUsers.find { it.userId == presenceData.userId }?.apply {
                // Matches by userId and stores the status in sortOrder on the User held in the
                // list; a userId with no match is ignored.
                this.sortOrder = presenceData.status
            }
        }
        countLiveData.value = count.value?.plus(1)
    }

    fun addUsers(newUsers: List<ContactInfo<*>>) {
        val currentList = usersLiveData.value.orEmpty().toMutableList()
        currentList.addAll(newUsers)
        usersLiveData.value = currentList
        refreshUsersStatus()
    }

    fun clearUsers() {
        usersLiveData.value = emptyList()
    }

    fun registerPresence() {
        presenceManager.addBatchListener(this)
    }

    fun refreshUsersStatus() {
        selectedUsers.clear()

        val current = users.value.orEmpty()
        if (current.isNotEmpty()) {
            // ContactInfo entries whose item is not a User are left out of presence lookups.
            val userList = current.mapNotNull { it.item as? User }
            selectedUsers.addAll(userList)

            val pageSize = 500
            val size = userList.size

            // Splits the request into pages of at most 500 users; for 1,200 users the ranges are
            // 0–500, 500–1000 and 1000–1200, giving three calls.
            for (start in 0 until size step pageSize) {
                val end = min(size, start + pageSize)
                val pageList = userList.subList(start, end)

                presenceManager.updateUserPresence(pageList, object : ResultCallback2<Void> {
                    override fun onResult(response: Void?) {
                        countMutable.value = countMutable.value?.plus(1)
                    }
                    override fun onError(errorCode: Int, errorMessage: String) {
                        // do nothing
                    }
                })
            }
        }
    }

    override fun onCleared() {
        presenceManager.removeBatchListener(this)
        super.onCleared()
    }

    fun removeUser(user: ContactInfo<*>) {
        val updated = usersLiveData.value.orEmpty().toMutableList()
        // Removes only the first entry equal to user; selectedUsers keeps its copy until the next
        // refresh.
        updated.remove(user)
        usersLiveData.value = updated
    }
}
