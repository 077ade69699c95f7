/*
 * Keeps an id-keyed cache of chats from a ChatListSource, relays repository events to one
 * listener, and runs keyword searches over chat titles and members. A search first matches local
 * chat names, then starts remote title and member lookups whose callbacks fill insertion-ordered
 * maps. In chat mode the listener gets onSearchStarted only after both lookups report; otherwise
 * only the member lookup runs and reports directly. Load-more calls clear one map and report just
 * the next page through onTitleMatched or onMemberMatched, and a non-empty keyword is what marks a
 * search as active.
 */
package com.belrazo.mepsdk.timeline

import app.binder.SearchService
import app.events2.EventBus
import app.chat.list.ItemSelectionListener
import app.chat.list.TitleSearch
import app.collab.RepositoryListener
import app.events2.Payload
import app.model.BoardUserGroup
import app.model.UserBinder
import app.update.TracerManager
import com.belrazo.util.Log

class ChatSearchController(private val chatWrapperRepository: ChatListSource) :
    RepositoryListener<ChatWrapper> {
    /**
     * Latest wrapper per boardId, kept current by the repository callbacks below; search callbacks
     * reuse these before creating new wrappers.
     */
    private val wrappers = LinkedHashMap<String, ChatWrapper>()
    var keyword: String = ""

    val searchState = SearchState()

    /**
     * Active only while keyword is non-empty; clearSearch empties it, which makes pending
     * callbacks return early.
     */
    val isSearching: Boolean
        get() = keyword.isNotEmpty()

    interface SearchListener : RepositoryListener<ChatWrapper> {
        fun onSearchStarted(
            keyword: String,
            titleMatched: List<ChatWrapper>,
            memberMatched: List<ChatWrapper>,
        )

        // Default no-op so listeners need not handle it; setListener calls it before republishing
        // stored matches.
        fun onObjectsUpdated(objects: Collection<ChatWrapper>) {
        }

        fun onSearchStopped()
        fun onTitleMatched(titleMatched: List<ChatWrapper>, hasMore: Boolean)
        fun onMemberMatched(memberMatched: List<ChatWrapper>, hasMore: Boolean)
    }

    /**
     * Inner class so its callbacks can read the outer keyword, wrappers, chats and listener.
     */
    inner class SearchState {
        private val pageSize = 40

        // true for a new search, false while loading more
        private var searching = false

        // regular results are reported once both lookups are done
        private var titleDone = false
        private var memberDone = false

        private val titleMatches = LinkedHashMap<String, ChatWrapper>()
        private val memberMatches = LinkedHashMap<String, ChatWrapper>()

        private val titleFlow = TitleSearch()
        private val memberFlow = TitleSearch(true)

        val hasMoreTitles get() = titleFlow.hasMore()
        val hasMoreMembers get() = memberFlow.hasMore()

        /**
         * Replays the current matches whether or not both lookups have finished.
         */
        fun publishResults() {
            listener?.onSearchStarted(keyword, titleMatches.values.toList(), memberMatches.values.toList())
        }

        /**
         * Leaves the keyword untouched; callers that end a search clear it themselves.
         */
        fun reset() {
            titleMatches.clear()
            memberMatches.clear()
            searching = false
            titleDone = false
            memberDone = false
        }

        private val titleCallback = object : ItemSelectionListener {
            // Skips boards already matched, including local title matches, so a remote hit never
            // replaces an existing entry.
            override fun onItemsSelected(items: List<SearchService.SearchItem>): Boolean {
                if (!isSearching) return false
                val filtered = items.filterNot { titleMatches.containsKey(it.boardId) }
                filtered.forEach {
                    val wrapper = wrappers.get(it.boardId)
                        ?: ChatWrapper.create(
                            UserBinder(TracerManager.getTracer().userId, it.userBoardId),
                            false,
                        )
                    titleMatches[it.boardId] = wrapper
                }
                // The Boolean goes back to TitleSearch: in a new search it is true only while
                // nothing has matched; when loading more it stays true below 40 entries, e.g. 25
                // gives true and 40 gives false.
                return if (searching) {
                    titleMatches.isEmpty()
                } else {
                    titleMatches.size < pageSize
                }
            }

            // In a new search this marks the title lookup done and waits for the member lookup;
            // when loading more, the page goes straight to onTitleMatched.
            override fun onResult(response: Void?) {
                if (!isSearching) return
                if (searching) {
                    titleDone = true
                    reportRegularResults()
                } else {
                    Log.d(
                        TAG,
                        "search(key=$keyword) more title: ${titleMatches.size}, $hasMoreTitles",
                    )
                    listener?.onTitleMatched(titleMatches.values.toList(), titleFlow.hasMore())
                }
            }

            // An error counts as a finished lookup, so a failed title lookup still lets the
            // combined report go out.
            override fun onError(errorCode: Int, message: String?) {
                onResult(null)
            }
        }

        private val memberCallback = object : ItemSelectionListener {
            override fun onItemsSelected(items: List<SearchService.SearchItem>): Boolean {
                if (!isSearching) return false
                // Unlike the title callback, every item is taken, and a later item with the same
                // boardId overwrites the earlier one.
                items.forEach {
                    val binder = UserBinder(TracerManager.getTracer().userId, it.userBoardId)
                    val wrapper = wrappers.get(it.boardId) ?: ChatWrapper.create(
                        binder,
                        false,
                    )
                    // Sets the chat's matched members to the binder's members followed by its
                    // teams.
                    wrapper.setMatchedMembers(buildList<BoardUserGroup> {
                        addAll(binder.boardBinder.members)
                        addAll(binder.boardBinder.teams)
                    })
                    memberMatches[it.boardId] = wrapper
                }
                return if (searching) {
                    memberMatches.isEmpty()
                } else {
                    memberMatches.size < pageSize
                }
            }

            override fun onResult(response: Void?) {
                if (!isSearching) return
                if (searching) {
                    memberDone = true
                    reportRegularResults()
                } else {
                    Log.d(
                        TAG,
                        "search(key=$keyword) more member: ${memberMatches.size}, $hasMoreMembers",
                    )
                    listener?.onMemberMatched(memberMatches.values.toList(), memberFlow.hasMore())
                }
            }

            override fun onError(errorCode: Int, message: String?) {
                onResult(null)
            }
        }

        /**
         * Case-insensitive substring match over all cached chats; these entries come first in
         * titleMatches because the map keeps insertion order.
         */
        private fun matchLocalTitles(keyword: String) {
            chats.filter { it.name.contains(keyword, true) }.forEach {
                titleMatches[it.boardId] = it
            }
            Log.d(TAG, "local title search: ${titleMatches.size} results")
        }

        /**
         * Used outside chat mode; keeps only items whose boardId is already cached and always
         * returns false.
         */
        private val nonRegularCallback = object : ItemSelectionListener {
            override fun onItemsSelected(items: List<SearchService.SearchItem>): Boolean {
                items.filter { wrappers.contains(it.boardId) }.forEach {
                    val binder = UserBinder(TracerManager.getTracer().userId, it.userBoardId)
                    val wrapper = wrappers.get(it.boardId) ?: ChatWrapper.create(
                        binder,
                        false,
                    )
                    wrapper.setMatchedMembers(buildList<BoardUserGroup> {
                        addAll(binder.boardBinder.members)
                        addAll(binder.boardBinder.teams)
                    })
                    memberMatches[it.boardId] = wrapper
                }
                return false
            }

            // Reports as soon as this single lookup ends, without the titleDone and memberDone
            // check.
            override fun onResult(response: Void?) {
                if (!isSearching) return
                Log.d(
                    TAG,
                    "search(key=$keyword) non-regular: title=${titleMatches.size}, member=${memberMatches.size}",
                )
                listener?.onSearchStarted(keyword, titleMatches.values.toList(), memberMatches.values.toList())
            }

            override fun onError(errorCode: Int, message: String?) {
                onResult(null)
            }
        }

        /**
         * reset runs first so maps and done flags from an earlier search are cleared before the
         * new keyword is stored and local matches added.
         */
        fun search(keyword: String, isChatMode: Boolean) {
            reset()
            searching = true
            this@ChatSearchController.keyword = keyword
            matchLocalTitles(keyword)
            // Chat mode runs both remote lookups; otherwise only the member lookup runs, through
            // nonRegularCallback.
            if (isChatMode) {
                titleFlow.search(keyword, titleCallback)
                memberFlow.search(keyword, memberCallback)
            } else {
                titleDone = true
                memberFlow.search(keyword, nonRegularCallback)
            }
        }

        /**
         * Ignored while a member lookup is running; clearing the map means onMemberMatched carries
         * only the new page, not earlier results.
         */
        fun loadMoreMembers() {
            if (memberFlow.isSearching()) return
            searching = false
            memberMatches.clear()
            memberFlow.searchMore(memberCallback)
        }

        fun loadMoreTitles() {
            if (titleFlow.isSearching()) return
            searching = false
            titleMatches.clear()
            titleFlow.searchMore(titleCallback)
        }

        /**
         * Both flags must be set, so whichever lookup finishes second triggers the single
         * onSearchStarted call.
         */
        private fun reportRegularResults() {
            if (titleDone && memberDone) {
                Log.d(
                    TAG,
                    "search(key=$keyword) regular: title=[${titleMatches.size}, $hasMoreTitles], member=[${memberMatches.size}, $hasMoreMembers]",
                )
                listener?.onSearchStarted(keyword, titleMatches.values.toList(), memberMatches.values.toList())
            }
        }
    }

    /**
     * Holds one listener at a time; setListener replaces it.
     */
    private var listener: SearchListener? = null

    /**
     * Clearing the keyword before reset makes late callbacks from running lookups return without
     * reporting.
     */
    fun clearSearch() {
        keyword = ""
        searchState.reset()
        listener?.onSearchStopped()
    }

    override fun onItemsCreated(chatWrappers: Collection<ChatWrapper>) {
        for (item in chatWrappers) {
            wrappers[item.boardId] = item
        }

        listener?.onItemsCreated(chatWrappers)
    }

    override fun onItemsDeleted(chatWrappers: Collection<ChatWrapper>) {
        for (item in chatWrappers) {
            wrappers.remove(item.boardId)
        }

        listener?.onItemsDeleted(chatWrappers)
    }

    /**
     * A full load replaces the cache, dropping boards absent from the new collection.
     */
    override fun onItemsLoaded(chatWrappers: Collection<ChatWrapper>) {
        wrappers.clear()
        for (item in chatWrappers) {
            wrappers[item.boardId] = item
        }

        listener?.onItemsLoaded(chatWrappers)
    }

    override fun onItemsUpdated(chatWrappers: Collection<ChatWrapper>) {
        for (item in chatWrappers) {
            wrappers[item.boardId] = item
        }

        // Posts the updated binders on the default EventBus before notifying the listener.
        EventBus.getDefault().post(Payload(chatWrappers.map { it.binder }, 220))
        listener?.onItemsUpdated(chatWrappers)
    }

    val chats: List<ChatWrapper> get() = chatWrapperRepository.chats

    /**
     * With a keyword set and updateSearchResult true, the new listener gets the current chats and
     * stored matches first, then onItemsLoaded; otherwise only onItemsLoaded.
     */
    fun setListener(listener: SearchListener?, updateSearchResult: Boolean) {
        this.listener = listener
        if (updateSearchResult && keyword.isNotEmpty()) {
            listener?.onObjectsUpdated(chatWrapperRepository.chats)
            searchState.publishResults()
        }

        listener?.onItemsLoaded(chatWrapperRepository.chats)
    }

    companion object {
        private val TAG = ChatSearchController::class.java.simpleName
    }
}
