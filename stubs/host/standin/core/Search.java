package standin.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in core, part 9: searching what the signed-in user can see (GLOBAL_SEARCH, sent by
 * app.binder.GlobalSearchInteractorImpl) and the workspaces shared with another user
 * (RETRIEVE_SHARED_BOARDS, app.binder.SharedBindersInteractorImpl) or with a team (team_id: the team
 * is a member, BizGroupInteractorImpl). The search looks, without
 * regard to case, at the names of the user's workspaces ("user_board") and at their messages
 * ("comment"; the app asks for them as "board_name" and "message"), files ("file"), e-sign files ("signature", category "esign"), actions
 * ("transaction", asked for by any of the action categories), to-dos ("todo") and, by topic or agenda, the
 * user's meetings ("session", his user board of the meet; the app asks for them as "meeting"), in the
 * categories asked for (one, a comma-separated list, or "all"/none for every one), within
 * from_time..to_time when given; "member" finds the workspaces with another member of that name or
 * email, and the data source "archived_boards" limits the search to the user's archived ones; board_id and creator
 * ("id,id,": workspaces, users) answer only what is in those workspaces, made by those users (a workspace by its owner). A file search (is_file_search) looks at file names alone; a
 * full-text search (is_full_text_search) also at the texts of the items (descriptions, notes,
 * subtitles). Each hit carries the text it was found in ("highlight"); the answer is one page of
 * the results (start_index, page_size) with the count of that page, by which the app moves on.
 * A workspace hit is the user board itself: its object is the user (item_object_id), as the app reads it.
 * The overview's aggregated searches (aggregate_filter_category) ask for files, or for the user's
 * actions by their state ("approval_my_turn", "todo_pending", "esign_completed"...: his turn, waiting
 * for others, finished), optionally only those he created (aggregate_filter_created_by_me) or
 * those assigned to him or to others (aggregate_filter_assigned_to).
 */
final class Search {

    private Search() {
    }

    static void install(Core c) {
        c.handlers.put("GLOBAL_SEARCH", r -> {
            Store.Obj me = c.store.obj(r.objectId);
            if (me == null || !me.id.equals(c.userId)) {
                r.fail(401, "not signed in");
                return;
            }
            String keyword = r.str("keyword") == null ? "" : r.str("keyword").toLowerCase(Locale.ROOT);
            // The overview's aggregated searches name their categories as aggregate_filter_category.
            String category = r.str("category") != null ? r.str("category")
                    : r.str("aggregate_filter_category") != null ? r.str("aggregate_filter_category") : "all";
            boolean actionStates = isActionStates(category);
            boolean fileSearch = r.data.optBoolean("is_file_search");
            boolean fullText = r.data.optBoolean("is_full_text_search");
            long from = r.data.optLong("from_time", 0);
            long to = r.data.optLong("to_time", Long.MAX_VALUE);
            List<JSONObject> found = new ArrayList<>();
            boolean archived = "archived_boards".equals(r.str("data_source"));
            List<String> boards = ids(r.str("board_id"));
            List<String> creators = ids(r.str("creator"));
            for (Store.Item ub : me.list("boards")) {
                Store.Obj b = c.store.obj(ub.str("board_id"));
                if (b == null || archived && !Store.asBool(ub.props.get("is_archive"))
                        || boards != null && !boards.contains(b.id)) {
                    continue;
                }
                if (actionStates) {
                    actionHits(found, me.id, ub, b, category, r.data.opt("aggregate_filter_created_by_me"),
                            r.str("aggregate_filter_assigned_to"));
                    continue;
                }
                if (!fileSearch && java.util.Arrays.asList(category.split(",")).contains("member")) {
                    for (Store.Item m : b.list("users")) {
                        if (!me.id.equals(m.str("user_id")) && (matches(m, "name", keyword, 0, Long.MAX_VALUE)
                                || matches(m, "email", keyword, 0, Long.MAX_VALUE))) {
                            found.add(result(ub, b, "user_board", null).put("item_object_id", me.id).put("highlight", m.str("name")));
                            break;
                        }
                    }
                }
                if (!fileSearch && (wanted(category, "user_board") || wanted(category, "board_name"))
                        && matches(b.self(), "name", keyword, from, to)) {
                    found.add(result(ub, b, "user_board", null).put("item_object_id", me.id).put("highlight", b.self().str("name")));
                }
                if (!fileSearch && (wanted(category, "comment") || wanted(category, "message"))) {
                    for (Store.Item m : b.list("comments")) {
                        if (matches(m, "text", keyword, from, to)) {
                            found.add(result(ub, b, "comment", m).put("feed_sequence", feedSequence(b, m))
                                    .put("highlight", m.str("text")));
                        }
                    }
                }
                if (wanted(category, "file")) {
                    hits(found, ub, b, "file", b.list("files"), keyword, from, to,
                            fullText ? new String[]{"name", "description"} : new String[]{"name"});
                }
                if (!fileSearch && wanted(category, "esign")) {
                    hits(found, ub, b, "signature", Lists.items(b, "signatures", null), keyword, from, to,
                            fullText ? new String[]{"name", "description"} : new String[]{"name"});
                }
                if (!fileSearch && ACTIONS.stream().anyMatch(a -> wanted(category, a))) {
                    hits(found, ub, b, "transaction", Lists.items(b, "transactions", null), keyword, from, to,
                            fullText ? new String[]{"title", "sub_title"} : new String[]{"title"});
                }
                if (!fileSearch && wanted(category, "todo")) {
                    hits(found, ub, b, "todo", Lists.items(b, "todos", null), keyword, from, to,
                            fullText ? new String[]{"name", "note"} : new String[]{"name"});
                }
            }
            // The user's meetings (his "meets" user boards) by their topic or agenda: a "session" hit is that user board.
            for (Store.Item mb : actionStates || fileSearch || archived || !wanted(category, "meeting")
                    ? List.<Store.Item>of() : me.list("meets")) {
                String field = matches(mb, "meet_topic", keyword, from, to) ? "meet_topic"
                        : matches(mb, "meet_agenda", keyword, from, to) ? "meet_agenda" : null;
                if (field != null && (boards == null || boards.contains(mb.str("board_id")))) {
                    found.add(Core.obj("item_type", "session", "board_id", mb.str("board_id"), "userboard_id", mb.id,
                            "item_object_id", me.id, "highlight", mb.str(field)));
                }
            }
            if (creators != null) {
                found.removeIf(hit -> !creators.contains(creatorOf(c, hit)));
            }
            int start = Math.max(0, r.data.optInt("start_index", 0));
            int size = r.data.optInt("page_size", found.size());
            JSONArray page = new JSONArray();
            for (int k = start; k < found.size() && k < start + size; k++) {
                page.put(found.get(k));
            }
            String sequence = r.str("sequence") != null ? r.str("sequence") : c.store.newId("S");
            r.done(Core.obj("sequence", sequence, "count", page.length(), "result", page));
        });
        // The core keeps no results between searches: there is nothing to clear.
        c.handlers.put("GLOBAL_SEARCH_CLEAR_CACHE", r -> r.done(null));
        c.handlers.put("RETRIEVE_SHARED_BOARDS", r -> {
            Store.Obj me = c.store.obj(r.objectId);
            String other = r.str("user_id");
            String team = r.str("team_id");
            if (me == null || !me.id.equals(c.userId)) {
                r.fail(401, "not signed in");
                return;
            }
            long from = r.data.optLong("from_time", 0);
            long to = r.data.optLong("to_time", Long.MAX_VALUE);
            JSONArray boards = new JSONArray();
            for (Store.Item ub : me.list("boards")) {
                Store.Obj b = c.store.obj(ub.str("board_id"));
                long updated = b == null ? 0 : Store.asLong(b.self().props.get("updated_time"));
                boolean shared = b != null && (other != null ? Boards.member(b, other) != null : team != null && hasTeam(b, team));
                if (b != null && shared && updated >= from && updated <= to) {
                    boards.put(Core.obj("id", ub.id));
                }
            }
            r.done(Core.obj("boards", boards));
        });
    }

    /** The ids of a filter ("a,b,", as SearchPresenterImpl joins them), or null when none is asked for. */
    private static List<String> ids(String joined) {
        return joined == null || joined.isEmpty() ? null : java.util.Arrays.asList(joined.split(","));
    }

    /** The user who made a hit's item (its creator, a message's actor); a workspace's is its owner. */
    private static String creatorOf(Core c, JSONObject hit) {
        Store.Obj b = c.store.obj(hit.optString("board_id"));
        if (b == null || !hit.has("item_id")) {
            return b == null ? null : b.self().str("owner");
        }
        Store.Item i = b.item(hit.optString("item_id"));
        String by = i == null ? null : i.str("creator") != null ? i.str("creator") : i.str("actor");
        return by == null || b.item(by) == null ? null : b.item(by).str("user_id");
    }

    /** Whether the team (a group of the org) is a member of the board. */
    private static boolean hasTeam(Store.Obj board, String teamId) {
        for (Store.Item m : board.list("users")) {
            if (teamId.equals(m.str("group_id")) && "1".equals(m.str("member_type"))) {
                return true;
            }
        }
        return false;
    }

    /** Whether every category asked for is an action category by its state (e.g. "approval_my_turn", "todo_pending"). */
    private static boolean isActionStates(String category) {
        for (String cat : category.split(",")) {
            if (!cat.endsWith("_my_turn") && !cat.endsWith("_pending") && !cat.endsWith("_completed")) {
                return false;
            }
        }
        return true;
    }

    /** The kind an action's category names it by: a transaction's by its type, "todo", "esign". */
    private static String kindOf(Store.Item transaction) {
        switch ((int) Store.asLong(transaction.props.get("type"))) {
            case 10: return "approval";
            case 20: return "acknowledge";
            case 30: return "file_request";
            case 40: return "meet_request";
            case 50: return "form_request";
            case 70: return "pdf_form";
            case 75: return "docusign";
            case 78: return "integration";
            case 79: case 200: return "todo";
            case 80: return "decision";
            default: return "transaction";
        }
    }

    /**
     * The user's actions in one workspace by their state: "my_turn" (open, and the step, to-do or
     * signer whose turn it is is the user's), "pending" (open, the user's own or one he takes part
     * in, waiting for someone else) or "completed" (finished, one he made or took part in);
     * narrowed to those the user created (or not) and to those assigned to him (or to others).
     */
    private static void actionHits(List<JSONObject> found, String userId, Store.Item ub, Store.Obj b, String category,
                                   Object createdByMe, String assignedTo) throws JSONException {
        Store.Item me = Boards.member(b, userId);
        if (me == null) {
            return;
        }
        List<String> wanted = java.util.Arrays.asList(category.split(","));
        for (Store.Item t : Lists.items(b, "transactions", null)) {
            List<String> assignees = new ArrayList<>();
            long turn = Transactions.turn(b, t);
            boolean mine = false;
            for (Store.Item s : Lists.items(b, "steps", t.id)) {
                assignees.add(s.str("assignee"));
                mine |= me.id.equals(s.str("assignee")) && Store.asLong(s.props.get("order_number")) == turn;
            }
            long status = Store.asLong(t.props.get("status"));
            actionHit(found, ub, b, "transaction", t, kindOf(t), wanted, status >= 30, status < 30 && mine,
                    me.id, t.str("creator"), assignees, createdByMe, assignedTo);
        }
        for (Store.Item t : Lists.items(b, "todos", null)) {
            boolean done = Store.asBool(t.props.get("is_completed"));
            actionHit(found, ub, b, "todo", t, "todo", wanted, done, !done && me.id.equals(t.str("assignee")),
                    me.id, t.str("creator"), java.util.Collections.singletonList(t.str("assignee")), createdByMe, assignedTo);
        }
        for (Store.Item sig : Lists.items(b, "signatures", null)) {
            long status = Store.asLong(sig.props.get("status"));
            if (status != 20 && status != Files.COMPLETED) {
                continue;
            }
            List<String> signers = new ArrayList<>();
            boolean mine = false;
            boolean earlierOpen = false;
            for (Store.Item s : Lists.items(b, "signee", sig.id)) {
                signers.add(s.str("actor"));
                boolean open = !Store.asBool(s.props.get("is_submitted"));
                mine |= open && me.id.equals(s.str("actor")) && !(earlierOpen && Store.asBool(sig.props.get("sign_by_order")));
                earlierOpen |= open;
            }
            actionHit(found, ub, b, "signature", sig, "esign", wanted, status == Files.COMPLETED, status == 20 && mine,
                    me.id, sig.str("creator"), signers, createdByMe, assignedTo);
        }
    }

    private static void actionHit(List<JSONObject> found, Store.Item ub, Store.Obj b, String type, Store.Item item, String kind,
                                  List<String> wanted, boolean completed, boolean myTurn, String me, String creator,
                                  List<String> assignees, Object createdByMe, String assignedTo) throws JSONException {
        boolean takesPart = me.equals(creator) || assignees.contains(me);
        String state = completed ? "completed" : myTurn ? "my_turn" : "pending";
        if (!takesPart || !wanted.contains(kind + "_" + state)
                || createdByMe instanceof Boolean && (Boolean) createdByMe != me.equals(creator)
                || "ASSIGNED_TO_ME".equals(assignedTo) && !assignees.contains(me)
                || "ASSIGNED_TO_OTHERS".equals(assignedTo) && assignees.stream().noneMatch(a -> a != null && !a.equals(me))) {
            return;
        }
        found.add(result(ub, b, type, item));
    }

    /** The categories of the actions a search may ask for; their hits are "transaction" items. */
    private static final List<String> ACTIONS = java.util.Arrays.asList("transaction", "approval",
            "acknowledge", "file_request", "form_request", "meet_request", "intergration", "pdf_form");

    private static boolean wanted(String category, String type) {
        return "all".equals(category) || category.isEmpty()
                || java.util.Arrays.asList(category.split(",")).contains(type);
    }

    /** The items of one kind found by the keyword in one of the fields, each with that field's text. */
    private static void hits(List<JSONObject> found, Store.Item ub, Store.Obj b, String type, List<Store.Item> items,
                             String keyword, long from, long to, String[] fields) throws JSONException {
        for (Store.Item i : items) {
            for (String field : fields) {
                if (matches(i, field, keyword, from, to)) {
                    found.add(result(ub, b, type, i).put("highlight", i.str(field)));
                    break;
                }
            }
        }
    }

    private static boolean matches(Store.Item i, String field, String keyword, long from, long to) {
        String v = i.str(field);
        long time = Store.asLong(i.props.get("updated_time"));
        return v != null && v.toLowerCase(Locale.ROOT).contains(keyword) && time >= from && time <= to
                && !Store.asBool(i.props.get("is_deleted"));
    }

    private static JSONObject result(Store.Item ub, Store.Obj b, String type, Store.Item item) throws JSONException {
        return Core.obj("item_type", type, "board_id", b.id, "userboard_id", ub.id, "item_object_id", b.id,
                "item_id", item == null ? null : item.id);
    }

    private static long feedSequence(Store.Obj b, Store.Item comment) {
        for (Store.Item f : b.list("feeds")) {
            if (comment.id.equals(f.str("board_comment"))) {
                return Store.asLong(f.props.get("feed_sequence"));
            }
        }
        return 0;
    }
}
