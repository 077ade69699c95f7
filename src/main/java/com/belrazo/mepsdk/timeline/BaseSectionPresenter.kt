/*
 * Keeps a per-section cache of chats, keyed by binderId, plus the title and member matches from
 * the current search, and turns them into the list a subclass shows. Subclasses decide which chats
 * belong through isChatIncluded and rebuild their view in updateData, usually through
 * updateDataSource and filterBySection. The load, create, update and delete callbacks change the
 * cache first and then, unless a search is running, call updateData. Starting and stopping a
 * search replace or clear the match maps and always refresh. The companion comparators order
 * sections by their most active chat and groups by status.
 */
package com.belrazo.mepsdk.timeline

import app.chat.list.ChatSection
import app.chat.list.FilterData
import app.chat.list.StatusChatGroup

abstract class BaseSectionPresenter(
    listener: TimelineListener?,
    provider: ChatSearchController,
    filterData: FilterData
) :
    AbstractTimelinePresenter(
        listener,
        provider,
        filterData
    ) {
    /**
     * Holds only chats that passed isChatIncluded when they were stored, in insertion order, and
     * is the base of every displayed list.
     */
    protected val chatsById: MutableMap<String, ChatWrapper> = LinkedHashMap<String, ChatWrapper>()
    /**
     * Filled only by onSearchStarted and cleared when the search stops; read only by
     * filterBySection.
     */
    private val titleMatches: MutableMap<String, ChatWrapper> =
        LinkedHashMap<String, ChatWrapper>()
    protected val memberMatches: MutableMap<String, ChatWrapper> =
        LinkedHashMap<String, ChatWrapper>()

    /**
     * Takes the cached chats and, while a search runs, appends member matches that are not cached.
     * It keeps those that pass both isChatIncluded and the filter, and refreshes due info on them.
     * Example: chatsById {a,b}, memberMatches {b,c}, searching gives a, b, c, with the cached b
     * kept and c last.
     */
    protected fun updateDataSource(
        now: Long,
        includeSearchedResult: Boolean = true
    ): List<ChatWrapper> {
        val all: List<ChatWrapper> = buildList {
            addAll(chatsById.values)
            if (includeSearchedResult && provider.isSearching) {
                val extra = ArrayList<ChatWrapper>()
                for (chat in memberMatches.values) {
                    if (!chatsById.containsKey(chat.binderId)) {
                        extra.add(chat)
                    }
                }
                addAll(extra)
            }
        }
        val itemsToShow = ArrayList<ChatWrapper>()
        for (chat in all) {
            if (isChatIncluded(chat) && matchesFilter(chat, filter)) {
                itemsToShow.add(chat)
            }
        }
        // Due info is refreshed only for chats that will be shown, all with the same now.
        for (chat in itemsToShow) {
            chat.updateDueInfo(now)
        }
        return itemsToShow
    }

    abstract fun updateData(now: Long = System.currentTimeMillis())

    abstract fun isChatIncluded(chat: ChatWrapper): Boolean
    /**
     * Keeps every chat when no search is running or when the keyword equals sectionName ignoring
     * case (keyword "work" keeps all of section "Work"). Otherwise it keeps only chats found in
     * either match map.
     */
    protected fun Collection<ChatWrapper>.filterBySection(sectionName: String): List<ChatWrapper> {
        val filteredResultByTitle =
            if (sectionName.equals(
                    provider.keyword,
                    true
                )
            ) provider.isSearching else false
        return if (!provider.isSearching || filteredResultByTitle) {
            this.toList()
        } else {
            val itemsToShow = ArrayList<ChatWrapper>()
            for (chat in this) {
                if (titleMatches.containsKey(chat.binderId) || memberMatches.containsKey(chat.binderId)) {
                    itemsToShow.add(chat)
                }
            }
            itemsToShow
        }
    }

    override fun onObjectsUpdated(chats: Collection<ChatWrapper>) {
        // A full replace: chats missing from the new collection drop out of the cache.
        chatsById.clear()
        val tmp: MutableList<ChatWrapper> = ArrayList()
        for (chat in chats) {
            if (isChatIncluded(chat)) {
                tmp.add(chat)
            }
        }
        for (chat in tmp) {
            chatsById[chat.binderId] = chat
        }
        loadingState.value = 0
    }

    override fun onItemsLoaded(chats: Collection<ChatWrapper>) {
        // The cache must be rebuilt before updateData reads it.
        onObjectsUpdated(chats)
        updateData()
    }

    override fun onItemsCreated(chats: Collection<ChatWrapper>) {
        val includedChats = ArrayList<ChatWrapper>()
        for (chat in chats) {
            if (isChatIncluded(chat)) {
                includedChats.add(chat)
            }
        }
        // If no chat is included, the cache is not touched and no refresh happens.
        if (includedChats.isEmpty()) {
            return
        }

        // Refresh thread cache
        for (chat in includedChats) {
            chatsById[chat.binderId] = chat
        }
        // While searching, new chats are cached but shown only after onSearchStopped calls
        // updateData.
        if (provider.isSearching) {
            return
        }
        // This checks the whole incoming collection, excluded chats too, and refreshes at most
        // once, on the first chat that matches the filter.
        if (chats.isNotEmpty()) {
            for (chat in chats) {
                // refresh list view when new items created.
                if (matchesFilter(chat, filter)) {
                    loadingState.setPending(4)
                    updateData()
                    break
                }
            }
        }
    }

    override fun onItemsDeleted(chats: Collection<ChatWrapper>) {
        // check if thread items are removed from cache
        val deletedItems = ArrayList<ChatWrapper>()
        for (chat in chats) {
            // remove returns non-null only for cached chats, so deletions of unknown chats trigger
            // no refresh.
            if (chatsById.remove(chat.binderId) != null) {
                deletedItems.add(chat)
            }
        }
        if (deletedItems.isEmpty()) {
            return
        }
        loadingState.setPending(12)
        updateData()
    }

    override fun onSearchStopped() {
        super.onSearchStopped()
        titleMatches.clear()
        // Clears the matched-member list on each wrapper before the map drops it.
        for (memberMatch in memberMatches.values) {
            memberMatch.setMatchedMembers(emptyList())
        }
        memberMatches.clear()
        updateData()
    }

    override fun onSearchStarted(
        keyword: String,
        titleMatched: List<ChatWrapper>,
        memberMatched: List<ChatWrapper>
    ) {
        super.onSearchStarted(keyword, titleMatched, memberMatched)
        // Previous results are replaced; a binderId that appears twice keeps its last wrapper.
        titleMatches.clear()
        memberMatches.clear()
        for (wrapper in titleMatched) {
            titleMatches[wrapper.binderId] = wrapper
        }
        for (wrapper in memberMatched) {
            memberMatches[wrapper.binderId] = wrapper
        }
        updateData()
    }

    override fun onItemsUpdated(chats: Collection<ChatWrapper>) {
        var contentChanged = false
        for (chat in chats) {
            if (isChatIncluded(chat)) {
                chatsById[chat.binderId] = chat
                contentChanged = true
            } else {
                // remove is placed before || so it runs on every pass; with the operands swapped,
                // short-circuiting would skip removals once contentChanged is true. An update made
                // only of uncached, excluded chats leaves contentChanged false.
                contentChanged = chatsById.remove(chat.binderId) != null || contentChanged
            }
        }
        if (!contentChanged) {
            return
        }
        if (provider.isSearching) {
            return
        }
        loadingState.setPending(8)
        updateData()
    }

    override fun updateFilter(filter: FilterData) {
        // The new filter must be stored by super before updateData reads it.
        super.updateFilter(filter)
        updateData()
    }

    override fun reload() {
        updateData()
    }

    companion object {
        val sectionComparator: Comparator<ChatSection> =
            Comparator { s1: ChatSection, s2: ChatSection ->
                compareSections(s1, s2)
            }
        val itemComparator: Comparator<StatusChatGroup> =
            Comparator { n1: StatusChatGroup, n2: StatusChatGroup ->
                compareItems(n1, n2)
            }

        /**
         * Compares the most recently active chat of each section, and an empty section makes maxBy
         * throw. Different top chats are ordered by defaultOrder, then names are compared ignoring
         * case, and otherwise -1 is returned.
         */
        private fun compareSections(s1: ChatSection, s2: ChatSection): Int {
            val w1 = s1.chats.maxBy { it.lastActiveTime() }
            val w2 = s2.chats.maxBy { it.lastActiveTime() }

            // Compare the top chats of both sections
            if (w1.binderId != w2.binderId) {
                return ChatListSource.defaultOrder.compare(w1, w2)
            }

            // Try to sort sections by title
            if (s1.name != s2.name) {
                return s1.name.compareTo(s2.name, true)
            }

            // Turn to sort by section object in case of sections are all the same
            return -1
        }

        private fun compareItems(
            n1: StatusChatGroup,
            n2: StatusChatGroup
        ): Int {
            return n1.status.compareTo(n2.status)
        }
    }
}
