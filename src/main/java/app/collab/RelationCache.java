/*
 * Caches the user's relations in two maps, by entity id and by getUserId(), for the repository
 * base. createSubscribeRequest asks for the "relations" list, parseItems extracts it, toObjects
 * rebuilds both maps from a full snapshot and categorizeChanges applies ADD, UPDATE and DELETE
 * records to both; findByKey reads the second map.
 */
package app.collab;

import android.text.TextUtils;

import com.belrazo.util.Log;

import api.Remote.ApiClient;
import api.json.JsonRequest;
import api.json.JsonWrapper;
import app.model.UserRelation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

final class RelationCache extends ObjectRepository<UserRelation> {

    /**
     * Keyed by getUserId(); every put and remove below touches it together with relationsById.
     */
    private final HashMap<String, UserRelation> relationsByKey = new HashMap<String, UserRelation>();
    private final HashMap<String, UserRelation> relationsById = new HashMap<String, UserRelation>();

    RelationCache(ApiClient client) {
        super(client);

        TAG = RelationCache.class.getSimpleName();
        addListener(null);
    }

    /**
     * A missing or empty "id" gives null, which both callers skip.
     */
    private static UserRelation parseRelation(JsonWrapper obj, String userId) {
        String id = obj.getString("id");
        if (TextUtils.isEmpty(id)) {
            return null;
        }

        return new UserRelation(userId, id);
    }

    @Override
    protected void reset() {
        clearCache();
    }

    @Override
    protected JsonRequest createSubscribeRequest() {
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setObjectId(client.getUserId());
        req.putData("property", "relations");
        return req;
    }

    @Override
    protected Collection<UserRelation> getCachedItems() {
        // Returns a copy built from the id map, so callers cannot change the cache through it.
        return new ArrayList<UserRelation>(relationsById.values());
    }

    @Override
    protected Collection<JsonWrapper> parseItems(JsonWrapper root) {
        Collection<JsonWrapper> items =
                root == null ? null : root.getObjectList("relations");
        // A null root or an absent "relations" list yields an empty list rather than null.
        return items == null ? Collections.<JsonWrapper>emptyList() : items;
    }

    @Override
    protected Collection<UserRelation> toObjects(Collection<JsonWrapper> arr) {
        // Clearing first means a snapshot replaces the cache; if ids repeat, the later record
        // wins, so ids "a", "a", "b" give two objects.
        clearCache();

        for (JsonWrapper obj : arr) {
            UserRelation relation = parseRelation(obj, client.getUserId());
            if (relation == null) {
                continue;
            }

            relationsById.put(relation.getId(), relation);
            relationsByKey.put(relation.getUserId(), relation);
        }

        return new ArrayList<UserRelation>(relationsById.values());
    }

    private void clearCache() {
        relationsById.clear();
        relationsByKey.clear();
    }

    @Override
    protected void categorizeChanges(Collection<JsonWrapper> arr, final Collection<UserRelation> added,
                                     Collection<UserRelation> changed, Collection<UserRelation> removed) {
        for (JsonWrapper obj : arr) {
            UserRelation relation = parseRelation(obj, client.getUserId());

            if (relation == null) {
                continue;
            }

            final String id = relation.getId();
            UserRelation oldRelation = relationsById.get(id);

            final String op = obj.getString("operation");

            if ("ADD".equals(op) || "UPDATE".equals(op)) {
                // Only an unknown id is stored and reported as added; a known one is reported with
                // the stored object, and the parsed one is dropped.
                if (oldRelation == null) {
                    relationsById.put(id, relation);
                    relationsByKey.put(relation.getUserId(), relation);
                    added.add(relation);
                } else {
                    changed.add(oldRelation);
                }
            } else if ("DELETE".equals(op)) {
                // The old relation's own getUserId() picks the key-map entry to remove; unknown
                // ids and other operations are ignored.
                if (oldRelation != null) {
                    relationsById.remove(id);
                    relationsByKey.remove(oldRelation.getUserId());
                    removed.add(oldRelation);
                }
            }
            // Sizes diverge when two relations share a getUserId() value, since the key map keeps
            // only the last; the mismatch is only logged.
            if (relationsByKey.size() != relationsById.size()) {
                Log.w(TAG, "Unmatched cache size: userId={}, itemId={}", relationsByKey.size(),
                        relationsById.size());
            }
        }
    }

    /**
     * Returns null when no cached relation has this getUserId() value.
     */
    UserRelation findByKey(String id) {
        return relationsByKey.get(id);
    }

}
