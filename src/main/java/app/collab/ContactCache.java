/*
 * Caches the user's contacts in two maps, one by entity id and one by getUserId(), for the
 * repository base. createSubscribeRequest asks for the "contacts" list, parseItems pulls it out of
 * the reply, toObjects rebuilds both maps from a full snapshot, and categorizeChanges applies ADD,
 * UPDATE and DELETE records to them. findByKey answers lookups from the second map.
 */
package app.collab;

import android.text.TextUtils;

import com.belrazo.util.Log;

import api.Remote.ApiClient;
import api.json.JsonRequest;
import api.json.JsonWrapper;
import app.model.SimpleEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

final class ContactCache extends ObjectRepository<SimpleEntity> {

    /**
     * Keyed by getUserId(); every put and remove below touches it together with contactsById.
     */
    private final HashMap<String, SimpleEntity> contactsByKey = new HashMap<String, SimpleEntity>();
    private final HashMap<String, SimpleEntity> contactsById = new HashMap<String, SimpleEntity>();

    ContactCache(ApiClient client) {
        super(client);

        TAG = ContactCache.class.getSimpleName();
        addListener(null);
    }

    /**
     * Returns null for a record with a missing or empty "id", and both callers skip such records.
     */
    private static SimpleEntity parseContact(JsonWrapper obj, String userId) {
        String id = obj.getString("id");
        if (TextUtils.isEmpty(id)) {
            return null;
        }

        return new SimpleEntity(userId, id);
    }

    @Override
    protected void reset() {
        clearCache();
    }

    @Override
    protected JsonRequest createSubscribeRequest() {
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setObjectId(client.getUserId());
        req.putData("property", "contacts");
        req.putOption("is_initall_contact", true);
        return req;
    }

    @Override
    protected Collection<SimpleEntity> getCachedItems() {
        // Returns a copy, so callers cannot change the maps through it.
        return new ArrayList<SimpleEntity>(contactsById.values());
    }

    @Override
    protected Collection<JsonWrapper> parseItems(JsonWrapper root) {
        Collection<JsonWrapper> items =
                root == null ? null : root.getObjectList("contacts");
        // A null root or a missing list both become an empty list, so a caller looping over the
        // result never sees null.
        return items == null ? Collections.<JsonWrapper>emptyList() : items;
    }

    @Override
    protected Collection<SimpleEntity> toObjects(Collection<JsonWrapper> arr) {
        // A full snapshot replaces the cache rather than merging into it; for two records with id
        // "a" the later one wins and only one object is returned.
        clearCache();

        for (JsonWrapper obj : arr) {
            SimpleEntity contact = parseContact(obj, client.getUserId());
            if (contact == null) {
                continue;
            }

            contactsById.put(contact.getId(), contact);
            contactsByKey.put(contact.getUserId(), contact);
        }

        return new ArrayList<SimpleEntity>(contactsById.values());
    }

    private void clearCache() {
        contactsById.clear();
        contactsByKey.clear();
    }

    @Override
    protected void categorizeChanges(Collection<JsonWrapper> arr, Collection<SimpleEntity> added,
            Collection<SimpleEntity> changed, Collection<SimpleEntity> removed) {
        for (JsonWrapper obj : arr) {
            SimpleEntity contact = parseContact(obj, client.getUserId());
            if (contact == null) {
                continue;
            }

            String id = contact.getId();
            SimpleEntity oldEntity = contactsById.get(id);

            final String op = obj.getString("operation");
            if ("ADD".equals(op) || "UPDATE".equals(op)) {
                // An existing id is reported with the stored object, not the freshly parsed one,
                // and the maps are not updated.
                if (oldEntity == null) {
                    contactsById.put(id, contact);
                    contactsByKey.put(contact.getUserId(), contact);
                    added.add(contact);
                } else {
                    changed.add(oldEntity);
                }
            } else if ("DELETE".equals(op)) {
                // Deleting an unknown id changes nothing and reports nothing; other operation
                // values are ignored.
                if (oldEntity != null) {
                    contactsById.remove(id);
                    contactsByKey.remove(oldEntity.getUserId());
                    removed.add(oldEntity);
                }
            }

            // The maps differ in size when two contacts share a getUserId() value, since the key
            // map keeps only the last; the mismatch is only logged.
            if (contactsByKey.size() != contactsById.size()) {
                Log.w(TAG, "Unmatched cache size: userId={}, itemId={}", contactsByKey.size(),
                        contactsById.size());
            }
        }
    }

    SimpleEntity findByKey(String id) {
        return contactsByKey.get(id);
    }

}
