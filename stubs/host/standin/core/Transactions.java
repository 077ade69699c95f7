package standin.core;

import static standin.core.Boards.board;

import org.json.JSONArray;
import org.json.JSONObject;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in core, part 10: a workspace's actions (transactions: approvals, acknowledgements,
 * forms...; request types sent by app.binder.TransactionListInteractor and
 * BinderTransactionInteractor). A transaction is a board's "transactions" item with what it was
 * created with (title, sub_title, type, status 10 = open...), the creator as a member id, and its
 * steps as "steps" items inside it (assignee as a member id, order_number, type, actions...).
 * Submitting a step records the button pressed and the step's new status (the decision sent, else
 * 30 = declined for a decline button, 20 = done; with no button only the data sent, as a form's draft); once every step is finished (20, 30 or 40) the transaction is completed (30). The
 * chat hears of it with transaction feeds (1220 created, 1222 changed, 1221 deleted) unless the
 * request suppresses the feed (or the step stays as it was: a verification started, a draft kept); a feed names as its
 * activity (activity_transaction) a copy of the transaction with the steps the change is about: those it now waits on,
 * those reassigned, none once it has ended (the feed's transaction_status its status then; see feed). A reminder sent about a step (or the
 * action) keeps its time there (last_reminder_time).
 * <p>
 * CREATE_JWT signs the claims the device sends (HS256 with the server's own key, plus sub, iat and
 * exp); a login by token also takes the user tokens it hands out
 * (DUPLICATE_USER_TOKEN_BY_ACCESS_TOKEN). An edit of a started action puts its steps back
 * (RESET_TRANSACTION_STATUS), an assignee's own finished steps reopen (REOPEN_TRANSCATION_STEP); workspace
 * files attach to an action (CREATE_TRANSACTION_ATTACHMENT_FROM_FILE, or one from its details page:
 * CREATE_TRANSACTION_REFERENCE) and come off it
 * (DELETE_TRANSACTION_REFERENCE); actions can be reassigned (TRANSFER_ACTIONS: their steps
 * move to another member).
 * <p>
 * An action item carries enabled_time: the server's clock in ms when it was given, after the user's
 * other items; updated_time, when it was given (the action items list shows it); and its workspace's
 * name (name, which follows a rename as the members' user boards do).
 */
final class Transactions {

    static final int OPEN = 10;
    static final int STEP_DONE = 20;
    static final int COMPLETED = 30;
    static final int FEED_CREATED = 1220;
    static final int FEED_DELETED = 1221;
    static final int FEED_CHANGED = 1222;

    private Transactions() {
    }

    /** A new token (access, AI and user tokens alike): random, 32 hex digits. */
    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * An action given to a user is one of that user's action items (the user's "action_items" list, ActionItemCache),
     * stamped with the time it became enabled (the server's clock in ms, after the user's other items) and its
     * update time; given by
     * someone else, it is a notification of his too.
     */
    static void actionItem(Core c, Store.Obj board, Store.Item t, String userId) {
        Store.Obj user = userId == null ? null : c.store.obj(userId);
        if (user != null) {
            addActionItem(c, board, user, t.id, "transaction");
            Store.Obj by = c.store.obj(c.userId);
            if (by != null && !by.id.equals(user.id)) {
                Notifications.record(c, user, "TRAM", new JSONArray().put(by.self().str("name")).put(t.str("title")),
                        Core.obj("board", Core.obj("id", board.id, "transactions",
                                new JSONArray().put(Core.obj("sequence", t.props.get("sequence"))))));
            }
        }
    }

    /** One of the user's action items (a transaction or a to-do of the board), stamped as actionItem says. */
    static void addActionItem(Core c, Store.Obj board, Store.Obj user, String itemId, String itemType) {
        long enabled = System.currentTimeMillis();
        for (Store.Item i : user.list("action_items")) {
            enabled = Math.max(enabled, Store.asLong(i.props.get("enabled_time")) + 1);
        }
        c.changed(user, c.store.addItem(user, "action_items", c.store.newId("AI")).put("inner_board_id", board.id)
                .put("item_id", itemId).put("item_type", itemType).put("enabled_time", enabled)
                .put("updated_time", System.currentTimeMillis()).put("name", board.self().str("name")), "ADD");
    }

    static void install(Core c) {
        // The signed-in user's access token for the web services beside the core (the signing
        // service behind DocuSign and the integrations take it as access_token): a new one each
        // time, kept on the user.
        c.handlers.put("GET_ACCESS_TOKEN", r -> {
            Store.Obj me = c.userId == null ? null : c.store.obj(c.userId);
            if (me == null) {
                r.fail(401, "not signed in");
                return;
            }
            String token = newToken();
            // The earlier ones stay good as well (the web services take any token the user was given).
            String issued = me.self().str("issued_access_tokens");
            me.self().put("access_token", token).put("issued_access_tokens", issued == null ? token : issued + "," + token);
            r.done(Core.obj("access_token", token));
        });
        // The token of the org's AI service (the speech-to-text endpoint, OrgWeb): a new one each time,
        // kept on the user, while the org has the AI service on (its setting enable_ai, an admin's);
        // otherwise 400: no AI server deployed for the org.
        c.handlers.put("GET_AI_TOKEN", r -> {
            Store.Obj me = c.userId == null ? null : c.store.obj(c.userId);
            if (me == null) {
                r.fail(401, "not signed in");
                return;
            }
            String settings = Session.org(c).str("group_settings");
            if (settings == null || !new JSONObject(settings).optBoolean("enable_ai")) {
                r.fail(400, "no AI server deployed");
                return;
            }
            String token = newToken();
            me.self().put("ai_token", token);
            r.done(Core.obj("data", token));
        });
        // A user token made from a user's access token (the web's, carried by a login link): a new token
        // of the same user, kept with the user ("user_tokens"), that signs in (LOGIN type token).
        c.handlers.put("DUPLICATE_USER_TOKEN_BY_ACCESS_TOKEN", r -> {
            String given = r.str("access_token");
            for (Store.Obj u : c.store.all("user")) {
                if (given != null && given.equals(u.self().str("access_token"))) {
                    String token = newToken();
                    c.store.addItem(u, "user_tokens", c.store.newId("UT")).put("token", token);
                    r.done(Core.obj("access_token", token));
                    return;
                }
            }
            r.fail(401, "invalid access token");
        });
        // A signed token (JWT, HS256 with this server's own key) of the claims the user's device
        // sends (a JSON object: e.g. a JWT quick link's user, org and link fields), with its issue
        // time and its expiry (expire: its lifetime in milliseconds).
        byte[] jwtKey = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
        c.handlers.put("CREATE_JWT", r -> {
            JSONObject claims;
            try {
                claims = new JSONObject(r.str("payload"));
            } catch (Exception e) {
                r.fail(400, "invalid payload");
                return;
            }
            if (c.userId == null) {
                r.fail(401, "not signed in");
                return;
            }
            long now = System.currentTimeMillis() / 1000;
            claims.put("sub", c.userId).put("iat", now).put("exp", now + r.data.optLong("expire") / 1000);
            Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
            String signed = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                    + "." + b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
            try {
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(jwtKey, "HmacSHA256"));
                signed += "." + b64.encodeToString(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)));
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
            r.done(Core.obj("token", signed));
        });
        c.handlers.put("CREATE_TRANSACTION", r -> {
            Store.Obj b = board(c, r);
            if (b == null) {
                return;
            }
            long now = System.currentTimeMillis();
            Store.Item t = c.store.addItem(b, "transactions", c.store.newId("X"));
            t.putAll(r.data, "steps", "step_groups", "editor_user_id", "editor_team_id")
                    .put("creator", Boards.member(b, c.userId).id).put("created_time", now).put("updated_time", now)
                    .put("sequence", b.list("transactions").size());
            if (!r.data.has("status")) {
                t.put("status", OPEN);
            }
            if (r.data.has("step_groups")) {
                t.put("step_groups", String.valueOf(r.opt("step_groups")));
            }
            Store.Item editor = r.str("editor_user_id") == null ? null : Boards.member(b, r.str("editor_user_id"));
            t.put("editor", editor == null ? null : editor.id);
            JSONArray steps = r.data.optJSONArray("steps");
            for (int k = 0; steps != null && k < steps.length(); k++) {
                JSONObject s = steps.getJSONObject(k);
                Store.Item step = c.store.addItem(b, "steps", c.store.newId("XS"));
                step.putAll(s, "assignee_user_id", "assignee_team_id").put("parent", t.id).put("sequence", k + 1)
                        .put("created_time", now).put("updated_time", now);
                Store.Item assignee = s.has("assignee_user_id")
                        ? Boards.member(b, s.optString("assignee_user_id")) : null;
                step.put("assignee", assignee == null ? null : assignee.id);
                // a draft in a temp workspace is no one's action item until it is copied into one (COPY_TRANSACTION)
                if (!Store.asBool(b.self().props.get("istemp"))) {
                    actionItem(c, b, t, assignee == null ? null : s.optString("assignee_user_id"));
                }
            }
            c.changed(b, t, "ADD");
            feed(c, b, t, FEED_CREATED, r, Lists.items(b, "steps", t.id));
            r.done(Core.obj("transaction_id", t.id));
        });
        // Copies an action (made in a draft board, or a template) into another board, to_board_id:
        // its fields and steps, a step's assignee replaced by the one "steps" names for it
        // (step_id, assignee_user_id); the board's chat hears of it as a new action.
        c.handlers.put("COPY_TRANSACTION", r -> {
            Store.Obj from = board(c, r);
            Store.Item t = from == null ? null : transaction(from, r.str("transaction_id"), r);
            if (t == null) {
                return;
            }
            Store.Obj to = c.store.obj(r.str("to_board_id"));
            if (to == null || !"board".equals(to.type) || Boards.member(to, c.userId) == null) {
                r.fail(404, "board not found");
                return;
            }
            JSONObject assigned = new JSONObject();
            JSONArray sent = r.data.optJSONArray("steps");
            for (int k = 0; sent != null && k < sent.length(); k++) {
                assigned.put(sent.getJSONObject(k).optString("step_id"), sent.getJSONObject(k).optString("assignee_user_id", null));
            }
            long now = System.currentTimeMillis();
            Store.Item copy = c.store.addItem(to, "transactions", c.store.newId("X"));
            copy.props.putAll(t.props);
            copy.put("creator", Boards.member(to, c.userId).id).put("created_time", now).put("updated_time", now)
                    .put("sequence", to.list("transactions").size()).put("status", OPEN);
            if (r.data.has("is_template")) {
                copy.put("is_template", r.opt("is_template"));
            }
            Store.Item editor = t.str("editor") == null ? null : from.item(t.str("editor"));
            editor = editor == null ? null : Boards.member(to, editor.str("user_id"));
            copy.put("editor", editor == null ? null : editor.id);
            for (Store.Item s : Lists.items(from, "steps", t.id)) {
                Store.Item step = c.store.addItem(to, "steps", c.store.newId("XS"));
                step.props.putAll(s.props);
                step.put("parent", copy.id).put("created_time", now).put("updated_time", now);
                Store.Item was = s.str("assignee") == null ? null : from.item(s.str("assignee"));
                String userId = assigned.has(s.id) ? assigned.optString(s.id) : was == null ? null : was.str("user_id");
                Store.Item assignee = userId == null ? null : Boards.member(to, userId);
                step.put("assignee", assignee == null ? null : assignee.id);
                if (!Store.asBool(copy.props.get("is_template")) && !Store.asBool(to.self().props.get("istemp"))) {
                    actionItem(c, to, copy, userId);
                }
            }
            // its attachments go with it: each file copied into the board, the copy's reference naming it
            for (Store.Item ref : Lists.items(from, "transaction_references", t.id)) {
                Store.Item f = from.item(ref.str("reference_file"));
                if (f != null && !from.id.equals(to.id)) {
                    f = Files.copy(c, from, f, to, null, f.str("name"));
                }
                Store.Item kept = c.store.addItem(to, "transaction_references", c.store.newId("XR"));
                kept.props.putAll(ref.props);
                kept.put("parent", copy.id).put("reference_file", f == null ? null : f.id).put("creator", copy.str("creator"))
                        .put("sequence", to.list("transaction_references").size()).put("created_time", now).put("updated_time", now);
            }
            c.changed(to, copy, "ADD");
            feed(c, to, copy, FEED_CREATED, r, Lists.items(to, "steps", copy.id));
            r.done(Core.obj("transaction_id", copy.id));
        });
        c.handlers.put("UPDATE_TRANSACTION", r -> {
            Store.Obj b = board(c, r);
            Store.Item t = b == null ? null : transaction(b, r.itemId, r);
            if (t == null) {
                return;
            }
            boolean completes = r.data.has("status") && Store.asLong(r.opt("status")) == COMPLETED
                    && Store.asLong(t.props.get("status")) != COMPLETED;
            t.putAll(r.data, "steps", "step_groups").put("updated_time", System.currentTimeMillis());
            c.changed(b, t, "UPDATE");
            // Marked completed by its creator (status 30): the flow step that runs it is done, as when its steps are.
            if (completes) {
                Workflows.actionCompleted(c, b, t);
            }
            feed(c, b, t, FEED_CHANGED, r);
            r.done(null);
        });
        c.handlers.put("DELETE_TRANSACTION", r -> {
            Store.Obj b = board(c, r);
            Store.Item t = b == null ? null : transaction(b, r.str("transaction_id"), r);
            if (t == null) {
                return;
            }
            t.put("is_deleted", true).put("updated_time", System.currentTimeMillis());
            c.changed(b, t, "DELETE");
            if (!r.options.optBoolean("supress_feed")) {
                // The feed of a deleted action keeps what it was: its title and its type.
                Boards.addFeed(c, b, c.userId, FEED_DELETED, "transaction", t.id, "activity_transaction", t.id,
                        "title", t.str("title"), "deleted_transaction_type", t.props.get("type"));
            }
            r.done(null);
        });
        // Attaches files of the workspace to its action of transaction_sequence (TransactionListInteractor
        // .addAttachmentTo): one "transaction_references" item inside the action per file, naming it
        // (reference_file, reference_type FILE, as a to-do's attachment does; RETRIEVE_LIST reference_files
        // answers it), of type 0 (an attachment), 5 (is_support_file) or 20 (is_pdf_form_file). The action
        // may be in another board of the user's, to_board_id (a file request's files are uploaded to a temp
        // board): the files are copied into the action's attachment_folder there.
        c.handlers.put("CREATE_TRANSACTION_ATTACHMENT_FROM_FILE", r -> {
            Store.Obj b = board(c, r);
            if (b == null) {
                return;
            }
            Store.Obj to = r.str("to_board_id") == null ? b : c.store.obj(r.str("to_board_id"));
            Store.Item t = null;
            if (to == null || Boards.member(to, c.userId) == null) {
                r.fail(404, "transaction not found");
                return;
            }
            for (Store.Item x : Lists.items(to, "transactions", null)) {
                t = Store.asLong(x.props.get("sequence")) == r.data.optLong("transaction_sequence") ? x : t;
            }
            if (t == null) {
                r.fail(404, "transaction not found");
                return;
            }
            JSONArray files = r.data.optJSONArray("files");
            JSONArray refs = new JSONArray();
            long now = System.currentTimeMillis();
            for (int k = 0; files != null && k < files.length(); k++) {
                Store.Item f = b.item(files.optString(k));
                if (f == null || !"files".equals(f.list)) {
                    r.fail(404, "file not found");
                    return;
                }
                if (to != b && t.str("attachment_folder") == null) {
                    Store.Item dir = c.store.addItem(to, "folders", c.store.newId("D")).put("name", t.str("title"))
                            .put("folder_type", 0).put("created_time", now).put("updated_time", now);
                    t.put("attachment_folder", dir.id);
                    c.changed(to, dir, "ADD");
                }
                f = to == b ? f : Files.copy(c, b, f, to, t.str("attachment_folder"), f.str("name"));
                Store.Item ref = c.store.addItem(to, "transaction_references", c.store.newId("XR"));
                ref.put("parent", t.id).put("reference_file", f.id).put("reference_type", "FILE")
                        .put("type", r.data.optBoolean("is_pdf_form_file") ? 20 : r.data.optBoolean("is_support_file") ? 5 : 0)
                        .put("custom_data", r.opt("custom_data")).put("creator", Boards.member(to, c.userId).id)
                        .put("sequence", to.list("transaction_references").size()).put("created_time", now).put("updated_time", now);
                c.changed(to, ref, "ADD");
                refs.put(ref.id);
            }
            t.put("updated_time", now);
            c.changed(to, t, "UPDATE");
            r.done(Core.obj("transaction_references", refs));
        });
        // A file of the workspace attached from the action's details page (BinderTransactionInteractor.createReferences:
        // file_id, is_reply for a file the user adds there): one attachment (type 0) of the action.
        c.handlers.put("CREATE_TRANSACTION_REFERENCE", r -> {
            Store.Obj b = board(c, r);
            Store.Item t = b == null ? null : transaction(b, r.itemId, r);
            Store.Item f = t == null ? null : b.item(r.data.optString("file_id"));
            if (t == null) {
                return;
            } else if (f == null || !"files".equals(f.list)) {
                r.fail(404, "file not found");
                return;
            }
            long now = System.currentTimeMillis();
            Store.Item ref = c.store.addItem(b, "transaction_references", c.store.newId("XR"));
            ref.put("parent", t.id).put("reference_file", f.id).put("reference_type", "FILE").put("type", 0)
                    .put("is_reply", r.data.optBoolean("is_reply")).put("creator", Boards.member(b, c.userId).id)
                    .put("sequence", b.list("transaction_references").size()).put("created_time", now).put("updated_time", now);
            c.changed(b, ref, "ADD");
            t.put("updated_time", now);
            c.changed(b, t, "UPDATE");
            r.done(Core.obj("transaction_references", new JSONArray().put(ref.id)));
        });
        // Takes attachments off an action (TransactionListInteractor.deleteReferences: the ids of its
        // "transaction_references" items, references; a file request's Remove of an uploaded file).
        c.handlers.put("DELETE_TRANSACTION_REFERENCE", r -> {
            Store.Obj b = board(c, r);
            Store.Item t = b == null ? null : transaction(b, r.itemId, r);
            if (t == null) {
                return;
            }
            JSONArray ids = r.data.optJSONArray("references");
            for (int k = 0; ids != null && k < ids.length(); k++) {
                Store.Item ref = b.item(ids.getString(k));
                if (ref != null && "transaction_references".equals(ref.list) && t.id.equals(ref.str("parent"))) {
                    c.store.removeItem(b, ref.id);
                    c.changed(b, ref, "DELETE");
                }
            }
            t.put("updated_time", System.currentTimeMillis());
            c.changed(b, t, "UPDATE");
            r.done(null);
        });
        c.handlers.put("TRANSACTION_SET_REMINDER", r -> {
            Store.Obj b = board(c, r);
            Store.Item t = b == null ? null : transaction(b, r.itemId, r);
            if (t != null) {
                t.put("my_reminder_time", r.opt("reminder_time"));
                c.changed(b, t, "UPDATE");
                r.done(null);
            }
        });
        // Opens a finished transaction again: it and its steps go back to open (or the status sent).
        c.handlers.put("REOPEN_TRANSACTION", r -> {
            Store.Obj b = board(c, r);
            Store.Item t = b == null ? null : transaction(b, r.itemId, r);
            if (t == null) {
                return;
            }
            long now = System.currentTimeMillis();
            for (Store.Item s : Lists.items(b, "steps", t.id)) {
                s.put("status", 0).put("click_btn_id", null).put("updated_time", now);
                c.changed(b, s, "UPDATE");
            }
            t.put("status", r.data.has("status") ? r.opt("status") : OPEN).put("updated_time", now);
            c.changed(b, t, "UPDATE");
            feed(c, b, t, FEED_CHANGED, r);
            r.done(null);
        });
        // An assignee reopens her finished steps (step_ids) to edit what she submitted (a file request's
        // Edit): they go back to not acted on, in an action that is open again.
        c.handlers.put("REOPEN_TRANSCATION_STEP", r -> {
            Store.Obj b = board(c, r);
            Store.Item t = b == null ? null : transaction(b, r.itemId, r);
            if (t == null) {
                return;
            }
            long now = System.currentTimeMillis();
            JSONArray ids = r.data.optJSONArray("step_ids");
            for (int k = 0; ids != null && k < ids.length(); k++) {
                Store.Item s = b.item(ids.optString(k));
                if (s != null && "steps".equals(s.list) && t.id.equals(s.str("parent"))) {
                    s.put("status", 0).put("click_btn_id", null).put("updated_time", now);
                    c.changed(b, s, "UPDATE");
                }
            }
            t.put("status", OPEN).put("updated_time", now);
            c.changed(b, t, "UPDATE");
            feed(c, b, t, FEED_CHANGED, r);
            r.done(null);
        });
        // Its creator saved an edit of an action that had started: its progress is dropped (each step
        // back to not acted on) and the action is open again.
        c.handlers.put("RESET_TRANSACTION_STATUS", r -> {
            Store.Obj b = board(c, r);
            Store.Item t = b == null ? null : transaction(b, r.itemId, r);
            if (t == null) {
                return;
            }
            long now = System.currentTimeMillis();
            for (Store.Item s : Lists.items(b, "steps", t.id)) {
                s.put("status", 0).put("click_btn_id", null).put("updated_time", now);
                c.changed(b, s, "UPDATE");
            }
            t.put("status", OPEN).put("updated_time", now);
            c.changed(b, t, "UPDATE");
            r.done(null);
        });
        // The signed-in user looked at an action (or one of its steps, step_id): its view_time.
        c.handlers.put("UPDATE_TRANSACTION_VIEW_TIME", r -> {
            Store.Obj b = board(c, r);
            Store.Item t = b == null ? null : transaction(b, r.itemId, r);
            if (t == null) {
                return;
            }
            Store.Item step = r.str("step_id") == null ? null : b.item(r.str("step_id"));
            Store.Item seen = step != null && "steps".equals(step.list) && t.id.equals(step.str("parent")) ? step : t;
            seen.put("view_time", r.data.has("view_time") ? r.opt("view_time") : System.currentTimeMillis());
            c.changed(b, seen, "UPDATE");
            r.done(null);
        });
        // Reminds the assignee of a step (action_step_sequence) of an action (action_sequence), or
        // its preparer (is_preparer): the server's notice goes out and the time is kept, which
        // QUERY_LAST_REMINDER_TIME answers.
        c.handlers.put("RESEND_REMINDER", r -> {
            Store.Item at = reminded(c, r);
            if (at != null) {
                at.put(r.data.optBoolean("is_preparer") ? "last_preparer_reminder_time" : "last_reminder_time",
                        System.currentTimeMillis());
                r.done(null);
            }
        });
        c.handlers.put("QUERY_LAST_REMINDER_TIME", r -> {
            Store.Item at = reminded(c, r);
            if (at != null) { // a read of what the core holds: answered at once (the models return it from the call)
                r.now(Core.obj("last_reminder_time", Store.asLong(at.props.get(
                        r.data.optBoolean("is_preparer") ? "last_preparer_reminder_time" : "last_reminder_time"))));
            }
        });
        c.handlers.put("SUBMIT_TRANSCATION_STEP", r -> {
            Store.Obj b = board(c, r);
            Store.Item t = b == null ? null : transaction(b, r.itemId, r);
            if (t == null) {
                return;
            }
            Store.Item step = b.item(r.str("step_id"));
            if (step == null || !"steps".equals(step.list) || !t.id.equals(step.str("parent"))) {
                r.fail(404, "step not found");
                return;
            }
            if (Store.asLong(t.props.get("status")) != OPEN || finished(step)) {
                r.fail(400, "the step is not open");
                return;
            }
            long now = System.currentTimeMillis();
            // Without a status sent, the button tells it: a decline button declines the step (30), a start-verification
            // one leaves it as it is (the verification's result does it: Integrations.jumioVerify), any other does it (20);
            // with no button the step only keeps the data sent (a note, a form's draft: submitStepCustomData).
            boolean decline = false;
            boolean verify = false;
            JSONArray buttons = new JSONArray(step.str("actions") == null ? "[]" : step.str("actions"));
            for (int k = 0; k < buttons.length(); k++) {
                boolean pressed = buttons.getJSONObject(k).optString("id").equals(r.str("btn_id"));
                decline |= pressed && "ACTION_TYPE_DECLINE".equals(buttons.getJSONObject(k).optString("type"));
                verify |= pressed && "ACTION_TYPE_START_VERIFICATION".equals(buttons.getJSONObject(k).optString("type"));
            }
            long was = Store.asLong(step.props.get("status"));
            step.put("status", r.data.has("status") ? r.opt("status") : decline ? 30 : verify || r.str("btn_id") == null ? Store.asLong(step.props.get("status")) : STEP_DONE).put("click_btn_id", r.str("btn_id"))
                    .put("custom_action", r.str("custom_action")).put("custom_data", r.opt("custom_data"))
                    .put("custom_result", r.opt("custom_result")).put("updated_time", now);
            boolean all = true;
            for (Store.Item s : Lists.items(b, "steps", t.id)) {
                all &= finished(s);
            }
            if (all) {
                t.put("status", COMPLETED);
            }
            t.put("updated_time", now);
            c.changed(b, step, "UPDATE");
            c.changed(b, t, "UPDATE");
            if (all) {
                Workflows.actionCompleted(c, b, t);
            }
            if (was != Store.asLong(step.props.get("status"))) { // a verification started, a draft kept: no change to tell
                feed(c, b, t, FEED_CHANGED, r);
            }
            r.done(null);
        });
    }

    /**
     * TRANSFER_ACTIONS for actions (BinderTransactionInteractor.setAssignee2): the steps named in
     * transactions [{item_id, steps: [step ids]}] go to the member to_user (with is_transfer_editor the
     * action's editor too: ActionDetailsFragment.setEditor); the chat hears each action changed.
     */
    static void transfer(Core c, Store.Obj b, Core.Req r) {
        Store.Item assignee = r.str("to_user") == null ? null : Boards.member(b, r.str("to_user"));
        if (assignee == null) {
            r.fail(404, "no such member");
            return;
        }
        JSONArray sent = r.data.optJSONArray("transactions");
        long now = System.currentTimeMillis();
        for (int k = 0; sent != null && k < sent.length(); k++) {
            JSONObject one = sent.optJSONObject(k);
            Store.Item t = transaction(b, one == null ? null : one.optString("item_id", null), r);
            if (t == null) {
                return;
            }
            JSONArray steps = one.optJSONArray("steps");
            List<Store.Item> moved = new ArrayList<>();
            for (int n = 0; steps != null && n < steps.length(); n++) {
                Store.Item step = b.item(steps.optString(n));
                if (step == null || !"steps".equals(step.list) || !t.id.equals(step.str("parent"))) {
                    r.fail(404, "step not found");
                    return;
                }
                step.put("assignee", assignee.id).put("updated_time", now);
                c.changed(b, step, "UPDATE");
                moved.add(step);
            }
            if (r.data.optBoolean("is_transfer_editor")) {
                t.put("editor", assignee.id);
            }
            t.put("updated_time", now);
            c.changed(b, t, "UPDATE");
            feed(c, b, t, FEED_CHANGED, r, moved);
        }
        r.done(null);
    }

    /** The action of sequence action_sequence, or its step of sequence action_step_sequence when one is named. */
    private static Store.Item reminded(Core c, Core.Req r) {
        Store.Obj b = board(c, r);
        if (b == null) {
            return null;
        }
        for (Store.Item t : Lists.items(b, "transactions", null)) {
            if (Store.asLong(t.props.get("sequence")) != r.data.optLong("action_sequence") || Store.asBool(t.props.get("is_deleted"))) {
                continue;
            }
            if (!r.data.has("action_step_sequence")) {
                return t;
            }
            for (Store.Item s : Lists.items(b, "steps", t.id)) {
                if (Store.asLong(s.props.get("sequence")) == r.data.optLong("action_step_sequence")) {
                    return s;
                }
            }
        }
        // An e-sign file (SignatureInteractorImpl.sendReminder): the file of action_sequence, its
        // signer of action_step_sequence.
        for (Store.Item f : Lists.items(b, "signatures", null)) {
            if (Store.asLong(f.props.get("sequence")) != r.data.optLong("action_sequence")) {
                continue;
            }
            if (!r.data.has("action_step_sequence")) {
                return f;
            }
            for (Store.Item s : Lists.items(b, "signee", f.id)) {
                if (Store.asLong(s.props.get("sequence")) == r.data.optLong("action_step_sequence")) {
                    return s;
                }
            }
        }
        r.fail(404, "action not found");
        return null;
    }

    /** The order of the action's open steps that come first: whose turn it is (none open: Long.MAX_VALUE). */
    static long turn(Store.Obj b, Store.Item t) {
        long turn = Long.MAX_VALUE;
        for (Store.Item s : Lists.items(b, "steps", t.id)) {
            turn = finished(s) ? turn : Math.min(turn, Store.asLong(s.props.get("order_number")));
        }
        return turn;
    }

    private static boolean finished(Store.Item step) {
        return Arrays.asList(20L, 30L, 40L).contains(Store.asLong(step.props.get("status")));
    }

    private static Store.Item transaction(Store.Obj b, String id, Core.Req r) {
        Store.Item t = id == null ? null : b.item(id);
        if (t == null || !"transactions".equals(t.list) || Store.asBool(t.props.get("is_deleted"))) {
            r.fail(404, "transaction not found");
            return null;
        }
        return t;
    }

    private static void feed(Core c, Store.Obj b, Store.Item t, int type, Core.Req r) {
        feed(c, b, t, type, r, null);
    }

    private static void feed(Core c, Store.Obj b, Store.Item t, int type, Core.Req r, List<Store.Item> steps) {
        if (!r.options.optBoolean("supress_feed")) {
            feed(c, b, c.userId, t, type, steps);
        }
    }

    /**
     * The chat hears of the action's change (type) by actorId: the feed names the action and, as its activity, a copy
     * of it with copies of the steps the change is about (also the feed's steps and current_steps): those given (the
     * steps reassigned), else those it now waits on (its open steps of the lowest order); none once it has ended
     * (completed 30, canceled 40...), when the feed's transaction_status is its status.
     */
    static void feed(Core c, Store.Obj b, String actorId, Store.Item t, int type, List<Store.Item> steps) {
        Object status = Store.asLong(t.props.get("status")) >= COMPLETED ? t.props.get("status") : null;
        List<Store.Item> about = new ArrayList<>();
        if (status == null && steps != null) {
            about.addAll(steps);
        } else if (status == null) {
            long turn = turn(b, t);
            for (Store.Item s : Lists.items(b, "steps", t.id)) {
                if (!finished(s) && Store.asLong(s.props.get("order_number")) == turn) {
                    about.add(s);
                }
            }
        }
        Store.Item activity = c.store.addItem(b, "activity_transactions", c.store.newId("XA"));
        activity.props.putAll(t.props);
        JSONArray ids = new JSONArray();
        for (Store.Item s : about) {
            Store.Item copy = c.store.addItem(b, "steps", c.store.newId("XS"));
            copy.props.putAll(s.props);
            ids.put(copy.put("parent", activity.id).id);
        }
        Boards.addFeed(c, b, actorId, type, "transaction", t.id, "activity_transaction", activity.id,
                "transaction_status", status, "steps", ids, "current_steps", ids);
    }
}
