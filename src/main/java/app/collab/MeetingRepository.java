/*
 * Turns the entries of the user's synced "meets" list into meet binders, each holding only the
 * entry's id, with the user's id as its object id. parseItems builds the whole list from a
 * snapshot. applyChanges then edits the inherited items list in place, matching each change to a
 * held binder by id and reporting it as created, updated or deleted.
 */
package app.collab;

import api.Remote;
import api.json.JsonWrapper;
import app.model.UserBinder;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Keeps the user's meets (the user's "meets" list, one meet binder per entry) for the dashboard's
 * upcoming-meet list: getItems() and the ChangeListener events of the subscription.
 */
public final class MeetingRepository extends SyncedListManager<UserBinder> {

    MeetingRepository(Remote.ApiClient session) {
        super(session, session.getUserId(), "meets");
    }

    /**
     * Every binder is made here, so a snapshot and later changes give binders of the same shape.
     */
    private UserBinder meetOf(String id) {
        UserBinder meet = new UserBinder();
        meet.setId(id);
        meet.setObjectId(userId);
        return meet;
    }

    @Override
    protected Collection<UserBinder> parseItems(Collection<JsonWrapper> jsonItems) {
        Collection<UserBinder> meets = new ArrayList<>();
        for (JsonWrapper item : jsonItems) {
            meets.add(meetOf(item.getString("id")));
        }
        return meets;
    }

    /** ADD = created, UPDATE = updated (added when not held yet), DELETE = dropped. */
    @Override
    protected void applyChanges(Collection<JsonWrapper> changes, Collection<UserBinder> created,
                                Collection<UserBinder> updated, Collection<UserBinder> deleted) {
        for (JsonWrapper item : changes) {
            String id = item.getString("id");
            String operation = item.getString("operation");
            UserBinder held = null;
            // A linear search by id; binders without an id never match.
            for (UserBinder meet : items) {
                if (meet.getId() != null && meet.getId().equals(id)) {
                    held = meet;
                    break;
                }
            }
            // A DELETE for an id not held is skipped and reported nowhere.
            if ("DELETE".equals(operation)) {
                if (held != null) {
                    items.remove(held);
                    deleted.add(held);
                }
            } else if (held != null) {
                updated.add(held);
            } else {
                UserBinder meet = meetOf(id);
                items.add(meet);
                created.add(meet);
            }
        }
    }
}
