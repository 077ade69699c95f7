/*
 * Caches an organization's public teams by team id and turns list replies and change pushes into
 * team objects for the ObjectRepository base. createSubscribeRequest asks for "org_public_teams",
 * and parseItems pulls that list out of the reply. toObjects rebuilds the whole cache from a full
 * list, while categorizeChanges applies ADD, UPDATE and DELETE entries and sorts the affected
 * teams into created, updated and deleted collections. parseTeam is the shared filter that drops
 * teams without an id and unwanted team kinds.
 */
package app.collab

import android.text.TextUtils
import api.Remote.ApiClient
import api.json.JsonRequest
import api.json.JsonWrapper
import app.model.UserTeam
import app.util.NativeLogger

class PublicTeamRepository(isdk: ApiClient, orgId: String) : ObjectRepository<UserTeam>(isdk) {
    private val orgId: String // org (binder) id
    private val teams: MutableMap<String, UserTeam> = LinkedHashMap() // team id: team.

    init {
        this.TAG = "PublicTeamRepository"
        this.orgId = orgId
        // addListener is only called for a non-empty org id.
        if (orgId.length > 0) addListener(null)
    }

    private fun parseTeam(data: JsonWrapper): UserTeam? {
        val id = data.getString("id")
        if (TextUtils.isEmpty(id)) return null
        val team = UserTeam(this.orgId, id)
        // Because && binds tighter than ||, a team is kept only when it is neither kind and its
        // groupType is 10 or 20; a groupType of 30, for instance, is skipped.
        if (team.isAcdTeam || team.isSrTeam || team.groupType != 10 &&
            team.groupType != 20
        ) {
            // Skip the ACD team, the smart room team and other group types.
            return null
        }
        return team
    }

    private fun clearTeams() {
        this.teams.clear()
    }

    override fun createSubscribeRequest(): JsonRequest {
        val req = JsonRequest("RETRIEVE_LIST")
        req.objectId = this.orgId
        req.putData("property", "org_public_teams")
        return req
    }

    override fun getCachedItems(): MutableCollection<UserTeam> {
        // Returns a copy, so callers cannot change the map through the returned collection.
        return this.teams.values.toMutableList()
    }

    override fun reset() {
        this.clearTeams()
    }

    override fun parseItems(data: JsonWrapper?): Collection<JsonWrapper> {
        var list: List<JsonWrapper>? = null
        if (data != null) {
            list = data.getObjectList("org_public_teams")
        }
        return list ?: emptyList()
    }

    override fun toObjects(items: Collection<JsonWrapper>): Collection<UserTeam> {
        // A full list replaces the cache, so teams missing from it disappear.
        clearTeams()
        for (o in items) {
            val team = parseTeam(o as JsonWrapper) ?: continue
            val teamId = team.teamId
            this.teams[teamId] = team
        }
        NativeLogger.logInfo(
            TAG,
            this.teams.values.joinToString { team ->
                "[" + team.teamId + ": " + team.name + "]"
            }
        )
        // Returns a fresh copy of the rebuilt cache rather than the parsed input.
        return this.cachedItems
    }

    override fun categorizeChanges(
        items: Collection<JsonWrapper>,
        createdObjects: MutableCollection<UserTeam>,
        updatedObjects: MutableCollection<UserTeam>,
        deletedObjects: MutableCollection<UserTeam>
    ) {
        for (o in items) {
            val update = o as JsonWrapper
            val op = update.getString("operation")
            if (op == null) continue
            // Entries with another operation value, or with none, are skipped.
            when (op) {
                "ADD", "UPDATE" -> {
                    val team = parseTeam(update) ?: continue
                    val teamId = team.teamId
                    val t = this.teams[teamId]
                    // A team already cached is reported as the cached instance, and the newly
                    // parsed object is discarded.
                    if (t == null) {
                        this.teams[teamId] = team
                        createdObjects.add(team)
                    } else {
                        // Update.
                        updatedObjects.add(t)
                    }
                }

                "DELETE" -> {
                    val teamId = update.getString("id")
                    var t: UserTeam? = null
                    // The match is on the team's id field, but removal uses its teamId key.
                    for (pair in this.teams.values) {
                        if (pair.id == teamId) {
                            t = pair
                            break
                        }
                    }
                    t?.run {
                        this@PublicTeamRepository.teams.remove(this.teamId)
                        deletedObjects.add(this)
                    }
                }
            }
        }
    }

    /**
     * Returns null for ids not cached, including teams dropped by parseTeam.
     */
    fun getTeam(teamId: String): UserTeam? {
        return this.teams[teamId]
    }
}
