package com.belrazo.mepsdk.timeline

import app.binder.SearchService
import app.chat.list.ItemSelectionListener
import app.chat.list.LoadCallback
import app.chat.list.TitleSearch
import app.model.UserBinder
import app.update.TracerManager
import com.belrazo.util.Log

class TimelineSearchController(private val mListener: LoadCallback) {

    // treat all the items in the timeline conversation as the searchable items
    private val allItems = LinkedHashMap<String, ChatWrapper>()

    // local matched items for quick search
    private val matchedItems = LinkedHashMap<String, ChatWrapper>()

    // paged keyword search
    private val searchTask = TitleSearch()

    /**
     * Rebuilds both maps on every call, so a binder missing from the subscription drops out of the
     * search. Binder ids are map keys, so a duplicate id keeps the later chat but its original
     * insertion position.
     */
    private fun filterResults(keyword: String) {
        // collect the searchable chats keyed by binder id
        allItems.clear()
        TimelineSubscription.chats.sortedWith(ChatListSource.defaultOrder)
            .forEach { allItems[it.binderId] = it }

        // local search for timeline items
        matchedItems.clear()
        allItems.forEach {
            // The match is case-insensitive and by substring, so the keyword "ab" matches the
            // title "Lab".
            if (it.value.name.contains(keyword, true)) {
                matchedItems[it.key] = it.value
            }
        }
        Log.d(TAG, "local search: ${matchedItems.size} results")
    }

    fun cancel() {
        searchTask.reset()
    }

    fun isSearching() = searchTask.hasMore()

    /**
     * Resets any paged search still running before starting, so callbacks from an earlier keyword
     * stop feeding results. A blank keyword only cancels and reports nothing.
     */
    fun search(keyword: String) {
        cancel()

        if (keyword.isNotBlank()) {
            // Signals the listener before the local and remote search start.
            mListener.onFinished()

            // filter local matched conversations
            filterResults(keyword)

            // get the results from local filter first
            val matched = matchedItems.values.map { it.binder }.toMutableList()

            // the callback to process the search results later
            // use the matched local results as the init value
            val resultCallback = ResultCallback(matched)

            // search by keyword
            val keyword1 = keyword
            searchTask.search(keyword1, resultCallback)
        }
    }

    fun clearResults() {
        mListener.onFinished()
        // create the callback
        val resultCallback = ResultCallback()
        // run the search with an empty result list
        searchTask.searchMore(resultCallback)
    }

    // collects the search results, skipping the items already matched locally
    private inner class ResultCallback(private val results: MutableList<UserBinder> = mutableListOf()) : ItemSelectionListener {
        /**
         * Remote hits already matched locally are skipped, so a binder in both lists appears once,
         * at its local position. A remote hit with no local chat gets a new binder built from the
         * tracer's user id.
         */
        override fun onItemsSelected(items: List<SearchService.SearchItem>): Boolean {
            // first fetch the items which have not been contained in the local filter results
            val selected = items.filter { it.boardId !in matchedItems }

            // then convert the items to user binders
            val newItems = selected.map { item ->
                allItems[item.boardId]?.binder
                    ?:
                    // no local binders, create one
                    UserBinder(
                        TracerManager.getTracer().userId, item.userBoardId
                    )
            }

            // append the unique new search results
            results += newItems

            Log.d(
                TAG,
                "onResult: ${items.size} items, ${newItems.size} added, total ${results.size} results"
            )

            // return false to end search if the total results is equal or more than 40 items
            return results.size < 8 * 5
        }

        override fun onResult(response: Void?) {
            Log.d(TAG, "onCompleted: ${results.size} returned")
            // sends the final search results out
            mListener.onUsersLoaded(results)
        }

        override fun onError(errorCode: Int, message: String?) {
            Log.d(TAG, "onError: code=$errorCode, msg=$message")
            // A null message is passed on as an empty string.
            mListener.onError4(errorCode, message ?: "")
        }
    }

    companion object {
        private val TAG = TimelineSearchController::class.java.simpleName
    }
}
