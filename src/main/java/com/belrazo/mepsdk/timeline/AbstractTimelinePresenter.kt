/*
 * Base presenter for chat timelines that turns search events from a ChatSearchController and
 * filter changes into a progress value. Search start and each further title or member page set it
 * to 2. Stopping a search or applying filters sets 0 or 1, depending on whether the filter is in
 * its default state. Subclasses supply reload, and the companion groups chats into sorted sets and
 * tests chats against the filter flags.
 */
package com.belrazo.mepsdk.timeline

import app.chat.list.FilterData
import app.chat.list.ProgressState
import app.image.BinderUtil
import com.belrazo.util.Log
import java.util.TreeSet

abstract class AbstractTimelinePresenter(
    listener: TimelineListener?,
    protected val provider: ChatSearchController,
    filterData: FilterData,
) : ChatSearchController.SearchListener {
    protected var listener: TimelineListener? = listener
        private set

    protected val filter: FilterData = filterData

    protected var loadingState = ProgressState()
        private set

    /**
     * Runs after the constructor properties are assigned, so filter and provider are ready and the
     * first progress value reflects the filter passed in.
     */
    init {
        applyFilters()
    }

    abstract fun reload()

    override fun onSearchStarted(
        keyword: String,
        titleMatched: List<ChatWrapper>,
        memberMatched: List<ChatWrapper>,
    ) {
        Log.d(TAG, "conversations: start searching")
        loadingState.value = 2
    }

    override fun onSearchStopped() {
        // Ends at 1 rather than 0 when any filter differs from its default.
        loadingState.value = if (filter.isDefaultState) {
            Log.d(TAG, "conversations: stop searching")
            0
        } else {
            Log.d(TAG, "conversations: stop searching with filtered results")
            1
        }
    }

    override fun onTitleMatched(titleMatched: List<ChatWrapper>, hasMore: Boolean) {
        Log.d(TAG, "conversations: start searching more title")
        loadingState.value = 2
    }

    override fun onMemberMatched(memberMatched: List<ChatWrapper>, hasMore: Boolean) {
        Log.d(TAG, "conversations: start searching more member")
        loadingState.value = 2
    }

    /**
     * Filter state is checked first: a non-default filter gives 1 even with no keyword, and a
     * default filter still gives 1 while the provider holds a keyword.
     */
    private fun applyFilters() {
        loadingState.value = if (!filter.isDefaultState) {
            Log.d(TAG, "conversations: apply filters")
            1
        } else if (provider.isSearching) {
            Log.d(TAG, "conversations: reset filters with searched results")
            1
        } else {
            Log.d(TAG, "conversations: reset filters")
            0
        }
    }

    fun detach() {
        listener = null
    }

    /**
     * Copies six flags into the existing filter instance rather than replacing it, so the same
     * object the presenter was built with is updated in place.
     */
    open fun updateFilter(filter: FilterData) {
        this.filter.unread = filter.unread
        this.filter.client = filter.client
        this.filter.internal = filter.internal
        this.filter.direct = filter.direct
        this.filter.group = filter.group
        this.filter.flow = filter.flow

        applyFilters()
    }

    companion object {
        private val TAG = TimelinePresenter::class.java.simpleName

        /**
         * Creates the per-key set on first use, ordered by ChatListSource.defaultOrder; a chat the
         * comparator treats as equal to one already present is not added twice.
         */
        fun addChat(
            map: MutableMap<String, TreeSet<ChatWrapper>>,
            key: String,
            chat: ChatWrapper,
        ) {
            val chats = map[key]
            if (chats == null) {
                val list = TreeSet<ChatWrapper>(ChatListSource.defaultOrder)
                list.add(chat)

                map[key] = list
            } else {
                chats.add(chat)
            }
        }

        /**
         * Each flag group narrows only when at least one of its flags is set; e.g. client=true and
         * internal=false rejects non-client chats, while both false lets every chat through that
         * group.
         */
        fun matchesFilter(chatWrapper: ChatWrapper, filter: FilterData): Boolean {
            if (filter.unread && chatWrapper.unreadCount <= 0) {
                return false
            }

            if (filter.client || filter.internal) {
                if (!filter.client && chatWrapper.isClient) {
                    return false
                }
                if (!filter.internal && !chatWrapper.isClient) {
                    return false
                }
            }

            // Type checks apply only when conversationTypeEnabled is on and some type flag is set;
            // with direct=false, a group or meeting binder is rejected.
            if (filter.conversationTypeEnabled && (filter.direct || filter.flow || filter.group)) {
                if (!filter.direct && BinderUtil.isGroupOrMeetingType(chatWrapper.binder)) {
                    return false
                }
                if (!filter.flow && chatWrapper.isFlow) {
                    return false
                }
                if (!filter.group && chatWrapper.binder.isOrdinaryBoard) {
                    return false
                }
            }
            return true
        }
    }
}
