/*
 * Helpers over member lists: one counts the distinct people behind a mix of users, teams and
 * team-type group members, and two reorder lists by wrapping each entry, sorting with the
 * wrapper's comparator, then unwrapping.
 */
package app.members

import app.model.BoardUserGroup
import app.model.EntityBase
import app.model.User
import app.model.UserTeam

/**
 * Teams expand to their user IDs through teamId2UserIds, and the set keeps each ID once, so a user
 * listed alone and also in a team counts one; unknown team IDs add nothing.
 */
internal fun List<EntityBase>.countDistinctUsers(teamId2UserIds: Map<String, List<String>>): Int {
    val ids = LinkedHashSet<String>()
    forEach {
        when (it) {
            is BoardUserGroup -> {
                if (it.isOrgType) {
                    val teamUserIds = teamId2UserIds[it.groupId] ?: emptyList()
                    ids.addAll(teamUserIds)
                } else {
                    ids.add(it.userId)
                }
            }
            is UserTeam -> {
                val teamUserIds = teamId2UserIds[it.groupId] ?: emptyList()
                ids.addAll(teamUserIds)
            }
            is User -> {
                ids.add(it.userId)
            }
            else -> {
                // Ignore
            }
        }
    }
    return ids.size
}

internal fun List<EntityBase>.sortUsersAndTeams(): List<EntityBase> {
    return map { ContactWrapper(it) }.sortedWith(ContactWrapper.getComparator()).map { it.userOrTeam }
}

internal fun List<BoardUserGroup>.sortUsers(): List<BoardUserGroup> {
    return map { MemberWrapper(it) }.sortedWith(MemberWrapper.getComparator()).map { it.member }
}
