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
 * variables sent filled in.
 */
final class Workflows {

    private Workflows() {
    }

    static void install(Core c) {
        c.handlers.put("LIST_WORKFLOW_TEMPLATES", r -> {
            JSONArray rows = new JSONArray();
            String folder = r.str("parent_folder_board_id");
            for (Store.Obj b : c.store.all("board")) {
                Store.Item t = b.self();
                if (Store.asBool(t.props.get("is_template")) && !b.list("workflows").isEmpty()
                        && (folder == null || folder.equals(t.str("parent_folder_board_id")))) {
                    rows.put(Core.obj("id", b.id, "name", t.str("name")));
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
                    .put("owner", me.id).put("created_time", now).put("updated_time", now)
                    .put("welcome_msg", r.str("welcome_msg")).put("is_chat_disabled", r.opt("is_chat_disabled"));
            java.util.Map<String, String> ids = new java.util.HashMap<>();
            for (String list : new String[]{"workflows", "steps", "milestones", "variables"}) {
                for (Store.Item i : tpl.list(list)) {
                    String parent = i.str("parent");
                    if (!"workflows".equals(list) && !ids.containsKey(parent)) {
                        continue;
                    }
                    Store.Item copy = c.store.addItem(b, list, c.store.newId("W"));
                    copy.props.putAll(i.props);
                    copy.put("parent", parent == null ? null : ids.get(parent)).put("created_time", now);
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
            Boards.addFeed(c, b, me.id, Boards.FEED_BOARD_CREATED);
            r.done(Core.obj("board_id", b.id));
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
