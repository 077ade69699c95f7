/*
 * Turns chat provider events into SearchResult updates for the listener, in one of two modes.
 * Outside a search, every load, create, update or delete republishes all provider chats through
 * the current filter; while searching, create, update and delete are ignored. A search starts by
 * resetting the accumulated title and member matches and publishing them as a first page. Later
 * pages are appended to those lists, but only the new page is published, marked as load-more.
 * updateFilter and reload republish whichever set fits the mode. Each publish stamps every chat
 * with one shared time before filtering.
 */
package com.belrazo.mepsdk.timeline

import app.chat.list.FilterData
import app.chat.list.SearchResult

class TimelineSearchController2(
    listener: TimelineListener?,
    provider: ChatSearchController,
    filterData: FilterData
) : AbstractTimelinePresenter(listener, provider, filterData) {

    /**
     * Holds every title match since the last onSearchStarted, so updateFilter and reload can
     * republish all pages, not just the last one.
     */
    private val titleMatchedItems = ArrayList<ChatWrapper>()
    private val memberMatchedItems = ArrayList<ChatWrapper>()

    /**
     * The full-list publish. By position it sends an empty search key, the filtered provider
     * chats, no member matches and isLoadMore false; baseData is true only from onItemsLoaded.
     */
    private fun publishResults(
        baseData: Boolean = false,
        now: Long = System.currentTimeMillis()
    ) {
        // Stamp every chat with the update time before filtering
        val newList = provider.chats.onEach {
            it.updateDueInfo(now)
        }.filter { matchesFilter(it, filter) }

        listener?.onDataUpdated(
            SearchResult(
                filter, "",
                loadingState, newList, true,
                emptyList(), true, false
            ), baseData
        )
    }

    /**
     * Both lists are stamped and filtered the same way. isFirstPage is inverted into isLoadMore,
     * and the hasMore flags come from the provider's search state, not from the callbacks' hasMore
     * arguments.
     */
    private fun publishSearchResults(
        titleMatched: List<ChatWrapper>,
        memberMatched: List<ChatWrapper>,
        isFirstPage: Boolean,
        now: Long = System.currentTimeMillis()
    ) {
        listener?.onDataUpdated(
            SearchResult(
                filter,
                searchKey = provider.keyword,
                loadingState,
                chats = titleMatched.onEach {
                    it.updateDueInfo(now)
                }.filter { matchesFilter(it, filter) },
                hasMoreTitleMatched = provider.searchState.hasMoreTitles,
                memberMatchedChats = memberMatched.onEach {
                    it.updateDueInfo(now)
                }.filter { matchesFilter(it, filter) },
                hasMoreMemberMatched = provider.searchState.hasMoreMembers,
                isLoadMore = !isFirstPage
            )
        )
    }

    override fun onTitleMatched(
        titleMatched: List<ChatWrapper>,
        hasMore: Boolean
    ) {
        super.onTitleMatched(titleMatched, hasMore)
        titleMatchedItems.addAll(titleMatched)
        // Only this page is sent, with an empty member list and marked as load-more.
        publishSearchResults(titleMatched, emptyList(), false)
    }

    override fun onMemberMatched(
        memberMatched: List<ChatWrapper>,
        hasMore: Boolean
    ) {
        super.onMemberMatched(memberMatched, hasMore)
        memberMatchedItems.addAll(memberMatched)
        publishSearchResults(emptyList(), memberMatched, false)
    }

    override fun onSearchStarted(
        keyword: String,
        titleMatched: List<ChatWrapper>,
        memberMatched: List<ChatWrapper>
    ) {
        super.onSearchStarted(keyword, titleMatched, memberMatched)
        // Cleared before adding, so matches from a previous keyword never mix into the new search.
        titleMatchedItems.clear()
        memberMatchedItems.clear()
        titleMatchedItems.addAll(titleMatched)
        memberMatchedItems.addAll(memberMatched)
        publishSearchResults(titleMatchedItems, memberMatchedItems, true)
    }

    override fun onItemsLoaded(chatWrappers: Collection<ChatWrapper>) {
        // Runs even while searching, unlike the create, update and delete handlers below.
        loadingState.value = 0
        publishResults(true)
    }

    override fun onItemsCreated(chatWrappers: Collection<ChatWrapper>) {
        // Skipped during a search so live list changes do not replace the search results on
        // screen.
        if (provider.isSearching) {
            return
        }
        loadingState.setPending(4)
        publishResults()
    }

    override fun onItemsDeleted(chatWrappers: Collection<ChatWrapper>) {
        if (provider.isSearching) {
            return
        }
        loadingState.setPending(12)
        publishResults()
    }

    override fun onItemsUpdated(chatWrappers: Collection<ChatWrapper>) {
        if (provider.isSearching) {
            return
        }
        loadingState.setPending(8)
        publishResults()
    }

    override fun onSearchStopped() {
        super.onSearchStopped()
        titleMatchedItems.clear()
        // Each member-matched wrapper has its matched members emptied before the list is dropped,
        // so those objects no longer carry the old matches.
        memberMatchedItems.onEach { it.setMatchedMembers(emptyList()) }
        memberMatchedItems.clear()

        publishResults()
    }

    override fun updateFilter(filter: FilterData) {
        // The base class handles the new filter first, so the publish below filters with it;
        // search results go out as a first page so they replace what was shown.
        super.updateFilter(filter)
        if (provider.isSearching) {
            publishSearchResults(titleMatchedItems, memberMatchedItems, true)
        } else {
            publishResults()
        }
    }

    override fun reload() {
        if (provider.isSearching) {
            publishSearchResults(titleMatchedItems, memberMatchedItems, true)
        } else {
            publishResults()
        }
    }
}
