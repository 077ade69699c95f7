package standin.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in core, part 13: the flows of a workspace (app.model.Activity2, read by
 * app.binder.BinderInteractor.fetchFlow and app.binder.BinderFlowInteractorImpl for the flow
 * details screens). Each message (base_object_type 10: its replies and details), comment pinned on a page (30), to-do (base_object_type 40), e-sign file (50), file (70) and action (80)
 * of a board has its flow, a "flows" item of the board made the first time the board's flows are
 * read (or the first time a feed is about that object), with the base object's id; a feed about it
 * names it as its "flow"; the flow's activities are the board's feeds about that object.
 * RETRIEVE_LIST "flows" lists them, RETRIEVE_LIST "activities" (item = a flow) lists its feeds
 * and, kept open, hears of new ones (ADD); SUBSCRIBE_BOARD_FLOW subscribers get
 * {event: [{name: FLOW_UPDATED | FLOW_SET_BOOKMARK_UPDATE}]}; FLOW_BOOKMARK sets is_bookmarked.
 */
final class Flows {

    /**
     * The lists whose items have flows, with their base_object_type; a feed about two of them names the later one's
     * flow (a comment pinned on a file's page is in its own thread).
     */
    private static final String[][] BASES = {{"comments", "10"}, {"todos", "40"}, {"signatures", "50"}, {"files", "70"},
            {"transactions", "80"}, {"page_position_comments", "30"}};

    private Flows() {
    }

    static void install(Core c) {
        Core.Handler lists = c.handlers.get("RETRIEVE_LIST");
        c.handlers.put("RETRIEVE_LIST", r -> {
            String property = r.str("property");
            if ("flows".equals(property)) {
                Store.Obj b = board(c, r);
                if (b != null) {
                    JSONArray rows = new JSONArray();
                    for (Store.Item f : flows(c, b)) {
                        rows.put(Lists.row(f));
                    }
                    r.now(new JSONObject().put("flows", rows));
                }
            } else if ("activities".equals(property) && isFlow(c, r)) {
                Store.Obj b = board(c, r);
                Store.Item flow = b == null ? null : flow(b, r);
                if (flow == null) {
                    return;
                }
                if (r.subscribe()) {
                    c.subs.put(r.id, new Core.Sub(r.id, r.handle, "FLOW_ACTIVITIES", b.id, null, flow.id));
                }
                JSONArray rows = new JSONArray();
                for (Store.Item f : b.list("feeds")) {
                    if (about(f, flow.str("base_object"))) {
                        rows.put(Lists.row(f));
                    }
                }
                r.now(new JSONObject().put("activities", rows));
            } else {
                lists.handle(r);
            }
        });
        c.handlers.put("SUBSCRIBE_BOARD_FLOW", r -> {
            Store.Obj b = board(c, r);
            Store.Item flow = b == null ? null : flow(b, r);
            if (flow != null) {
                c.subs.put(r.id, new Core.Sub(r.id, r.handle, "FLOW", b.id, null, flow.id));
                r.now(null);
            }
        });
        // Sent with a request id of its own and the board alone: ends this instance's flow
        // subscriptions of the board.
        c.handlers.put("UNSUBSCRIBE_BOARD_FLOW", r -> {
            c.subs.values().removeIf(s -> s.handle == r.handle && "FLOW".equals(s.kind)
                    && s.objectId.equals(r.objectId));
            r.done(null);
        });
        c.handlers.put("FLOW_BOOKMARK", r -> {
            Store.Obj b = c.store.obj(r.objectId);
            Store.Item flow = b == null || Boards.member(b, c.userId) == null ? null : b.item(r.itemId);
            if (flow == null || !"flows".equals(flow.list)) {
                r.fail(404, "flow not found");
                return;
            }
            flow.put("is_bookmarked", r.data.optBoolean("is_bookmarked")).put("updated_time", System.currentTimeMillis());
            c.changed(b, flow, "UPDATE");
            event(c, b, flow, "FLOW_SET_BOOKMARK_UPDATE");
            r.done(null);
        });
    }

    /** A new feed about one of the board's to-dos, files, actions...: it names that object's flow (Feed2.getFlow). */
    static void nameFlow(Core c, Store.Obj b, Store.Item feed) {
        // A feed about a flow step (1331) is about the object the step runs too (ChatFragment opens its flow).
        Store.Item step = feed.str("workflow_step") == null ? null : b.item(feed.str("workflow_step"));
        for (Store.Item flow : flows(c, b)) {
            if (about(feed, flow.str("base_object")) || step != null && flow.str("base_object").equals(step.str("base_object"))) {
                feed.put("flow", flow.id);
            }
        }
    }

    /** A feed was added to a board: the flow of the object it is about hears of it. */
    static void feedAdded(Core c, Store.Obj b, Store.Item feed) {
        for (Store.Item flow : b.list("flows")) {
            if (!about(feed, flow.str("base_object"))) {
                continue;
            }
            try {
                for (Core.Sub s : c.subs("FLOW_ACTIVITIES")) {
                    if (b.id.equals(s.objectId) && flow.id.equals(s.itemId)) {
                        JSONObject row = Lists.row(feed).put("operation", "ADD");
                        c.push(s, new JSONObject().put("activities", new JSONArray().put(row)));
                    }
                }
                event(c, b, flow, "FLOW_UPDATED");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The board's flows, one for each of its to-dos, e-sign files, files and actions that is not
     * deleted; a base object that has none yet gets it now.
     */
    static List<Store.Item> flows(Core c, Store.Obj b) {
        List<Store.Item> out = new ArrayList<>();
        for (String[] base : BASES) {
            for (Store.Item i : b.list(base[0])) {
                if (Store.asBool(i.props.get("is_deleted")) || i.props.containsKey("original_comment")) {
                    continue; // a reply is in its message's thread, it has none of its own
                }
                Store.Item flow = null;
                for (Store.Item f : b.list("flows")) {
                    if (i.id.equals(f.str("base_object"))) {
                        flow = f;
                    }
                }
                if (flow == null) {
                    flow = c.store.addItem(b, "flows", c.store.newId("FL"));
                    flow.put("base_object", i.id).put("base_object_type", Integer.parseInt(base[1]))
                            .put("flow_is_todo", "todos".equals(base[0])).put("board_id", b.id)
                            .put("created_time", i.props.get("created_time")).put("is_bookmarked", false);
                    for (Store.Item f : b.list("feeds")) {
                        if (about(f, i.id)) {
                            flow.put("base_object_feed", f.id);
                            break;
                        }
                    }
                }
                flow.put("due_date", i.props.get("due_date")).put("total_comments", i.props.get("comment_count"))
                        .put("updated_time", i.props.get("updated_time"));
                out.add(flow);
            }
        }
        return out;
    }

    /** Whether a feed names the object (as its to-do, file, action... property). */
    private static boolean about(Store.Item feed, String objectId) {
        return objectId != null && feed.props.containsValue(objectId);
    }

    private static void event(Core c, Store.Obj b, Store.Item flow, String name) throws JSONException {
        for (Core.Sub s : c.subs("FLOW")) {
            if (b.id.equals(s.objectId) && flow.id.equals(s.itemId)) {
                JSONObject e = new JSONObject().put("name", name);
                c.push(s, new JSONObject().put("event", new JSONArray().put(e)));
            }
        }
    }

    /** The board the request is about, when the signed-in user is one of its members. */
    private static Store.Obj board(Core c, Core.Req r) {
        Store.Obj b = c.store.obj(r.objectId);
        if (b == null || !"board".equals(b.type) || Boards.member(b, c.userId) == null) {
            r.refuse(404, "board not found");
            return null;
        }
        return b;
    }

    /** Whether the request's item is a flow (other objects' "activities" are generic lists). */
    private static boolean isFlow(Core c, Core.Req r) {
        Store.Obj o = c.store.obj(r.objectId);
        Store.Item i = o == null || r.itemId == null ? null : o.item(r.itemId);
        return i != null && "flows".equals(i.list);
    }

    private static Store.Item flow(Store.Obj b, Core.Req r) {
        Store.Item flow = r.itemId == null ? null : b.item(r.itemId);
        if (flow == null || !"flows".equals(flow.list)) {
            r.refuse(404, "flow not found");
            return null;
        }
        return flow;
    }
}
