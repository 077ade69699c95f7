/*
 * Mirrors the user's "action_items" list as binders keyed by record id, with the same snapshot and
 * change handling as the ACD list, and adds the accessor and listener names screens call. The two
 * relation lookups read from the shared RelationManager and return null while it is absent.
 */
package app.collab;

import api.Remote.ApiClient;
import api.json.JsonWrapper;
import app.model.UserBinder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class ActionItemCache extends SyncedListManager<UserBinder> {

	ActionItemCache(ApiClient client) {
		super(client, client.getUserId(), "action_items");
	}

	@Override
	protected Collection<UserBinder> parseItems(Collection<JsonWrapper> arr) {
		// One binder per record, built from the current user id and the record's "id".
		Collection<UserBinder> binders = new ArrayList<UserBinder>();

		for (JsonWrapper obj : arr) {
			String binderId = obj.getString("id");
			UserBinder binder = new UserBinder(userId, binderId);
			binders.add(binder);
		}

		return binders;
	}

	@Override
	protected void applyChanges(Collection<JsonWrapper> arr,
	                            Collection<UserBinder> added, Collection<UserBinder> changed,
	                            Collection<UserBinder> removed) {
		for (JsonWrapper obj : arr) {
			String actionId = obj.getString("id");
			UserBinder action = new UserBinder(userId, actionId);

			final String op = obj.getString("operation");
			// An existing equal entry is reported as changed with the new instance and left
			// untouched in items; a new one is appended and reported as added.
			if ("ADD".equals(op) || "UPDATE".equals(op)) {
				if (items.contains(action)) {
                    changed.add(action);
				} else {
					items.add(action);
					added.add(action);
				}
			} else if ("DELETE".equals(op)) {
				// Removes every equal entry, so duplicates are all dropped and each is reported.
				Iterator<UserBinder> iter = items.iterator();
				while (iter.hasNext()) {
					UserBinder saved = iter.next();
					if (action.equals(saved)) {
						iter.remove();
						removed.add(saved);
					}
				}
			}
		}
	}


	// The names the screens use: the action items, their listeners, and the relation (client
	// connection) behind a board, which the RelationManager keeps.

	public java.util.List<UserBinder> getAllContacts() {
		return getItems();
	}

	public void addChangeListener(ChangeListener<UserBinder> listener) {
		addListener(listener);
	}

	public void removeChangeListener(ChangeListener<UserBinder> listener) {
		removeListener(listener);
	}

	public app.model.UserRelation getRelationForBoard(app.model.Board board) {
		// Null is returned instead of throwing when no RelationManager is available.
		RelationManager relations = MepCoreManager.getInstance().getSessionInfo();
		return relations == null ? null : relations.getRelationOf(board);
	}

	public app.model.UserRelation getRelationForBinder(UserBinder binder) {
		RelationManager relations = MepCoreManager.getInstance().getSessionInfo();
		return relations == null ? null : relations.getBoardRelation(binder);
	}
}
