/*
 * Supplies the team-specific parts of an ObjectRepository: a RETRIEVE_LIST request for the user's
 * groups, parsing of the groups list, and a LinkedHashMap cache keyed by group id. Only entries
 * with a non-empty id and group type 10 or 20 become teams. Incremental changes update the cache
 * and fill the created, updated and deleted lists.
 */
package app.collab

import api.Remote.ApiClient
import api.json.JsonRequest
import api.json.JsonWrapper
import app.model.UserTeam
import java.util.LinkedHashMap

class UserTeamRepository(isdk: ApiClient) : ObjectRepository<UserTeam>(isdk) {
    private val teamsById: MutableMap<String, UserTeam> = LinkedHashMap()
    /**
     * The type is read from the constructed UserTeam, so the filter applies after construction.
     * Any other type yields null, and the entry is skipped.
     */
    private fun parseTeam(e: JsonWrapper): UserTeam? {
        val groupId = e.getString("id")
        if (groupId == null || groupId.isEmpty()) {
            return null
        }
        val team = UserTeam(client.userId, groupId)
        return if (team.groupType != 10 && team.groupType != 20) {
            null
        } else team
    }

    private fun clearTeams() {
        teamsById.clear()
    }

    override fun createSubscribeRequest(): JsonRequest {
        val req = JsonRequest("RETRIEVE_LIST")
        req.objectId = client.userId
        req.putData("property", "groups")
        return req
    }

    override fun getCachedItems(): Collection<UserTeam>? {
        return teamsById.values.toList()
    }

    override fun reset() {
        clearTeams()
    }

    override fun parseItems(res: JsonWrapper?): Collection<JsonWrapper> {
        return res?.getObjectList("groups") ?: emptyList()
    }

    override fun toObjects(items: Collection<JsonWrapper>): Collection<UserTeam>? {
        clearTeams()
        for (item in items) {
            val team = parseTeam(item)
            if (team != null) {
                teamsById[team.groupId] = team
            }
        }
        // Returns a copy of the rebuilt cache, in item order.
        return getCachedItems()
    }

    override fun categorizeChanges(items: Collection<JsonWrapper>, createdList: MutableCollection<UserTeam>, updatedList: MutableCollection<UserTeam>, deletedList: MutableCollection<UserTeam>) {
        for (item in items) {
            val operation = item.getString("operation") ?: continue
            // DELETE finds the team by its id field rather than by the map key, then removes it by
            // groupId.
            if ("DELETE" == operation) {
                val id = item.getString("id")
                val teamToDelete = teamsById.values.firstOrNull { it.id == id }
                if (teamToDelete != null) {
                    teamsById.remove(teamToDelete.groupId)
                    deletedList.add(teamToDelete)
                }
            } else if ("ADD" == operation || "UPDATE" == operation) {
                // Entries that fail parseTeam, including types other than 10 or 20, are dropped
                // without touching the cache.
                val team = parseTeam(item) ?: continue
                val id = team.groupId
                val cachedTeam = teamsById[id]
                if (cachedTeam == null) {
                    teamsById[id] = team
                    createdList.add(team)
                } else {
                    updatedList.add(cachedTeam)
                }
            }
        }
    }

    init {
        TAG = "UserTeamRepository"
        addListener(null)
    }
}
