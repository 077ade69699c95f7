package com.belrazo.mepsdk.timeline

import androidx.collection.ArraySet
import app.chat.list.FilterData
import app.chat.list.SectionedSearchResult
import app.chat.list.TeamSection
import java.util.TreeSet

/** Groups the filtered chats by the teams they belong to. */
class TeamGroupLoader(
    listener: TimelineListener?,
    provider: ChatSearchController,
    filterData: FilterData,
) : BaseSectionPresenter(listener, provider, filterData) {

    /**
     * A chat takes part if it has a team of its own or reaches a team through one of its clients.
     */
    override fun isChatIncluded(chat: ChatWrapper): Boolean {
        return chat.teamIds.isNotEmpty() || chat.clientTeamMap.isNotEmpty()
    }

    override fun updateData(now: Long) {
        // A chat belongs to a team through its own team ids or through the teams of its clients,
        // so chats are first collected per client and then merged into each of the client's teams.

        // client user id -> team ids
        val client2Teams = LinkedHashMap<String, Set<String>>()
        // team id -> client user ids
        val client2TeamsCopy = LinkedHashMap<String, ArraySet<String>>()
        // client user id -> binder ids
        val client2Chats = LinkedHashMap<String, ArraySet<String>>()
        // team id -> binder ids
        val team2Chats = LinkedHashMap<String, ArraySet<String>>()
        // team id -> chats
        val chatsMap = LinkedHashMap<String, TreeSet<ChatWrapper>>()

        val chats = updateDataSource(now)

        val id2Chats = LinkedHashMap<String, ChatWrapper>()

        chats.forEach {
            val chatId = it.binderId
            id2Chats[chatId] = it

            val client2TeamStack = LinkedHashSet<String>()
            it.clientTeamMap.forEach { client2Team ->
                val client2TeamId = client2Team.key
                // Only the first chat seen for a client records that client's teams; later chats
                // add nothing to client2TeamStack but are still listed for the client.
                if (!client2Teams.containsKey(client2TeamId)) {
                    client2Teams[client2TeamId] = client2Team.value
                    client2TeamStack.addAll(client2Team.value)
                }
                val c2c = client2Chats[client2TeamId] ?: ArraySet()
                c2c.add(it.binderId)
                client2Chats[client2TeamId] = c2c
            }

            // the chat's own teams
            val matchedTeamIds = it.teamIds.filter { teamId ->
                it.isInvitedByTeam(teamId)
            }

            matchedTeamIds.forEach { matchedTeamId ->
                val t2c = team2Chats[matchedTeamId] ?: ArraySet()
                t2c.add(it.binderId)
                team2Chats[matchedTeamId] = t2c
            }
        }

        // invert client -> teams into team -> clients
        client2Teams.entries.forEach { client2Team ->
            client2Team.value.forEach { cliteId ->
                val client2TeamId = client2Team.key
                // client2TeamsCopy is keyed by team id although named like client2Teams.
                val c2t = client2TeamsCopy[cliteId] ?: ArraySet()
                c2t.add(client2TeamId)
                client2TeamsCopy[cliteId] = c2t
            }
        }

        // add the chats of every client of a team to that team
        client2TeamsCopy.entries.forEach { p ->
            val t2c = team2Chats[p.key] ?: ArraySet()
            p.value.forEach { chatId ->
                val cs = client2Chats[chatId] ?: return@forEach
                t2c.addAll(cs)
            }
            // Teams that end up with no chats get no entry.
            if (t2c.isNotEmpty()) {
                team2Chats[p.key] = t2c
            }
        }

        team2Chats.forEach {
            it.value.forEach { ck ->
                val chatWrapper = chatsById[ck] ?: memberMatches[ck] ?: return@forEach
                AbstractTimelinePresenter.addChat(chatsMap, it.key, chatWrapper)
                id2Chats.remove(ck)
            }
        }

        val loading = provider.isSearching
        val sections = TreeSet<TeamSection>(BaseSectionPresenter.sectionComparator)
        chatsMap.forEach chatsMap@{ p ->
            // take the team name from the first chat of the group that knows this team
            val name = p.value.firstOrNull { it.getTeamName(p.key) != null }
                ?.getTeamName(p.key) ?: return@chatsMap
            val chats = p.value.filterBySection(name)
            if (chats.isNotEmpty()) {
                val section = TeamSection(name, chats, loading, p.key)
                sections.add(section)
            }
        }

        // Sections are inserted in sKeyComparator order, so the LinkedHashMap keeps that order,
        // and a later section with the same key replaces an earlier one.
        val forum = LinkedHashMap<String, TeamSection>()
        sections.forEach {
            forum[it.key] = it
        }
        listener?.onDataUpdated(SectionedSearchResult(filter, provider.keyword, loadingState, forum))
    }
}
