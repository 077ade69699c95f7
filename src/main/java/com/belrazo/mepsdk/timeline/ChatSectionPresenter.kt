/*
 * Groups the chats from the base presenter's data source by the user id of each binder's session
 * owner and passes them to the listener as a SectionedSearchResult. Each section is titled from
 * the inbox bot or the owner's name. The current user's section is placed first, followed by the
 * others in sectionComparator order, and the result carries the filter, keyword and progress
 * state.
 */
package com.belrazo.mepsdk.timeline

import app.binder.SessionManager
import app.chat.list.FilterData
import app.chat.list.OwnerChatSection
import app.chat.list.SectionedSearchResult
import app.collab.MepCoreManager
import app.core2.ApplicationDelegate
import app.image.UserNames
import app.model.BizGroupMember
import app.model.BoardUserGroup
import com.belrazo.mepsdk.R
import java.util.TreeSet

class ChatSectionPresenter(
    listener: TimelineListener?,
    provider: ChatSearchController,
    filterData: FilterData,
) : BaseSectionPresenter(listener, provider, filterData) {
    /**
     * For an inbox, a blank bot name falls back to the current org's bot name; otherwise the
     * owner's fallback name is used, wrapped in the x_You string when the owner is the current
     * user.
     */
    private fun getOwnerTitle(owner: BoardUserGroup, inboxBot: BizGroupMember?): String {
        return if (null != inboxBot) {
            inboxBot.name.takeUnless { it.isNullOrBlank() }
                ?: MepCoreManager.getInstance().userManager.currentOrg.botName
        } else {
            val s = UserNames.getFallbackUserName(owner)
            if (owner.isMyself) {
                ApplicationDelegate.getFormattedString(R.string.x_You, s)
            } else {
                s
            }
        }
    }

    /**
     * Every chat is accepted here.
     */
    override fun isChatIncluded(chat: ChatWrapper): Boolean {
        return true
    }

    override fun updateData(now: Long) {
        val updatedData = LinkedHashMap<String, TreeSet<ChatWrapper>>()
        val items = updateDataSource(now, false)
        for (item in items) {
            val owner = item.binder.session
            // Ordinary boards whose owner account is deleted are left out; other board kinds are
            // kept.
            if (item.binder.isOrdinaryBoard && owner.isBoardUserDeleted) {
                continue
            }

            addChat(updatedData, owner.userId, item)
        }

        val isSearchingMode = provider.isSearching

        val sections = TreeSet<OwnerChatSection>(BaseSectionPresenter.sectionComparator)
        var mySection: OwnerChatSection? = null
        for (entry in updatedData) {
            val data = entry.value
            // Title and inbox bot come from the first chat in the set, as ordered by the TreeSet
            // comparator.
            val binder = data.first().binder
            val owner = binder.session
            val inboxBot = if (binder.isInbox) SessionManager.getInstance().fetchInboxBot() else null
            val title = getOwnerTitle(owner, inboxBot)
            // Sections that filterBySection leaves empty are dropped.
            val filtered = data.filterBySection(title)
            if (filtered.isNotEmpty()) {
                val section = OwnerChatSection(
                    title,
                    filtered,
                    isSearchingMode,
                    owner,
                    inboxBot,
                )
                if (owner.isMyself) {
                    mySection = section
                } else {
                    sections.add(section)
                }
            }
        }

        // LinkedHashMap keeps the current user's section first; a later section with the same
        // userId would replace the entry but keep its original position.
        val comparator = LinkedHashMap<String, OwnerChatSection>()
        mySection?.let { comparator[it.owner.userId] = it }
        sections.forEach {
            comparator[it.owner.userId] = it
        }

        listener?.onDataUpdated(
            SectionedSearchResult(
                filter,
                provider.keyword,
                loadingState,
                comparator,
            ),
        )
    }
}
