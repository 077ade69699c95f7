package standin.core;

import static standin.core.Boards.board;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in core, part 7: a workspace's to-dos (request types sent by app.binder.BinderTodoListInteractor
 * and TodoProfileInteractor). A to-do is a board's "todos" item with the properties app.model.Task2
 * reads (name, note, creator and assignee as member ids, is_completed, is_marked, due_date,
 * my_reminder_time...); what happens to it is told in the board's chat with a to-do feed (600
 * added, 602 updated, 603 deleted, 604 assigned, 605 commented, 607 due date, 608 completed, 609
 * reopened; is_todo_feed, Feed2.isTodoFeed) unless the request suppresses the feed; those feeds are also the to-do's
 * "todo_activities". Each names the to-do as it stood when the feed was made (activity_todo: a copy of it, a
 * "todo_states" item); an assigned feed names the assignee's member (effected_users), as Feed2.getEffectedUsers
 * reads it. An assigned to-do is one of its assignee's action items (item_type todo, InboxViewModel.addTodo).
 * Its comments are "todo_comments" items.
 * SUBSCRIBE_BOARD_TODO subscribers get {event: [{name: TODO_UPDATED | TODO_DELETED | TODO_REMINDER_UPDATED}]}.
 * Its attachments are "todo_references" items naming a file or page. CREATE_TODO's answer (todo_id) is in the
 * call's pending result too, as the core makes the to-do locally first (an "offline" create reads it there).
 * A to-do left as a message for a live-chat channel (ACD_SR_LEAVE_MESSAGE) is copied, with its attached files,
 * into a service-request board.
 */
final class Todos {

    static final int FEED_ADDED = 600;
    static final int FEED_UPDATED = 602;
    static final int FEED_DELETED = 603;
    static final int FEED_ASSIGNED = 604;
    static final int FEED_COMMENTED = 605;
    static final int FEED_DUE_DATE = 607;
    static final int FEED_COMPLETED = 608;
    static final int FEED_REOPENED = 609;

    private Todos() {
    }

    static void install(Core c) {
        Core.Handler lists = c.handlers.get("RETRIEVE_LIST");
        c.handlers.put("RETRIEVE_LIST", r -> {
            if ("todo_activities".equals(r.str("property"))) {
                activities(c, r);
            } else if ("reference_files".equals(r.str("property"))) {
                referenceFiles(c, r);
            } else {
                lists.handle(r);
            }
        });
        c.handlers.put("CREATE_TODO", r -> {
            Store.Obj b = board(c, r);
            if (b == null) {
                return;
            }
            long now = System.currentTimeMillis();
            Store.Item t = c.store.addItem(b, "todos", c.store.newId("T"));
            t.put("name", r.str("name")).put("note", r.str("note")).put("creator", Boards.member(b, c.userId).id)
                    .put("editable_editor_type", r.opt("editable_editor_type"))
                    .put("completable_editor_type", r.opt("completable_editor_type"))
                    .put("is_completed", false).put("binder_id", b.id).put("sequence", b.list("todos").size())
                    .put("created_time", now).put("updated_time", now).put("comment_count", 0);
            c.changed(b, t, "ADD");
            feed(c, b, t, FEED_ADDED);
            r.doneLocally(Core.obj("todo_id", t.id));
        });
        c.handlers.put("UPDATE_TODO", r -> {
            Store.Obj b = board(c, r);
            Store.Item t = b == null ? null : todo(b, r.itemId, r);
            if (t == null) {
                return;
            }
            int type = FEED_UPDATED;
            if (r.data.has("is_complete")) {
                boolean done = r.data.optBoolean("is_complete");
                type = done ? FEED_COMPLETED : FEED_REOPENED;
                t.put("is_completed", done).put("detail_status", r.opt("detail_status"));
            }
            if (r.data.has("due_time")) {
                type = FEED_DUE_DATE;
                t.put("due_date", r.opt("due_time"));
            }
            if (r.data.has("is_favorite")) {
                t.put("is_marked", r.opt("is_favorite"));
            }
            t.putAll(r.data, "is_complete", "detail_status", "due_time", "is_favorite");
            updated(c, b, t, r.data.has("is_favorite") && r.data.length() == 1 ? 0 : type, r);
            r.done(null);
        });
        c.handlers.put("TODO_SET_REMINDER", r -> {
            Store.Obj b = board(c, r);
            Store.Item t = b == null ? null : todo(b, r.itemId, r);
            if (t == null) {
                return;
            }
            t.put("my_reminder_time", r.opt("reminder_time"));
            c.changed(b, t, "UPDATE");
            event(c, b, t, "TODO_REMINDER_UPDATED");
            r.done(null);
        });
        c.handlers.put("ASSIGN_TODO", r -> {
            Store.Obj b = board(c, r);
            Store.Item t = b == null ? null : todo(b, r.itemId, r);
            if (t == null) {
                return;
            }
            if (!assign(c, b, t, r.str("assignee_user_id"), r.str("assignee_item_id"), r)) {
                return;
            }
            r.done(null);
        });
        // Hands to-dos over to another assignee (TodoProfileInteractor: data todos [{item_id}], to_user);
        // actions' steps (transactions [{item_id, steps}]) go to Transactions.transfer, e-sign signers
        // (esigns [{item_id, signees}]) to Files.transferSignees.
        c.handlers.put("TRANSFER_ACTIONS", r -> {
            Store.Obj b = board(c, r);
            JSONArray items = r.data.optJSONArray("todos");
            if (b == null) {
                return;
            }
            if (items == null && r.data.has("transactions")) {
                Transactions.transfer(c, b, r);
                return;
            }
            if (items == null && r.data.has("esigns")) {
                Files.transferSignees(c, b, r);
                return;
            }
            if (items == null) {
                r.fail(400, "nothing to transfer");
                return;
            }
            List<Store.Item> todos = new ArrayList<>();
            for (int k = 0; k < items.length(); k++) {
                Store.Item t = todo(b, items.getJSONObject(k).optString("item_id"), r);
                if (t == null) {
                    return;
                }
                todos.add(t);
            }
            for (Store.Item t : todos) {
                if (!assign(c, b, t, r.str("to_user"), null, r)) {
                    return;
                }
            }
            r.done(null);
        });
        c.handlers.put("DELETE_TODO", r -> {
            Store.Obj b = board(c, r);
            Store.Item t = b == null ? null : todo(b, r.str("todo_id"), r);
            if (t == null) {
                return;
            }
            t.put("is_deleted", true);
            c.changed(b, t, "DELETE");
            event(c, b, t, "TODO_DELETED");
            Boards.addFeed(c, b, c.userId, FEED_DELETED, "todo", t.id, "activity_todo", t.id);
            r.done(null);
        });
        c.handlers.put("BOARD_COPY_TODO", r -> {
            Store.Obj b = board(c, r);
            Store.Item from = b == null ? null : todo(b, r.str("todo_id"), r);
            Store.Obj to = c.store.obj(r.str("to_board_id"));
            if (from == null) {
                return;
            }
            if (to == null || !"board".equals(to.type) || Boards.member(to, c.userId) == null) {
                r.fail(404, "board not found");
                return;
            }
            Store.Item assignee = r.str("assignee_user_id") == null ? null
                    : Boards.member(to, r.str("assignee_user_id"));
            Store.Item t = copy(c, from, to, Boards.member(to, c.userId), assignee, r.opt("due_time"), r.opt("reminder_time"));
            feed(c, to, t, FEED_ADDED);
            // the form's assignee is its first assignment, told as ASSIGN_TODO tells one after CREATE_TODO
            if (assignee != null) {
                feed(c, to, t, FEED_ASSIGNED, "effected_users", new JSONArray().put(assignee.id));
            }
            r.done(Core.obj("todo_id", t.id));
        });
        c.handlers.put("SUBSCRIBE_BOARD_TODO", r -> {
            Store.Obj b = board(c, r);
            if (b != null && todo(b, r.itemId, r) != null) {
                r.keep("TODO", b.id, null, r.itemId);
            }
        });
        c.handlers.put("UNSUBSCRIBE_BOARD_TODO", r -> {
            c.subs.values().removeIf(s -> s.handle == r.handle && "TODO".equals(s.kind)
                    && s.objectId.equals(r.objectId) && s.itemId.equals(r.itemId));
            r.done(null);
        });
        c.handlers.put("CREATE_TODO_COMMENT", r -> comment(c, r));
        c.handlers.put("UPLOAD_TODO_COMMENT", r -> comment(c, r));
        c.handlers.put("UPDATE_TODO_COMMENT", r -> {
            Store.Obj b = board(c, r);
            Store.Item m = b == null ? null : b.item(r.itemId);
            if (b == null) {
                return;
            }
            if (m == null || !"todo_comments".equals(m.list)) {
                r.fail(404, "comment not found");
                return;
            }
            m.putAll(r.data).put("updated_time", System.currentTimeMillis());
            Store.Item t = b.item(m.str("parent"));
            for (Store.Item f : b.list("feeds")) {
                if (m.id.equals(f.str("todo_comment"))) {
                    f.put("updated_time", System.currentTimeMillis());
                    c.changed(b, f, "UPDATE");
                    activity(c, b, t, f, "UPDATE");
                }
            }
            r.done(null);
        });
        c.handlers.put("DELETE_TODO_COMMENT", r -> {
            Store.Obj b = board(c, r);
            Store.Item t = b == null ? null : todo(b, r.itemId, r);
            if (t == null) {
                return;
            }
            Store.Item m = b.item(r.str("comment_id"));
            if (m == null || !"todo_comments".equals(m.list)) {
                r.fail(404, "comment not found");
                return;
            }
            m.put("is_deleted", true);
            c.store.removeItem(b, m.id);
            t.put("comment_count", Lists.items(b, "todo_comments", t.id).size());
            for (Store.Item f : b.list("feeds")) {
                if (m.id.equals(f.str("todo_comment"))) {
                    f.put("is_deleted", true).put("updated_time", System.currentTimeMillis());
                    c.changed(b, f, "UPDATE");
                    activity(c, b, t, f, "UPDATE");
                }
            }
            updated(c, b, t, 0, r);
            r.done(null);
        });
        // Attachments of a to-do (TodoProfileInteractor.addMembers): one "todo_references" item
        // inside it per file or page sent, naming it (reference_file, FILE or PAGE).
        c.handlers.put("TODO_CREATE_REFERENCE", r -> {
            Store.Obj b = board(c, r);
            Store.Item t = b == null ? null : todo(b, r.itemId, r);
            if (t == null) {
                return;
            }
            List<Store.Item> targets = new ArrayList<>();
            List<String> types = new ArrayList<>();
            for (String[] kind : new String[][]{{"files", "FILE"}, {"pages", "PAGE"}}) {
                JSONArray ids = r.data.optJSONArray(kind[0]);
                for (int k = 0; ids != null && k < ids.length(); k++) {
                    Store.Item i = b.item(ids.getString(k));
                    if (i == null || !kind[0].equals(i.list)) {
                        r.fail(404, "file or page not found");
                        return;
                    }
                    targets.add(i);
                    types.add(kind[1]);
                }
            }
            for (int k = 0; k < targets.size(); k++) {
                reference(c, b, t, targets.get(k).id, types.get(k));
            }
            updated(c, b, t, FEED_UPDATED, r);
            r.done(null);
        });
        c.handlers.put("TODO_DELETE_REFERENCE", r -> {
            Store.Obj b = board(c, r);
            Store.Item t = b == null ? null : todo(b, r.itemId, r);
            JSONArray ids = r.data.optJSONArray("todo_references");
            if (t == null) {
                return;
            }
            for (int k = 0; ids != null && k < ids.length(); k++) {
                Store.Item ref = b.item(ids.getString(k));
                if (ref != null && "todo_references".equals(ref.list) && t.id.equals(ref.str("parent"))) {
                    c.store.removeItem(b, ref.id);
                    c.changed(b, ref, "DELETE");
                }
            }
            updated(c, b, t, FEED_UPDATED, r);
            r.done(null);
        });
        // The ACD "leave a message" (app.collab.AcdManager.leaveMessage): the to-do the user wrote
        // in a temporary board (temp_board_id: that board, or the user's own user board of it;
        // todo_sequence) becomes a service request of the live-chat routing channel: a new board of
        // that channel (is_acd, routing_channel) owned by the user, holding a copy of the to-do.
        c.handlers.put("ACD_SR_LEAVE_MESSAGE", r -> {
            Store.Obj me = c.store.obj(c.userId);
            String tempId = r.str("temp_board_id");
            Store.Obj temp = c.store.obj(tempId);
            if (me != null && temp == null && tempId != null && me.item(tempId) != null) {
                temp = c.store.obj(me.item(tempId).str("board_id"));
            }
            if (me == null || temp == null || !"board".equals(temp.type) || Boards.member(temp, c.userId) == null) {
                r.fail(404, "board not found");
                return;
            }
            Store.Item todo = null;
            for (Store.Item t : Lists.items(temp, "todos", null)) {
                if (Store.asLong(t.props.get("sequence")) == r.data.optLong("todo_sequence", -1)) {
                    todo = t;
                }
            }
            if (todo == null) {
                r.fail(404, "to-do not found");
                return;
            }
            long now = System.currentTimeMillis();
            Store.Obj sr = c.store.create(c.store.newId("B"), "board");
            sr.self().put("id", sr.id).put("name", todo.str("name")).put("is_acd", true)
                    .put("routing_channel", r.opt("routing_channel")).put("owner", me.id)
                    .put("created_time", now).put("updated_time", now);
            Boards.addMember(c, sr, me, Boards.OWNER);
            Boards.userBoard(c, sr, me).put("is_acd", true).put("routing_channel", r.opt("routing_channel"));
            Store.Item t = c.store.addItem(sr, "todos", c.store.newId("T"));
            t.props.putAll(todo.props);
            t.put("creator", Boards.member(sr, c.userId).id).put("assignee", null).put("binder_id", sr.id)
                    .put("sequence", sr.list("todos").size()).put("created_time", now).put("updated_time", now);
            t.put("comment_count", 0);
            c.changed(sr, t, "ADD");
            // Its attached files go with it, copied into the new board.
            for (Store.Item ref : Lists.items(temp, "todo_references", todo.id)) {
                Store.Item f = temp.item(ref.str("reference_file"));
                if (f != null && "files".equals(f.list)) {
                    reference(c, sr, t, Files.copy(c, temp, f, sr, null, f.str("name")).id, "FILE");
                }
            }
            feed(c, sr, t, FEED_ADDED);
            r.done(Core.obj("board_id", sr.id, "todo_sequence", t.props.get("sequence")));
        });
    }

    private static Store.Item todo(Store.Obj b, String id, Core.Req r) {
        Store.Item t = id == null ? null : b.item(id);
        if (t == null || !"todos".equals(t.list)) {
            r.fail(404, "to-do not found");
            return null;
        }
        return t;
    }

    /** Assigns a to-do to a member, found by user id or member id; none clears the assignee. */
    private static boolean assign(Core c, Store.Obj b, Store.Item t, String userId, String memberId, Core.Req r)
            throws JSONException {
        Store.Item m = userId != null ? Boards.member(b, userId) : memberId == null ? null : b.item(memberId);
        if ((userId != null || memberId != null) && (m == null || !"users".equals(m.list))) {
            r.fail(404, "assignee is not a member");
            return false;
        }
        t.put("assignee", m == null ? null : m.id);
        // Its first assignment (whose feed the app leaves out of the to-do's activities) is told by its creation feed:
        // that feed's copy of the to-do takes the assignee; a later one leaves it.
        if (m != null && b.list("feeds").stream().noneMatch(f -> t.id.equals(f.str("todo"))
                && Store.asLong(f.props.get("type")) == FEED_ASSIGNED)) {
            for (Store.Item f : b.list("feeds")) {
                if (t.id.equals(f.str("todo")) && Store.asLong(f.props.get("type")) == FEED_ADDED
                        && b.item(f.str("activity_todo")).str("assignee") == null) {
                    b.item(f.str("activity_todo")).put("assignee", m.id);
                }
            }
        }
        actionItem(c, b, t, m);
        updated(c, b, t, FEED_ASSIGNED, r, "effected_users", m == null ? null : new JSONArray().put(m.id));
        return true;
    }

    /**
     * A duplicated workspace's to-dos (DUPLICATE_BOARD): the copy (to) gets an open one for each to-do of
     * the board it copies, made by its owner (member owner); with set_assignee_to_owner (toOwner) each is
     * the owner's, else it keeps its assignee if he is in the copy. An assigned one is his action item.
     */
    static void duplicate(Core c, Store.Obj from, Store.Obj to, Store.Item owner, boolean toOwner) {
        for (Store.Item f : from.list("todos")) {
            if (Store.asBool(f.props.get("is_deleted"))) {
                continue;
            }
            Store.Item was = from.item(f.str("assignee"));
            Store.Item assignee = toOwner ? owner : was == null ? null : Boards.member(to, was.str("user_id"));
            copy(c, f, to, owner, assignee, f.props.get("due_date"), null);
        }
    }

    /**
     * An open copy of to-do from in board to, made by member creator and assigned to member assignee (or no one),
     * due as given; an assigned one is his action item.
     */
    private static Store.Item copy(Core c, Store.Item from, Store.Obj to, Store.Item creator, Store.Item assignee,
                                   Object due, Object reminder) {
        long now = System.currentTimeMillis();
        Store.Item t = c.store.addItem(to, "todos", c.store.newId("T"));
        for (String k : new String[]{"name", "note", "editable_editor_type", "completable_editor_type"}) {
            t.put(k, from.props.get(k));
        }
        t.put("creator", creator.id).put("is_completed", false).put("binder_id", to.id)
                .put("sequence", to.list("todos").size()).put("created_time", now).put("updated_time", now)
                .put("comment_count", 0).put("due_date", due).put("my_reminder_time", reminder)
                .put("assignee", assignee == null ? null : assignee.id);
        c.changed(to, t, "ADD");
        actionItem(c, to, t, assignee);
        return t;
    }

    /** The to-do is one of its assignee's (member m's) action items (item_type todo), stamped as an action is. */
    private static void actionItem(Core c, Store.Obj b, Store.Item t, Store.Item m) {
        Store.Obj user = m == null ? null : c.store.obj(m.str("user_id"));
        if (user != null) {
            Transactions.addActionItem(c, b, user, t.id, "todo");
        }
    }

    /** A to-do changed: its list's and its own subscribers hear of it, and the chat with a feed. */
    private static void updated(Core c, Store.Obj b, Store.Item t, int feedType, Core.Req r, Object... more)
            throws JSONException {
        t.put("updated_time", System.currentTimeMillis());
        c.changed(b, t, "UPDATE");
        event(c, b, t, "TODO_UPDATED");
        if (feedType != 0 && !r.options.optBoolean("supress_feed")) {
            feed(c, b, t, feedType, more);
        }
    }

    private static Store.Item feed(Core c, Store.Obj b, Store.Item t, int type, Object... more) throws JSONException {
        Object[] props = new Object[more.length + 6];
        props[0] = "todo";
        props[1] = t.id;
        props[2] = "is_todo_feed";
        props[3] = true;
        props[4] = "activity_todo";
        // The feed's to-do as it is now: a copy kept apart ("todo_states"), which later changes leave as it was.
        Store.Item was = c.store.addItem(b, "todo_states", c.store.newId("T"));
        was.props.putAll(t.props);
        props[5] = was.id;
        System.arraycopy(more, 0, props, 6, more.length);
        Store.Item f = Boards.addFeed(c, b, c.userId, type, props);
        activity(c, b, t, f, "ADD");
        return f;
    }

    private static void comment(Core c, Core.Req r) throws JSONException {
        Store.Obj b = board(c, r);
        Store.Item t = b == null ? null : todo(b, r.itemId, r);
        if (t == null) {
            return;
        }
        long now = System.currentTimeMillis();
        Store.Item m = c.store.addItem(b, "todo_comments", c.store.newId("C"));
        m.putAll(r.data).put("parent", t.id).put("actor", Boards.member(b, c.userId).id).put("created_time", now)
                .put("updated_time", now).put("has_media", r.str("path") != null);
        t.put("comment_count", Lists.items(b, "todo_comments", t.id).size());
        updated(c, b, t, 0, r);
        feed(c, b, t, FEED_COMMENTED, "todo_comment", m.id);
        r.done(Core.obj("item_id", m.id));
    }

    private static Store.Item reference(Core c, Store.Obj b, Store.Item t, String targetId, String type) {
        return reference(c, b, "todo_references", "TR", t, targetId, type);
    }

    /** One item of that list of references inside t (a to-do's or an e-sign file's attachment) naming the target. */
    static Store.Item reference(Core c, Store.Obj b, String list, String idPrefix, Store.Item t, String targetId, String type) {
        long now = System.currentTimeMillis();
        Store.Item ref = c.store.addItem(b, list, c.store.newId(idPrefix));
        ref.put("parent", t.id).put("reference_file", targetId).put("reference_type", type)
                .put("creator", Boards.member(b, c.userId).id).put("sequence", b.list(list).size())
                .put("created_time", now).put("updated_time", now);
        c.changed(b, ref, "ADD");
        return ref;
    }

    /** RETRIEVE_LIST reference_files of a to-do's (or an action's, an e-sign file's) attachment: [{id, type FILE | PAGE}]. */
    private static void referenceFiles(Core c, Core.Req r) throws JSONException {
        Store.Obj b = c.store.obj(r.objectId);
        Store.Item ref = b == null ? null : b.item(r.itemId);
        if (ref == null || !"todo_references".equals(ref.list) && !"transaction_references".equals(ref.list)
                && !"signature_references".equals(ref.list)) {
            r.refuse(404, "object not found");
            return;
        }
        JSONArray rows = new JSONArray();
        if (b.item(ref.str("reference_file")) != null) {
            rows.put(Core.obj("id", ref.str("reference_file"), "type", ref.str("reference_type")));
        }
        r.now(new JSONObject().put("reference_files", rows));
    }

    /** RETRIEVE_LIST todo_activities of a to-do: the board's feeds about it, kept open when asked. */
    private static void activities(Core c, Core.Req r) throws JSONException {
        Store.Obj b = c.store.obj(r.objectId);
        Store.Item t = b == null ? null : b.item(r.itemId);
        if (t == null || !"todos".equals(t.list)) {
            r.refuse(404, "object not found");
            return;
        }
        if (r.subscribe()) {
            c.subs.put(r.id, new Core.Sub(r.id, r.handle, "TODO_ACTIVITIES", b.id, null, t.id));
        }
        JSONArray rows = new JSONArray();
        for (Store.Item f : b.list("feeds")) {
            if (t.id.equals(f.str("todo"))) {
                rows.put(Lists.row(f));
            }
        }
        r.now(new JSONObject().put("todo_activities", rows));
    }

    private static void activity(Core c, Store.Obj b, Store.Item t, Store.Item f, String operation)
            throws JSONException {
        for (Core.Sub s : c.subs("TODO_ACTIVITIES")) {
            if (t != null && b.id.equals(s.objectId) && t.id.equals(s.itemId)) {
                JSONObject row = Lists.row(f).put("operation", operation);
                c.push(s, new JSONObject().put("todo_activities", new JSONArray().put(row)));
            }
        }
    }

    private static void event(Core c, Store.Obj b, Store.Item t, String name) throws JSONException {
        for (Core.Sub s : c.subs("TODO")) {
            if (b.id.equals(s.objectId) && t.id.equals(s.itemId)) {
                JSONObject e = new JSONObject().put("name", name);
                c.push(s, new JSONObject().put("event", new JSONArray().put(e)));
            }
        }
    }
}
