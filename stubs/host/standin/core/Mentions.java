package standin.core;

import org.json.JSONArray;

import java.util.List;

/**
 * Stand-in core, part 18: where a user was @mentioned (app.binder.UserMentionsInteractorImpl and
 * AbsMentionsInteractor, the mentions list of the client's dashboard). A message sent with
 * mentioned_user_ids (CREATE_COMMENT, BinderFeedsInteractor.sendTextMessage) records, for each
 * mentioned member of the workspace other than its sender, one mention of that workspace in the
 * member's list "mentionmes". A mention is an object of its own (its id is what the app calls the
 * mention_board_id) that reads as the workspace it was made in, but for its own properties: its
 * "last_feed" (the latest feed that mentioned the user there, which the app reads under the
 * mention's id), its created_time and updated_time. GET_MENTIONMES_BY_PAGINATION pages the list,
 * latest first ({mentionmes: [{id}], next_page_start}); USER_REMOVE_MENTIONME removes one,
 * USER_REMOVE_MENTIONMES those made up to before_time; the list's subscribers are told each change.
 */
final class Mentions {

    private Mentions() {
    }

    static void install(Core c) {
        c.handlers.put("GET_MENTIONMES_BY_PAGINATION", r -> {
            Store.Obj me = c.store.obj(r.objectId);
            if (me == null || !me.id.equals(c.userId)) {
                r.fail(401, "not signed in");
                return;
            }
            List<Store.Item> all = me.list("mentionmes");
            all.sort((a, b) -> Long.compare(Store.asLong(b.props.get("updated_time")),
                    Store.asLong(a.props.get("updated_time"))));
            int start = Math.max(0, r.data.optInt("start", 0));
            int count = r.data.optInt("count", all.size());
            JSONArray page = new JSONArray();
            for (int k = start; k < all.size() && k < start + count; k++) {
                page.put(Core.obj("id", all.get(k).id));
            }
            r.done(Core.obj("mentionmes", page, "next_page_start", start + page.length()));
        });
        c.handlers.put("USER_REMOVE_MENTIONME", r -> {
            Store.Obj me = c.store.obj(r.objectId);
            Store.Item mention = me == null ? null : me.item(r.str("mention_board_id"));
            if (me == null || !me.id.equals(c.userId) || mention == null || !"mentionmes".equals(mention.list)) {
                r.fail(404, "mention not found");
                return;
            }
            remove(c, me, mention);
            r.done(null);
        });
        c.handlers.put("USER_REMOVE_MENTIONMES", r -> {
            Store.Obj me = c.store.obj(r.objectId);
            if (me == null || !me.id.equals(c.userId)) {
                r.fail(401, "not signed in");
                return;
            }
            long before = r.data.optLong("before_time", Long.MAX_VALUE);
            for (Store.Item mention : me.list("mentionmes")) {
                if (Store.asLong(mention.props.get("created_time")) <= before) {
                    remove(c, me, mention);
                }
            }
            r.done(null);
        });
    }

    /** A message (its feed) was sent in a board mentioning these users: each member mentioned gets it. */
    static void mentioned(Core c, Store.Obj board, Store.Item feed, JSONArray userIds) {
        for (int k = 0; userIds != null && k < userIds.length(); k++) {
            Store.Obj u = c.store.obj(userIds.optString(k));
            if (u == null || u.id.equals(c.userId) || Boards.member(board, u.id) == null) {
                continue;
            }
            long now = System.currentTimeMillis();
            Store.Item item = null;
            for (Store.Item i : u.list("mentionmes")) {
                Store.Obj m = c.store.obj(i.id);
                if (m != null && board.id.equals(m.self().str("board_id"))) {
                    item = i;
                }
            }
            String operation = item == null ? "ADD" : "UPDATE";
            if (item == null) {
                Store.Obj m = c.store.create(c.store.newId("MM"), "mention");
                m.self().put("board_id", board.id).put("created_time", now);
                item = c.store.addItem(u, "mentionmes", m.id).put("created_time", now);
            }
            c.store.obj(item.id).self().put("last_feed", feed.id).put("updated_time", now);
            item.put("updated_time", now);
            c.changed(u, item, operation);
        }
    }

    /**
     * The object a property is read from: a mention's own properties from the mention, the rest (its
     * feeds, members, name...) from the workspace it was made in.
     */
    static String viewed(Core c, String objectId, String itemId, String name) {
        Store.Obj o = c.store.obj(objectId);
        if (o == null || !"mention".equals(o.type)
                || (itemId == null || itemId.isEmpty()) && o.self().props.containsKey(name)) {
            return objectId;
        }
        return o.self().str("board_id");
    }

    private static void remove(Core c, Store.Obj user, Store.Item mention) {
        c.store.removeItem(user, mention.id);
        c.changed(user, mention, "DELETE");
        c.store.remove(mention.id);
    }
}
