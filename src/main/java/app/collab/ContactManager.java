/*
 * Keeps the subset of contacts from a ContactCache that count as collaborators, keyed by entity
 * id, and passes changes to that subset on to its own listeners. A contact is tracked only while
 * the RelationCache holds no relation for its user id and either the profile permissions allow it
 * or the contact is a guest. The constructor registers on both caches and fills the map. Contact
 * events then add, update or drop entries, and relation events move contacts out of the map or
 * back into it. Each batch is reported as created, updated and deleted, in that order, and close
 * detaches everything.
 */
package app.collab;

import com.belrazo.util.Log;

import app.binder.MyProfile;
import app.binder.MyProfileInteractorImpl;
import app.model.EntityBase;
import app.model.SimpleEntity;
import app.model.User;
import app.model.UserRelation;
import app.util2.CollectionUtils;
import indexGroup.CompactSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

final class ContactManager {
    private static final String TAG = "a";
    /**
     * Maps entity id to tracked contact; a contact counts as tracked only while it is present
     * here, which getContact and hasContact test.
     */
    private final HashMap<String, SimpleEntity> collaboratorsById = new HashMap<>();
    private final CompactSet<RepositoryListener<SimpleEntity>> listeners = new CompactSet<>();
    private final ContactCache contactSource;
    private final RelationCache relationSource;
    private boolean initialized = false;

    /**
     * Translates contact cache events into collaborator events; loaded batches produce no
     * collaborator events, because the initial set comes from load.
     */
    private final RepositoryListener<SimpleEntity> contactsListener = new RepositoryListener<SimpleEntity>() {
        @Override
        public void onItemsUpdated(Collection<SimpleEntity> items) {
            final List<SimpleEntity> created = new ArrayList<>(items.size());
            final List<SimpleEntity> updated = new ArrayList<>(items.size());
            final List<SimpleEntity> deleted = new ArrayList<>(items.size());
            for (final SimpleEntity item : items) {
                final boolean racked = shouldTrack(item);
                // Four cases: tracked and still eligible goes to updated; tracked but no longer
                // eligible is removed and reported deleted; untracked but now eligible is added
                // and reported created; untracked and ineligible is ignored. For example, a
                // tracked contact whose user has gained a relation is removed here.
                if (hasContact(item)) {
                    if (racked) {
                        updated.add(item);
                    } else {
                        collaboratorsById.remove(item.getId());
                        deleted.add(item);
                    }
                    continue;
                }
                if (racked) {
                    collaboratorsById.put(item.getId(), item);
                    created.add(item);
                }
            }
            Log.d(TAG, "Contacts updated, collaborators created={}, updated={}, deleted={}",
                    CollectionUtils.join(created), CollectionUtils.join(updated), CollectionUtils.join(deleted));
            // Created, updated and deleted go out in that order; the notify methods skip empty
            // lists, so a batch of only ignored items sends nothing.
            notifyCreated(created);
            notifyUpdated(updated);
            notifyDeleted(deleted);
        }

        @Override
        public void onItemsLoaded(Collection<SimpleEntity> items) {

        }

        @Override
        public void onItemsCreated(Collection<SimpleEntity> items) {
            final List<SimpleEntity> created = new ArrayList<>(items.size());
            for (final SimpleEntity item : items) {
                // Only eligible contacts enter the map; the rest of the batch is dropped without
                // an event.
                if (shouldTrack(item)) {
                    collaboratorsById.put(item.getId(), item);
                    created.add(item);
                }
            }
            Log.d(TAG, "Contacts created, collaborators created={}", CollectionUtils.join(created));
            notifyCreated(created);
        }

        @Override
        public void onItemsDeleted(Collection<SimpleEntity> items) {
            final List<SimpleEntity> deleted = new ArrayList<>(items.size());
            for (final SimpleEntity item : items) {
                // Removal by id doubles as the membership test, so contacts that were never
                // tracked produce no delete event.
                final SimpleEntity removed = collaboratorsById.remove(item.getId());
                if (removed != null) {
                    deleted.add(removed);
                }
            }
            Log.d(TAG, "Contacts deleted, collaborators deleted={}", CollectionUtils.join(deleted));
            notifyDeleted(deleted);
        }
    };

    /**
     * Relation events change eligibility: a new relation for a user hides that user's contact, and
     * a removed relation can bring it back; update and load batches are not acted on.
     */
    private final RepositoryListener<UserRelation> relationsListener = new RepositoryListener<UserRelation>() {
        @Override
        public void onItemsUpdated(Collection<UserRelation> items) {

        }

        @Override
        public void onItemsLoaded(Collection<UserRelation> items) {

        }

        @Override
        public void onItemsCreated(Collection<UserRelation> items) {
            final List<SimpleEntity> deleted = new ArrayList<>(items.size());
            for (final UserRelation item : items) {
                // A relation carries a user id, which the contact cache maps to the contact; users
                // with no cached contact are skipped.
                final SimpleEntity found = contactSource.findByKey(item.getUserId());
                if (found == null) {
                    continue;
                }
                final SimpleEntity removed = collaboratorsById.remove(found.getId());
                if (removed != null) {
                    deleted.add(found);
                }
            }
            Log.d(TAG, "Relations created, collaborators deleted={}", CollectionUtils.join(deleted));
            notifyDeleted(deleted);
        }

        @Override
        public void onItemsDeleted(Collection<UserRelation> items) {
            final List<SimpleEntity> created = new ArrayList<>(items.size());
            for (final UserRelation item : items) {
                final SimpleEntity found = contactSource.findByKey(item.getUserId());
                // A contact comes back only if it is cached, eligible under the relations and
                // permissions that now hold, and not already tracked, so a repeated relation
                // delete does not report it twice.
                if (found == null || !shouldTrack(found) || collaboratorsById.containsKey(found.getId())) {
                    continue;
                }
                collaboratorsById.put(found.getId(), found);
                created.add(found);
            }
            Log.d(TAG, "Relations deleted, collaborators created={}", CollectionUtils.join(created));
            notifyCreated(created);
        }
    };

    /**
     * Loading runs in the constructor, so an instance is registered on both caches and filled as
     * soon as it exists.
     */
    ContactManager(RelationCache relationSource, ContactCache contactSource) {
        this.contactSource = contactSource;
        this.relationSource = relationSource;
        load();
    }

    private void notifyCreated(Collection<SimpleEntity> items) {
        if (CollectionUtils.isEmpty(items)) {
            return;
        }
        // Iterates over a copy of the listener set so a callback may add or remove listeners; each
        // listener also gets its own copy of the batch.
        for (final RepositoryListener<SimpleEntity> listener :
                new ArrayList<>(listeners)) {
            listener.onItemsCreated(new ArrayList<>(items));
        }
    }

    private boolean shouldTrack(SimpleEntity contact) {
        // A relation for the user always excludes the contact, whatever the permissions; otherwise
        // allowed permissions admit every contact, and guests are admitted either way.
        if (relationSource.findByKey(contact.getUserId()) != null) {
            return false;
        }
        final MyProfile profile = MyProfileInteractorImpl.getInstance();
        return profile.getPermissions().isAllowed() || contact.isGuest();
    }

    private void notifyDeleted(Collection<SimpleEntity> items) {
        if (CollectionUtils.isEmpty(items)) {
            return;
        }
        for (final RepositoryListener<SimpleEntity> listener :
                new ArrayList<>(listeners)) {
            listener.onItemsDeleted(new ArrayList<>(items));
        }
    }

    private void notifyUpdated(Collection<SimpleEntity> items) {
        if (CollectionUtils.isEmpty(items)) {
            return;
        }
        for (final RepositoryListener<SimpleEntity> listener :
                new ArrayList<>(listeners)) {
            listener.onItemsUpdated(new ArrayList<>(items));
        }
    }

    private void load() {
        // Listeners are registered before the scan of current items; initialized is set last, so
        // addListener replays contacts only once the map is filled.
        contactSource.addListener(contactsListener);
        relationSource.addListener(relationsListener);
        for (final SimpleEntity contact : contactSource.getItems()) {
            if (shouldTrack(contact)) {
                collaboratorsById.put(contact.getId(), contact);
            }
        }
        initialized = true;
    }

    SimpleEntity getContact(String userId) {
        // Goes through the contact cache to turn a user id into an entity id; returns null when
        // the cache has no such user or the contact is not tracked.
        final EntityBase candidate = contactSource.findByKey(userId);
        return candidate == null ? null : collaboratorsById.get(candidate.getId());
    }

    boolean hasContact(User contact) {
        return getContact(contact.getUserId()) != null;
    }

    /**
     * Empties the shared contact cache as well as the tracked map and listeners; with initialized
     * false, a listener added afterwards is stored but gets no onItemsLoaded call.
     */
    void close() {
        relationSource.removeListener(relationsListener);
        contactSource.removeListener(contactsListener);
        contactSource.clear();
        collaboratorsById.clear();
        listeners.clear();
        initialized = false;
    }

    /**
     * A listener added after the first load gets the tracked contacts at once.
     */
    void addListener(RepositoryListener<SimpleEntity> listener) {
        // Null and already registered listeners are ignored, so the replay goes only to a newly
        // added listener.
        if (listener != null && listeners.add(listener) && initialized) {
            listener.onItemsLoaded(getContacts());
        }
    }

    void removeListener(RepositoryListener<SimpleEntity> listener) {
        listeners.remove(listener);
    }

    List<SimpleEntity> getContacts() {
        // Returns a new list, so callers can change it without touching the map.
        return new ArrayList<>(collaboratorsById.values());
    }
}
