/*
 * Sorts flow chats into two separate sets of sections: one keyed by binder status and one keyed by
 * due state. updateData takes the current chats from updateDataSource and puts each one into
 * per-key TreeSets through addChat. It then turns each non-empty bucket into a StatusChatGroup
 * titled through SectionNames and orders the groups with itemComparator. Both ordered maps go to
 * the listener together in one SectionedSearchResult. A new binder can appear both under key "10"
 * and under its own status, but a chat lands in at most one due section.
 */
package com.belrazo.mepsdk.timeline

import app.chat.list.FilterData
import app.chat.list.SectionNames
import app.chat.list.SectionedSearchResult
import app.chat.list.StatusChatGroup
import java.util.TreeSet

class DueStatusPresenter(
    listener: TimelineListener?,
    provider: ChatSearchController,
    private val sectionNames: SectionNames,
    filterData: FilterData
) : BaseSectionPresenter(listener, provider, filterData) {

    override fun isChatIncluded(cw: ChatWrapper): Boolean {
        // Only includes Flow chats, include instance flows and template flows
        return cw.isFlow
    }

    override fun updateData(now: Long) {
        val statusMap = mutableMapOf<String, TreeSet<ChatWrapper>>()
        val duestatusMap = mutableMapOf<String, TreeSet<ChatWrapper>>()
        for (chat in updateDataSource(now)) {
            val statusData = chat.filterState
            // Handle active chats
            if (statusData.isBinderNew()) {
                // New binders also go into a bucket keyed "10", which later gets its title from
                // titleForStatus(10) like any real status.
                addChat(statusMap, "10", chat)
            }

            // Handle all chat status
            statusData.getBinderStatus()?.let {
                // The status goes through toInt().toString() so the key always parses back with
                // key.toInt() below.
                addChat(statusMap, it.toInt().toString(), chat)
            }

            // The else-if checks due today before overdue, so a chat that matches both is only
            // filed under "110".
            if (statusData.isActionDueToday()) {
                addChat(duestatusMap, "110", chat)
            } else if (statusData.isActionOverdue()) {
                addChat(duestatusMap, "120", chat)
            }
        }

        val hasKeyword = provider.isSearching
        // mutableMapOf keeps insertion order, so sections are put in order here by itemComparator
        // instead of by key.
        val statusSections = TreeSet<StatusChatGroup>(itemComparator)
        for ((key, value) in statusMap) {
            val status = key.toInt()
            val title = sectionNames.titleForStatus(status)
            // filterBySection can leave a bucket empty, and empty buckets produce no section.
            value.filterBySection(title).also {
                if (it.isNotEmpty()) {
                    statusSections.add(StatusChatGroup(title, it, hasKeyword, status))
                }
            }
        }
        // A LinkedHashMap keeps the comparator order when the listener iterates the sections.
        val statusSectionMap = linkedMapOf<String, StatusChatGroup>()
        for (section in statusSections) {
            statusSectionMap[section.key] = section
        }

        val dueStatusSections = TreeSet<StatusChatGroup>(itemComparator)
        for ((key, value) in duestatusMap) {
            val status = key.toInt()
            val title = sectionNames.titleForDueStatus(status)
            value.filterBySection(title).also {
                if (it.isNotEmpty()) {
                    dueStatusSections.add(StatusChatGroup(title, it, hasKeyword, status))
                }
            }
        }
        val dueStatusSectionMap = linkedMapOf<String, StatusChatGroup>()
        for (section in dueStatusSections) {
            dueStatusSectionMap[section.key] = section
        }
        // With no listener the computed sections are dropped.
        listener?.onDataUpdated(
            SectionedSearchResult(
                filter,
                provider.keyword,
                loadingState,
                statusSectionMap,
                dueStatusSectionMap
            )
        )
    }
}
