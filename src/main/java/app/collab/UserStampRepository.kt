/*
 * Supplies the stamp-specific parts of an ObjectRepository: the RETRIEVE_LIST request for the
 * user's signature_stamps, parsing of that response list, and a HashMap cache keyed by stamp id. A
 * full load replaces the cache and returns the stamps sorted by id. Incremental items are sorted
 * into created, updated and deleted lists by their operation field, and the cache is updated to
 * match.
 */
package app.collab

import android.text.TextUtils
import api.Remote.ApiClient
import api.json.JsonRequest
import api.json.JsonWrapper
import app.model.Stamp
import java.util.ArrayList
import java.util.HashMap

class UserStampRepository(isdk: ApiClient) : ObjectRepository<Stamp>(isdk) {

    private val stampsById = HashMap<String, Stamp>()

    init {
        TAG = UserStampRepository::class.java.simpleName
    }

    private fun clearStamps() {
        stampsById.clear()
    }

    override fun createSubscribeRequest(): JsonRequest {
        val req = JsonRequest("RETRIEVE_LIST")
        req.objectId = client.userId
        req.putData("property", "signature_stamps")
        return req
    }

    /**
     * Returns a new list, so changes to it do not touch the cache. Its order follows the HashMap
     * and is not sorted.
     */
    override fun getCachedItems(): Collection<Stamp>? {
        val list: MutableList<Stamp> = ArrayList()
        list.addAll(stampsById.values)
        return list
    }

    override fun reset() {
        clearStamps()
    }

    override fun parseItems(data: JsonWrapper?): Collection<JsonWrapper>? {
        val list = ArrayList<JsonWrapper>()
        // A null response or a missing signature_stamps list yields an empty collection.
        val subList = data?.getObjectList("signature_stamps") ?: emptyList()
        list.addAll(subList)
        return list
    }

    /**
     * Clears first, so stamps absent from the new list drop out. With duplicate ids, the last item
     * wins.
     */
    override fun toObjects(items: Collection<JsonWrapper>): Collection<Stamp>? {
        clearStamps()
        items.forEach {
            val stamp = parseStamp(it, client.userId)
            if (stamp != null) {
                stampsById[stamp.id] = stamp
            }
        }
        val sortedList = stampsById.values.sortedWith(StampIdComparator())
        return ArrayList(sortedList)
    }

    override fun categorizeChanges(items: Collection<JsonWrapper>,
                                   createdList: MutableCollection<Stamp>,
                                   updatedList: MutableCollection<Stamp>,
                                   deletedList: MutableCollection<Stamp>) {
        for (item in items) {
            val stamp = parseStamp(item, client.userId)
                    ?: continue
            val id = stamp.id
            val cachedStamp = stampsById[id]
            val operation = item.getString("operation")
            // ADD and UPDATE are handled alike. An unknown id is created; a known one reports the
            // cached instance as updated, and the cache keeps that instance. A DELETE for an
            // unknown id, or any other operation, is ignored.
            if ("ADD" == operation || "UPDATE" == operation) {
                if (cachedStamp == null) {
                    stampsById[id] = stamp
                    createdList.add(stamp)
                } else {
                    updatedList.add(cachedStamp)
                }
            } else if ("DELETE" == operation && cachedStamp != null) {
                stampsById.remove(id)
                deletedList.add(cachedStamp)
            }
        }
    }

    class StampIdComparator : Comparator<Stamp> {
        override fun compare(a: Stamp, b: Stamp): Int {
            // Ids compare as strings, so "10" sorts before "9".
            return compareValues(a.id, b.id)
        }
    }

    companion object {
        // Items without an id are skipped.
        private fun parseStamp(item: JsonWrapper, objectId: String): Stamp? {
            val id = item.getString("id")
            if (TextUtils.isEmpty(id)) {
                return null
            }
            return Stamp(objectId, id)
        }
    }
}
