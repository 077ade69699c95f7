package standin.core;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in core, part 15: a workspace's workflow (app.model.Workflow and its WorkflowStep,
 * WorkflowMilestone and WorkflowVariable, read by app.binder.BinderWorkflowInteractor and the
 * models). A flow workspace's workflow is a board's "workflows" item; its steps are "steps" items
 * inside it (parent = the workflow) whose base_object is the action or to-do the step runs, its
 * milestones and variables "milestones" and "variables" items inside it. The generic RETRIEVE_LIST
 * (Lists) reads and subscribes them; the request types here find and change them. A workflow
 * template is a board whose own is_template is set; LIST_WORKFLOW_TEMPLATES lists those of the
 * org (nothing in the app makes one: the org's admins do, elsewhere) and USE_WORKFLOW_TEMPLATE
 * starts a new flow workspace from one: its workflow, steps, milestones and variables copied, the
 * variables sent filled in, the assignees its actions name resolved to members of the new workspace (a
 * role "${name}" to the user its variable gives, a user to himself), and the viewers sent (viewers, and the members of
 * the viewer_teams) made members of it as viewers. A flow workspace's flow runs from the
 * start (status 10, its first step 10); when the action a step runs is completed, the step is (20) and
 * the next one starts, or the flow is completed (20) after its last. A step's action opens (10) only
 * when its step starts. A flow workspace made blank (CREATE_BOARD type 100 with no workflows) has an empty workflow.
 * <p>
 * ADD_WORKFLOW_STEP adds a step to a flow and DELETE_WORKFLOW_STEP removes one
 * (and its action); a step's assignee joins
 * the workspace. An e-sign step runs a copy of its template's file, sent to its signers when the step
 * starts unless it waits for its preparer; a preparer marking the file ready (is_prepare_ready) while
 * its step is under way sends it to its signers; a feed about a flow step names the flow of the object
 * the step runs. An org admin's template is one CREATE_BOARD with is_template and its workflows;
 * LIST_WORKFLOW_TEMPLATES lists templates as items of the org object, each row with its
 * workflow_template_name.
 */
final class Workflows {

    static final int IN_PROGRESS = 10;
    static final int COMPLETED = 20;
    /** The access type of a workspace's viewer (an editor's is Boards.EDITOR): ChatMemberImpl reads 100 as a viewer. */
    static final int VIEWER = 100;

    private Workflows() {
    }

    /**
     * The workflows a new board is sent with (CREATE_BOARD's "workflows": each with its "steps",
     * "milestones" and "variables", as an org admin's console makes a flow template): stored as the
     * board's items, the steps in the order sent.
     */
    /**
     * The text fields a workflow and its steps always have on the server (empty when unset): the
     * core reads them as "" then, never as missing.
     */
    private static final String[] WORKFLOW_TEXTS = {"name", "description", "welcome_msg"};
    private static final String[] STEP_TEXTS = {"name", "description", "client_uuid", "custom_data", "integrations",
            "output_integrations", "await_integrations", "shadow_flow_config", "shadow_flow_output_board_id",
            "tmp_board_id", "tmp_board_view_token", "transaction_sub_type"};
    private static final String[] VARIABLE_TEXTS = {"var_name", "var_label", "var_string_value", "var_custom_data"};

    private static void texts(Store.Item i, String[] names) {
        for (String n : names) {
            if (i.props.get(n) == null) {
                i.put(n, "");
            }
        }
    }

    static void created(Core c, Store.Obj b, JSONObject data) throws org.json.JSONException {
        JSONArray flows = data.optJSONArray("workflows");
        if (flows == null && data.optInt("type") == 100) {
            // A flow workspace made blank (no workflows sent) has its empty workflow.
            flows = new JSONArray().put(new JSONObject());
        }
        long now = System.currentTimeMillis();
        Store.Item owner = Boards.member(b, b.self().str("owner"));
        for (int k = 0; flows != null && k < flows.length(); k++) {
            JSONObject f = flows.getJSONObject(k);
            Store.Item w = c.store.addItem(b, "workflows", c.store.newId("W"));
            w.putAll(f, "steps", "milestones", "variables").put("creator", owner == null ? null : owner.id)
                    .put("created_time", now).put("updated_time", now);
            texts(w, WORKFLOW_TEXTS);
            for (String list : new String[]{"steps", "milestones", "variables"}) {
                JSONArray rows = f.optJSONArray(list);
                for (int n = 0; rows != null && n < rows.length(); n++) {
                    Store.Item i = c.store.addItem(b, list, c.store.newId("W"));
                    i.put("order_number", String.valueOf(n + 1)).put("is_visible", true)
                            .putAll(rows.getJSONObject(n), "transaction").put("parent", w.id).put("created_time", now)
                            .put("workflow", w.id);
                    if ("steps".equals(list)) {
                        texts(i, STEP_TEXTS);
                    }
                    if ("variables".equals(list)) {
                        texts(i, VARIABLE_TEXTS);
                    }
                    // A step that runs an action: the action (its "transaction", as ADD_WORKFLOW_STEP
                    // sends it) is made in the board and is the step's base object.
                    JSONObject action = rows.getJSONObject(n).optJSONObject("transaction");
                    if (action != null) {
                        Store.Item t = c.store.addItem(b, "transactions", c.store.newId("X"));
                        t.put("status", 0).putAll(action, "steps").put("creator", owner == null ? null : owner.id).put("created_time", now)
                                .put("updated_time", now).put("sequence", b.list("transactions").size());
                        i.put("base_object", t.id);
                        // Its preparer (editor_user_id) joins the workspace and is its editor, as CREATE_TRANSACTION
                        // keeps it; the action is not started (0) until its step starts (begin).
                        Store.Obj preparer = action.has("editor_user_id") ? c.store.obj(action.optString("editor_user_id")) : null;
                        t.put("editor", preparer == null ? null : join(c, b, preparer).id);
                        // The action's own steps (who acts on it), as CREATE_TRANSACTION stores them; an
                        // assignee who is not yet a member of the flow workspace joins it, a role ("${name}",
                        // a template's) is kept as the assignee.
                        JSONArray acts = action.optJSONArray("steps");
                        for (int a = 0; acts != null && a < acts.length(); a++) {
                            JSONObject s = acts.getJSONObject(a);
                            Store.Obj user = s.has("assignee_user_id") ? c.store.obj(s.optString("assignee_user_id")) : null;
                            if (user != null && Boards.member(b, user.id) == null) {
                                Boards.addMember(c, b, user, Boards.EDITOR);
                                Boards.userBoard(c, b, user);
                            }
                            Store.Item assignee = user == null ? null : Boards.member(b, user.id);
                            c.store.addItem(b, "steps", c.store.newId("XS")).putAll(s, "assignee_user_id").put("parent", t.id)
                                    .put("sequence", a + 1).put("created_time", now).put("updated_time", now)
                                    .put("assignee", assignee != null ? assignee.id : s.optString("assignee_user_id").startsWith("${")
                                            ? s.getString("assignee_user_id") : null);
                        }
                    }
                }
            }
            int steps = f.optJSONArray("steps") == null ? 0 : f.getJSONArray("steps").length();
            w.put("total_steps", steps).put("total_steps_all", steps);
            if (!Store.asBool(b.self().props.get("is_template"))) {
                start(c, b, w);
            }
        }
        assignees(b);
    }

    /** A flow step's assignees (WorkflowStep's "assignees": members, or roles "${name}") are those of the action it runs. */
    private static void assignees(Store.Obj b) {
        for (Store.Item s : b.list("steps")) {
            JSONArray ids = new JSONArray();
            for (Store.Item a : b.list("steps")) {
                if (s.str("workflow") != null && a.str("assignee") != null && a.str("parent").equals(s.str("base_object"))) {
                    ids.put(a.str("assignee"));
                }
            }
            if (ids.length() > 0) {
                s.put("assignees", ids);
            }
        }
    }

    /** A flow workspace's workflow runs from its creation: the flow and its first step are in progress (10). */
    private static void start(Core c, Store.Obj b, Store.Item w) {
        w.put("status", IN_PROGRESS);
        Store.Item first = next(b, w, Float.NEGATIVE_INFINITY);
        if (first != null) {
            begin(c, b, first);
        }
    }

    /** A step starts (10): the action it runs is opened (10), unless it waits for its preparer (enable_preparation). */
    private static void begin(Core c, Store.Obj b, Store.Item step) {
        long now = System.currentTimeMillis();
        step.put("status", IN_PROGRESS).put("updated_time", now);
        Store.Item action = b.item(step.str("base_object"));
        if (action != null && "transactions".equals(action.list) && !Store.asBool(action.props.get("enable_preparation"))) {
            action.put("status", Transactions.OPEN).put("updated_time", now);
            c.changed(b, action, "UPDATE");
        }
    }

    /** The workflow's step that comes first after the order number given. */
    private static Store.Item next(Store.Obj b, Store.Item w, float after) {
        Store.Item found = null;
        for (Store.Item s : Lists.items(b, "steps", w.id)) {
            float order = Float.parseFloat(String.valueOf(s.props.get("order_number")));
            if (order > after && !Store.asBool(s.props.get("is_deleted"))
                    && (found == null || order < Float.parseFloat(String.valueOf(found.props.get("order_number"))))) {
                found = s;
            }
        }
        return found;
    }

    /**
     * An action finished (Transactions): the flow step that runs it is completed (20) and the flow
     * moves on to its next step, or is completed itself after its last.
     */
    static void actionCompleted(Core c, Store.Obj b, Store.Item action) {
        for (Store.Item s : b.list("steps")) {
            Store.Item w = b.item(s.str("parent"));
            if (!action.id.equals(s.str("base_object")) || w == null || !"workflows".equals(w.list)
                    || Store.asLong(s.props.get("status")) != IN_PROGRESS) {
                continue;
            }
            long now = System.currentTimeMillis();
            s.put("status", COMPLETED).put("updated_time", now);
            c.changed(b, s, "UPDATE");
            Store.Item next = next(b, w, Float.parseFloat(String.valueOf(s.props.get("order_number"))));
            if (next != null) {
                begin(c, b, next);
                c.changed(b, next, "UPDATE");
                Files.stepStarted(c, b, next);
            } else {
                w.put("status", COMPLETED);
            }
            w.put("updated_time", now);
            c.changed(b, w, "UPDATE");
        }
    }

    /** The workspace's member for the user, who joins it first if not one yet. */
    private static Store.Item join(Core c, Store.Obj b, Store.Obj user) {
        if (Boards.member(b, user.id) == null) {
            Boards.addMember(c, b, user, Boards.EDITOR);
            Boards.userBoard(c, b, user);
        }
        return Boards.member(b, user.id);
    }

    static void install(Core c) {
        c.handlers.put("LIST_WORKFLOW_TEMPLATES", r -> {
            // Each template is listed as an item of the org object the request names (the app reads
            // it there as a UserBinder: board_id, its workflow, a flow's board_type 200).
            Store.Obj org = c.store.obj(r.objectId);
            if (org == null) {
                r.fail(404, "org not found");
                return;
            }
            JSONArray rows = new JSONArray();
            String folder = r.str("parent_folder_board_id");
            for (Store.Obj b : c.store.all("board")) {
                Store.Item t = b.self();
                if (Store.asBool(t.props.get("is_template")) && !b.list("workflows").isEmpty()
                        && (folder == null || folder.equals(t.str("parent_folder_board_id")))) {
                    Store.Item row = null;
                    for (Store.Item i : org.list("workflow_templates")) {
                        if (b.id.equals(i.str("board_id"))) {
                            row = i;
                        }
                    }
                    if (row == null) {
                        row = c.store.addItem(org, "workflow_templates", c.store.newId("WT"));
                    }
                    Store.Item flow = b.list("workflows").get(0);
                    row.put("board_id", b.id).put("inner_board_id", b.id).put("board_type", 200)
                            .put("workflow", flow.id).put("name", t.str("name")).put("workflow_template_name", t.str("name"))
                            .put("created_time", t.props.get("created_time"))
                            .put("updated_time", t.props.get("updated_time"));
                    rows.put(Core.obj("id", row.id, "name", t.str("name")));
                }
            }
            r.done(Core.obj("workflow_templates", rows));
        });
        c.handlers.put("USE_WORKFLOW_TEMPLATE", r -> {
            Store.Obj me = c.store.obj(c.userId);
            Store.Obj tpl = c.store.obj(r.str("template_board_id"));
            if (me == null || tpl == null || !Store.asBool(tpl.self().props.get("is_template"))) {
                r.fail(404, "template not found");
                return;
            }
            Store.Obj b = c.store.create(c.store.newId("B"), "board");
            long now = System.currentTimeMillis();
            String name = r.str("name") != null ? r.str("name") : tpl.self().str("name");
            b.self().put("id", b.id).put("name", name).put("description", r.str("description"))
                    .put("type", tpl.self().props.get("type")).put("owner", me.id).put("created_time", now).put("updated_time", now)
                    .put("welcome_msg", r.str("welcome_msg")).put("is_chat_disabled", r.opt("is_chat_disabled"));
            java.util.Map<String, String> ids = new java.util.HashMap<>();
            // The template's actions come along with the steps that run them (a step's base_object).
            for (String list : new String[]{"transactions", "workflows", "steps", "milestones", "variables"}) {
                for (Store.Item i : tpl.list(list)) {
                    String parent = i.str("parent");
                    if (!"workflows".equals(list) && !"transactions".equals(list) && !ids.containsKey(parent)) {
                        continue;
                    }
                    Store.Item copy = c.store.addItem(b, list, c.store.newId("W"));
                    copy.props.putAll(i.props);
                    copy.put("parent", parent == null ? null : ids.get(parent)).put("created_time", now);
                    if (i.str("base_object") != null) {
                        copy.put("base_object", ids.get(i.str("base_object")));
                    }
                    if (i.str("workflow") != null) {
                        copy.put("workflow", ids.get(i.str("workflow")));
                    }
                    ids.put(i.id, copy.id);
                }
            }
            JSONArray values = r.data.optJSONArray("variables");
            for (int k = 0; values != null && k < values.length(); k++) {
                JSONObject v = values.getJSONObject(k);
                for (Store.Item i : b.list("variables")) {
                    if (v.optString("variable_name").equals(i.str("var_name"))) {
                        i.put("var_string_value", v.optString("variable_value"));
                    }
                }
            }
            Boards.addMember(c, b, me, Boards.OWNER);
            Boards.userBoard(c, b, me);
            // The template's assignees as it names them: a role ("${name}") is the user its variable gives
            // (variable_value), a user is himself; each joins the new workspace and is its member there.
            for (Store.Item s : b.list("steps")) {
                Store.Item was = s.str("assignee") == null ? null : tpl.item(s.str("assignee"));
                String userId = was != null && "users".equals(was.list) ? was.str("user_id") : null;
                for (int k = 0; values != null && k < values.length(); k++) {
                    JSONObject v = values.getJSONObject(k);
                    userId = ("${" + v.optString("variable_name") + "}").equals(s.str("assignee")) ? v.optString("variable_value") : userId;
                }
                Store.Obj user = userId == null ? null : c.store.obj(userId);
                if (user != null && "user".equals(user.type)) {
                    s.put("assignee", join(c, b, user).id);
                }
            }
            assignees(b);
            // The viewers picked for it join it as viewers: the users of "viewers", the members of the teams of "viewer_teams".
            java.util.List<String> viewers = new java.util.ArrayList<>();
            JSONArray users = r.data.optJSONArray("viewers");
            for (int k = 0; users != null && k < users.length(); k++) {
                viewers.add(users.optString(k));
            }
            JSONArray teams = r.data.optJSONArray("viewer_teams");
            for (int k = 0; teams != null && k < teams.length(); k++) {
                Store.Obj team = c.store.obj(teams.optString(k));
                for (Store.Item m : team == null ? java.util.List.<Store.Item>of() : team.list("group_users")) {
                    viewers.add(m.str("user_id"));
                }
            }
            for (String id : viewers) {
                Store.Obj user = c.store.obj(id);
                if (user != null && "user".equals(user.type) && Boards.member(b, id) == null) {
                    Boards.addMember(c, b, user, VIEWER);
                    Boards.userBoard(c, b, user);
                }
            }
            for (Store.Item w : b.list("workflows")) {
                start(c, b, w);
            }
            Boards.addFeed(c, b, me.id, Boards.FEED_BOARD_CREATED);
            r.done(Core.obj("board_id", b.id));
        });
        // A step added to a flow (item_id = the workflow; BinderWorkflowInteractor.updateStepData): after
        // insert_after_step_id (or last), not started (0) unless the flow has no current step; its editor
        // (editor_user_id, the preparer when enable_preparation) joins the workspace. An e-sign step (50)
        // runs a copy of the file of its template board (tmp_board_id, as "esign" names it and its
        // signers). The chat hears it (1331, ADD_STEP).
        c.handlers.put("ADD_WORKFLOW_STEP", r -> {
            Store.Obj b = c.store.obj(r.objectId);
            Store.Item w = b == null || Boards.member(b, c.userId) == null ? null : b.item(r.itemId);
            if (w == null || !"workflows".equals(w.list)) {
                r.fail(404, "workflow not found");
                return;
            }
            int type = r.data.optInt("type");
            Store.Obj tpl = r.str("tmp_board_id") == null ? null : c.store.obj(r.str("tmp_board_id"));
            if (type == 50 && (tpl == null || tpl.list("signatures").isEmpty())) {
                r.fail(404, "template file not found");
                return;
            }
            Store.Item after = r.str("insert_after_step_id") == null ? null : b.item(r.str("insert_after_step_id"));
            float order = 0;
            for (Store.Item s : Lists.items(b, "steps", w.id)) {
                float o = Float.parseFloat(String.valueOf(s.props.get("order_number")));
                order = after != null ? (s == after ? o : order) : Math.max(order, o);
            }
            Store.Item next = next(b, w, order);
            float at = next == null ? order + 1 : (order + Float.parseFloat(String.valueOf(next.props.get("order_number")))) / 2;
            long now = System.currentTimeMillis();
            Store.Item editor = null;
            if (r.str("editor_user_id") != null && c.store.obj(r.str("editor_user_id")) != null) {
                editor = join(c, b, c.store.obj(r.str("editor_user_id")));
            }
            Store.Item step = c.store.addItem(b, "steps", c.store.newId("W"));
            step.put("parent", w.id).put("workflow", w.id).put("type", type).put("name", r.str("name"))
                    .put("order_number", at == (int) at ? String.valueOf((int) at) : String.valueOf(at))
                    .put("is_visible", true).put("status", 0).put("enable_preparation", r.data.optBoolean("enable_preparation"))
                    .put("is_parallel_with_prev_step", r.data.optBoolean("is_parallel_with_prev_step"))
                    .put("tmp_board_id", r.str("tmp_board_id")).put("tmp_board_view_token", r.str("tmp_board_view_token"))
                    .put("editor", editor == null ? null : editor.id).put("created_time", now).put("updated_time", now);
            texts(step, STEP_TEXTS);
            if (type == 50) {
                JSONObject esign = new JSONObject(r.str("esign") == null ? "{}" : r.str("esign"));
                JSONArray signers = esign.optJSONArray("signees");
                java.util.Map<Long, Store.Item> members = new java.util.TreeMap<>();
                for (int k = 0; signers != null && k < signers.length(); k++) {
                    Store.Obj user = c.store.obj(signers.getJSONObject(k).optString("assignee_user_id"));
                    if (user != null) {
                        members.put(signers.getJSONObject(k).optLong("sequence"), join(c, b, user));
                    }
                }
                Store.Item sig = Files.copySignature(c, tpl, tpl.list("signatures").get(0), b, esign.optString("name", null), members);
                sig.put("editor", editor == null ? null : editor.id).put("enable_preparation", r.data.optBoolean("enable_preparation"))
                        .put("description", esign.optString("description", ""));
                step.put("base_object", sig.id);
            }
            if (Store.asLong(w.props.get("status")) == IN_PROGRESS && next(b, w, Float.NEGATIVE_INFINITY) == step) {
                step.put("status", IN_PROGRESS);
            }
            w.put("total_steps", Store.asLong(w.props.get("total_steps")) + 1)
                    .put("total_steps_all", Store.asLong(w.props.get("total_steps_all")) + 1).put("updated_time", now);
            c.changed(b, step, "ADD");
            c.changed(b, w, "UPDATE");
            Boards.addFeed(c, b, c.userId, 1331, "workflow_step", step.id, "workflow_update_action", "ADD_STEP");
            r.done(Core.obj("step_id", step.id));
        });
        // A step taken out of a flow (item_id = the workflow, step_id) by a member: it is deleted
        // (is_deleted, as the app's step reads it), the flow counts one step less, and a step in
        // progress hands over to the next one (or the flow is completed).
        c.handlers.put("DELETE_WORKFLOW_STEP", r -> {
            Store.Obj b = c.store.obj(r.objectId);
            Store.Item w = b == null || Boards.member(b, c.userId) == null ? null : b.item(r.itemId);
            Store.Item s = w == null || !"workflows".equals(w.list) ? null : b.item(r.str("step_id"));
            if (s == null || !w.id.equals(s.str("parent")) || Store.asBool(s.props.get("is_deleted"))) {
                r.fail(404, "step not found");
                return;
            }
            long now = System.currentTimeMillis();
            boolean current = Store.asLong(s.props.get("status")) == IN_PROGRESS;
            s.put("is_deleted", true).put("updated_time", now);
            c.changed(b, s, "DELETE");
            // the action the step ran leaves the workspace with it
            Store.Item action = b.item(s.str("base_object"));
            if (action != null && "transactions".equals(action.list) && !Store.asBool(action.props.get("is_deleted"))) {
                action.put("is_deleted", true).put("updated_time", now);
                c.changed(b, action, "DELETE");
            }
            if (current) {
                Store.Item next = next(b, w, Float.parseFloat(String.valueOf(s.props.get("order_number"))));
                if (next != null) {
                    begin(c, b, next);
                    c.changed(b, next, "UPDATE");
                } else {
                    w.put("status", COMPLETED);
                }
            }
            w.put("total_steps", Math.max(0, Store.asLong(w.props.get("total_steps")) - 1))
                    .put("total_steps_all", Math.max(0, Store.asLong(w.props.get("total_steps_all")) - 1)).put("updated_time", now);
            c.changed(b, w, "UPDATE");
            r.done(null);
        });
        // The workflow step that runs an action / to-do / e-sign file (base_object_id), or the
        // board's workflow (workflow_id): answered at once, as the models read it right after the
        // send. An object no step runs answers no step_id.
        c.handlers.put("GET_WORKFLOW_STEP_BY_BASE_OBJECT", r -> {
            Store.Obj b = c.store.obj(r.objectId);
            if (b == null || !"board".equals(b.type)) {
                r.refuse(404, "board not found");
                return;
            }
            String base = r.str("base_object_id");
            String workflowId = r.str("workflow_id");
            Store.Item step = null;
            for (Store.Item s : b.list("steps")) {
                Store.Item parent = b.item(s.str("parent"));
                if (base != null && base.equals(s.str("base_object")) && parent != null
                        && "workflows".equals(parent.list) && !Store.asBool(s.props.get("is_deleted"))) {
                    step = s;
                }
            }
            Store.Item workflow = workflowId == null ? null : b.item(workflowId);
            if (workflow != null && !"workflows".equals(workflow.list)) {
                workflow = null;
            }
            r.now(Core.obj("step_id", step == null ? null : step.id,
                    "workflow_id", step != null ? step.str("parent") : workflow == null ? null : workflow.id));
        });
    }
}
