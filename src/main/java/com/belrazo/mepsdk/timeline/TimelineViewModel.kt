/*
 * Backs the timeline screen with LiveData built from three sources: the main chat list from
 * TimelineSubscription, archived chats from a TimelineEventsSource, and keyword results from a
 * TimelineSearchController. The searching flag selects what main-list changes emit. When it is
 * false they push the sorted set; when it is true deletions are removed from the accumulated
 * search results. Separate flags report refresh, search, archive loading and a batch archive
 * action. Listeners are registered in init and removed in onCleared. Every update uses setValue,
 * so all callbacks must arrive on the main thread.
 */
package com.belrazo.mepsdk.timeline

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.binder.ResultCallback2
import app.binder.UserBindersInteractorImpl
import app.chat.list.ChatsUpdate
import app.chat.list.LoadCallback
import app.chat.list.TimelineEventsSource
import app.collab.RepositoryListener
import com.belrazo.util.Log
import app.model.UserBinder
import java.util.TreeSet

class TimelineViewModel : ViewModel() {
    val items = MutableLiveData<List<ChatWrapper>>()
    val listState = MutableLiveData<ChatsUpdate>()
    private val archivedSource: TimelineEventsSource = TimelineEventsSource()
    private val dataSource = TimelineSubscription
    private var searching = false
    private val batchUpdater = UserBindersInteractorImpl()
    /**
     * Ordered by ChatListSource.defaultOrder, so items that compare equal are kept once and a newly
     * created chat goes straight to its sorted place.
     */
    private val sortedItems = TreeSet<ChatWrapper>(ChatListSource.defaultOrder)
    /**
     * Accumulates the pages of the current search. It is emptied only by resetState, and its
     * emptiness tells onUsersLoaded whether a page is the first one.
     */
    private val filteredItems = ArrayList<ChatWrapper>()
    val refreshing = MutableLiveData<Boolean>()
    val searchLoading = MutableLiveData<Boolean>()
    fun hasMoreResults() = presenter.isSearching()
    fun hasMoreArchived() = archivedSource.hasMore()
    fun hasMoreItems() = dataSource.hasMore()

    val loadingArchived = MutableLiveData<Boolean>()

    /**
     * Ends search mode only; sortedItems is left as it is.
     */
    private fun resetState() {
        filteredItems.clear()
        searching = false
        presenter.cancel()
    }

    fun showSortedItems() {
        resetState()
        listState.setValue(ChatsUpdate(sortedItems.toList()))
    }

    fun cancelSearch() {
        presenter.clearResults()
    }

    fun search(keyword: String) {
        resetState()
        // A blank keyword such as "  " only resets, leaving searching false. searching is set
        // before the presenter is called so its results are accepted.
        if (!keyword.isBlank()) {
            searching = true
            presenter.search(keyword)
        }
    }

    val actionResult = MutableLiveData<Int>(0)

    companion object {
        private val TAG = TimelineViewModel::class.java.simpleName
    }

    /**
     * actionResult goes to 1 at the start, then ends at 2 when every id succeeded or -3 when fewer
     * did; only the sizes are compared. On error it ends at -2 for code 3000 or -1 otherwise. For
     * example, 5 ids with 4 successes gives -3. clearActionResult puts it back to 0.
     */
    fun applyBatchAction(itemIds: List<String>) {
        actionResult.setValue(1)
        batchUpdater.markBindersAsArchived(itemIds, true, false,
            false, object : ResultCallback2<List<String>> {
                override fun onResult(successItemIds: List<String>) {
                    if (successItemIds.size == itemIds.size) {
                        actionResult.setValue(2)
                    } else {
                        actionResult.setValue(-3)
                    }
                }

                override fun onError(errorCode: Int, message: String?) {
                    if (errorCode == 3000) {
                        actionResult.setValue(-2)
                    } else {
                        actionResult.setValue(-1)
                    }
                }
            })
    }

    private val dataListener = object : RepositoryListener<ChatWrapper> {
        // Updates and loads are not handled here; reloadItems rebuilds from dataSource.chats
        // instead.
        override fun onItemsUpdated(objects: Collection<ChatWrapper>) {
        }

        override fun onItemsLoaded(objects: Collection<ChatWrapper>) {
        }

        override fun onItemsCreated(objects: Collection<ChatWrapper>) {
            // Added even during a search, so the sorted list is current when showSortedItems runs
            // later.
            sortedItems.addAll(objects)
            if (!searching) {
                listState.setValue(ChatsUpdate(sortedItems.toList()))
            }
        }

        override fun onItemsDeleted(objects: Collection<ChatWrapper>) {
            sortedItems.removeAll(objects.toSet())
            if (searching) {
                // Drop the deleted chats from the current search results
                val map = objects.associateBy { it.binderId }
                filteredItems.removeAll { it.binderId in map }
                listState.setValue(
                    ChatsUpdate(filteredItems.filterNot { it.binderId in map }, true, true)
                )
            } else {
                listState.setValue(ChatsUpdate(sortedItems.toList()))
            }
        }
    }

    private val chatListener = object : RepositoryListener<ChatWrapper> {
        override fun onItemsUpdated(objects: Collection<ChatWrapper>) {
            // Each archive event replaces items with the whole archived list, refreshing due info
            // on the create, update and load paths but not on delete.
            val list = archivedSource.chats
            list.forEach {
                it.updateDueInfo(System.currentTimeMillis())
            }
            items.setValue(list)
        }

        override fun onItemsLoaded(objects: Collection<ChatWrapper>) {
            val list = archivedSource.chats
            list.forEach {
                it.updateDueInfo(System.currentTimeMillis())
            }
            items.setValue(list)
        }

        override fun onItemsCreated(objects: Collection<ChatWrapper>) {
            val list = archivedSource.chats
            list.forEach {
                it.updateDueInfo(System.currentTimeMillis())
            }
            items.setValue(list)
        }

        override fun onItemsDeleted(objects: Collection<ChatWrapper>) {
            items.setValue(archivedSource.chats)
        }
    }

    fun refresh() {
        refreshing.setValue(true)
        // Both callbacks only clear the flag; the response itself is not used.
        dataSource.loadMore(object : ResultCallback2<Void> {
            override fun onResult(response: Void?) {
                refreshing.setValue(false)
            }

            override fun onError(errorCode: Int, message: String?) {
                refreshing.setValue(false)
            }
        })
    }

    fun loadMoreArchived() {
        loadingArchived.setValue(true)
        Log.d(TAG, "loadMoreArchived...")
        archivedSource.loadMore(object : ResultCallback2<Void> {
            override fun onResult(response: Void?) {
                Log.d(TAG, "loadMoreArchived completed")
                loadingArchived.setValue(false)
            }

            override fun onError(errorCode: Int, message: String?) {
                Log.d(TAG, "loadMoreArchived error: code=$errorCode, msg=$message")
                loadingArchived.setValue(false)
            }
        })
    }

    fun reloadItems() {
        resetState()
        // Cleared first, so chats no longer in dataSource.chats drop out; the TreeSet re-sorts the
        // rest.
        sortedItems.clear()
        sortedItems.addAll(dataSource.chats)
        listState.setValue(ChatsUpdate(sortedItems.toList()))
    }

    private val presenterListener = object : LoadCallback {
        override fun onUsersLoaded(userBinders: Collection<UserBinder>) {
            searchLoading.setValue(false)
            refreshing.setValue(false)
            if (searching) {
                // Read before addAll, so it is true only for the first page. Three first results
                // give true, and the next page gives false. Pages arriving when searching is false
                // are dropped.
                val clearList = isFilteredEmpty
                val items = userBinders.map { ChatWrapper.create(it, false) }
                filteredItems.addAll(items)
                listState.setValue(ChatsUpdate(items, clearList, true))
            }
        }

        private val isFilteredEmpty
            get() = filteredItems.isEmpty()

        override fun onError4(code: Int, message: String) {
            searchLoading.setValue(false)
            refreshing.setValue(false)
        }

        override fun onFinished() {
            // Whichever flag is set depends on whether any search results have been gathered yet.
            if (isFilteredEmpty)
                searchLoading.setValue(true)
            else
                refreshing.setValue(true)
        }

    }
    /**
     * Declared after presenterListener, because properties initialize in declaration order and it
     * needs that listener.
     */
    private val presenter = TimelineSearchController(presenterListener)

    fun clearActionResult() {
        actionResult.setValue(0)
    }

    /**
     * Placed after every listener property so none is still null when registered.
     */
    init {
        archivedSource.addListener(chatListener)
        dataSource.addListener(dataListener)
    }

    override fun onCleared() {
        archivedSource.removeListener(chatListener)
        dataSource.removeListener(dataListener)
        resetState()
    }
}
