/*
 * Builds one section per user id found in each chat's cyneZa, so a chat listed under several users
 * shows up in several sections. Sections are sorted by sectionComparator and then sent to the
 * listener, keyed by their key.
 */
package com.belrazo.mepsdk.timeline

import app.chat.list.ClientSection
import app.chat.list.FilterData
import app.chat.list.SectionedSearchResult
import app.image.UserNames
import java.util.TreeSet

/** Groups the filtered chats by their client members. */
class ClientGroupLoader(
    listener: TimelineListener?,
    provider: ChatSearchController,
    filterData: FilterData,
) : BaseSectionPresenter(listener, provider, filterData) {

    override fun isChatIncluded(chat: ChatWrapper): Boolean {
        return chat.cyneZa.isNotEmpty()
    }

    override fun updateData(now: Long) {
        val clients = LinkedHashMap<String, TreeSet<ChatWrapper>>()

        val chats = updateDataSource(now)
        chats.forEach {
            it.cyneZa.forEach { next ->
                AbstractTimelinePresenter.addChat(clients, next.userId, it)
            }
        }

        val loading = provider.isSearching
        val sections = TreeSet<ClientSection>(BaseSectionPresenter.sectionComparator)
        clients.forEach {
            // The member is looked up on the first chat of the group only; a group whose first
            // chat lacks that member is skipped.
            val user = it.value.first().getMemberById(it.key) ?: return@forEach
            val displayName = UserNames.getGroupContactName(user)
            val chats = it.value.filterBySection(displayName)
            if (chats.isNotEmpty()) {
                val section = ClientSection(displayName, chats, loading, user)
                sections.add(section)
            }
        }

        // The LinkedHashMap keeps the sorted order, and a later section with an equal key replaces
        // the earlier one.
        val forum = LinkedHashMap<String, ClientSection>()
        sections.forEach { section ->
            forum[section.key] = section
        }

        listener?.onDataUpdated(SectionedSearchResult(filter, provider.keyword, loadingState, forum))
    }
}
