package standin.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Stand-in for DocuSign's eSignature REST API as the org's DocuSign integration uses it (the org server's
 * /v1/integrations/docusign/ paths that create and open envelopes, beside OrgWeb's user info and limits).
 * DocuSign's envelopes are kept as "ds_envelope" objects of the store: the connected account (a DocuSign
 * grant of {@link Integrations}) they were sent from, their documents, recipients and anchor tags, and their status.
 * <ul>
 * <li>POST events/start (service.DocuSignService.emitStartEvent, module_params board_id, transaction_sequence,
 * token auth_id): a DocuSign action made in a workspace starts: the envelope is made from the
 * action's documents (its custom data's docusign documents, else the files attached to it) and its steps (a signer
 * per step, a carbon copy for a step of type 100, with the step's routing order and identity verification), its
 * anchor tags placed, and sent; the action's custom data then names the envelope (envelope_id, documents, no longer
 * a draft) and each step's Sign action its recipient_id.</li>
 * <li>POST validate (board_id, auth_id, base_uri, creator_user_id): the creator's DocuSign account is still
 * connected (else 401, RESPONSE_ERROR_CENTRAL_OAUTH2).</li>
 * <li>POST recipient_view/envelopes/views/recipient (query board_id, auth_id, account_id, envelope_id; body recipient_id,
 * board_id, transaction_sequence, step_sequence, button_id): the signing page of a recipient of a sent envelope
 * whose action is in that workspace (its address on DocuSign's host, {@link Integrations#vendorHost}).</li>
 * <li>From a template ({@link #addTemplate}: an admin's template of the DocuSign account, kept as "ds_template"),
 * with the "Integration access_token=.., auth_id=.." credential of the caller's connected account: GET
 * accounts/{account}/templates (a folder's: the account's own are "my" and "all"), templates/{id} (its documents and
 * signer roles), templates/{id}/documents/{doc} (the PDF); POST accounts/{account}/envelopes {template_id} (a draft
 * envelope of the template, status "created"); GET and PUT envelopes/{id}/recipients (who takes each role); GET
 * envelopes/{id}/documents, envelopes/{id}/documents/{doc} (its PDF, which the draft's preview shows) and
 * .../documents/{doc}/pages/{n}/page_image (a page's picture, its row's thumbnail); PUT envelopes/{id} {title,
 * description} (the draft sent under that subject). The action made for it then starts (events/start): the envelope
 * becomes that action's.</li>
 * <li>GET recipient_view/envelopes/documents/page_image (query board_id, auth_id, account_id, envelope_id,
 * document_id, page_number): a picture (PNG) of a page of an action's envelope; GET recipient_view/envelopes/documents
 * (the same query but the page): the document (the PDF) that its preview shows.</li>
 * </ul>
 * {@link #sign} is the signer at that page signing: DocuSign's notice of it to the org's integration does the step.
 */
public final class DocuSign {

    private DocuSign() {
    }

    /** The answer to a DocuSign envelope path, or null when the path is not one of them. */
    static String[] handle(Core c, String method, String path, Map<String, String> q, String auth, String body) throws JSONException {
        String what = path.substring("/v1/integrations/docusign/".length());
        if ("POST".equals(method) && "events/start".equals(what)) {
            return start(c, new JSONObject(body).getJSONObject("module_params"));
        }
        if ("POST".equals(method) && "validate".equals(what)) {
            JSONObject v = new JSONObject(body);
            return connected(c, v.optString("auth_id"), v.optString("creator_user_id")) != null ? OrgWeb.ok(new JSONObject())
                    : new String[]{"401", new JSONObject().put("code", "RESPONSE_ERROR_CENTRAL_OAUTH2")
                            .put("message", "DocuSign account not connected").toString()};
        }
        if ("POST".equals(method) && "recipient_view/envelopes/views/recipient".equals(what)) {
            return recipientView(c, q.get("envelope_id"), q, new JSONObject(body));
        }
        String[] at = what.split("/");
        if ("GET".equals(method) && "recipient_view/envelopes/documents/page_image".equals(what)) {
            return pageImage(viewerDocument(c, q.get("envelope_id"), q.get("document_id"), q), Integer.parseInt(q.get("page_number")));
        }
        if ("GET".equals(method) && "recipient_view/envelopes/documents".equals(what)) {
            JSONObject d = viewerDocument(c, q.get("envelope_id"), q.get("document_id"), q);
            return d == null || d.optString("data").isEmpty() ? OrgWeb.error(404, "no such envelope")
                    : new String[]{"200", d.getString("data"), "application/pdf"};
        }
        if (at.length < 3 || !"accounts".equals(at[0]) || !("templates".equals(at[2]) || "envelopes".equals(at[2]))) {
            return null;
        }
        Store.Obj grant = grant(c, auth, at[1]);
        if (grant == null) {
            return OrgWeb.error(401, "no such DocuSign account");
        }
        if ("templates".equals(at[2])) {
            return templates(c, method, grant, at, q);
        }
        if ("POST".equals(method) && at.length == 3) {
            return fromTemplate(c, grant, OrgWeb.authParam(auth, "auth_id"), new JSONObject(body).optString("template_id"));
        }
        Store.Obj env = at.length < 4 ? null : c.store.obj(at[3]);
        if (env == null || !"ds_envelope".equals(env.type) || !grant.id.equals(env.self().str("account_id"))) {
            return OrgWeb.error(404, "no such envelope");
        }
        if ("GET".equals(method) && at.length == 5 && "recipients".equals(at[4])) {
            return OrgWeb.ok(recipientSet(new JSONArray(env.self().str("recipients"))));
        }
        if ("GET".equals(method) && at.length == 5 && "documents".equals(at[4])) {
            JSONArray documents = new JSONArray(env.self().str("documents"));
            JSONArray data = new JSONArray();
            for (int k = 0; k < documents.length(); k++) {
                JSONObject d = documents.getJSONObject(k);
                data.put(new JSONObject().put("document_id", d.get("document_id")).put("name", d.optString("name"))
                        .put("order", d.opt("order")).put("page_count", d.optInt("pages")));
            }
            return new String[]{"200", new JSONObject().put("code", "RESPONSE_OK").put("data", data).toString()};
        }
        if ("GET".equals(method) && at.length == 6 && "documents".equals(at[4])) {
            JSONObject d = document(new JSONArray(env.self().str("documents")), at[5]);
            return d == null || d.optString("data").isEmpty() ? OrgWeb.error(404, "no such document")
                    : new String[]{"200", d.getString("data"), "application/pdf"};
        }
        if ("GET".equals(method) && at.length == 9 && "documents".equals(at[4]) && "page_image".equals(at[8])) {
            return pageImage(document(new JSONArray(env.self().str("documents")), at[5]), Integer.parseInt(at[7]));
        }
        if ("PUT".equals(method) && at.length == 5 && "recipients".equals(at[4])) {
            return updateRecipients(env, new JSONObject(body));
        }
        if ("PUT".equals(method) && at.length == 4) {
            return send(env, new JSONObject(body));
        }
        return null;
    }

    /**
     * An admin of the DocuSign account whose user signs in as login (an email) makes a template there: its document
     * (a PDF) and a signer role per name, in routing order. Returns the template's id.
     */
    public static String addTemplate(String login, String name, String description, String documentName, byte[] pdf,
            String... signerRoles) throws java.io.IOException, JSONException {
        Core c = Core.get();
        synchronized (c) {
            Store.Obj t = c.store.create(c.store.newId("TPL"), "ds_template");
            JSONArray signers = new JSONArray();
            for (int k = 0; k < signerRoles.length; k++) {
                signers.put(new JSONObject().put("recipient_id", String.valueOf(k + 1)).put("role_name", signerRoles[k])
                        .put("routing_order", k + 1));
            }
            t.self().put("login_account", login).put("name", name).put("description", description)
                    .put("documents", new JSONArray().put(new JSONObject().put("document_id", "1").put("name", documentName)
                            .put("order", 1).put("pages", PdfPages.read(pdf).count())
                            .put("data", java.util.Base64.getEncoder().encodeToString(pdf))).toString())
                    .put("signers", signers.toString());
            return t.id;
        }
    }

    /** The DocuSign account (a grant) accountId, if the caller's credential is its connected account. */
    private static Store.Obj grant(Core c, String auth, String accountId) {
        Store.Obj user = OrgWeb.userByToken(c, OrgWeb.authParam(auth, "access_token"));
        String authId = OrgWeb.authParam(auth, "auth_id");
        Store.Obj account = user == null || authId == null ? null : connected(c, authId, user.id);
        return account != null && account.self().str("grant").equals(accountId) ? c.store.obj(accountId) : null;
    }

    /** The account's templates (GET templates: a folder's, by name), one (GET templates/{id}) or a document's PDF. */
    private static String[] templates(Core c, String method, Store.Obj grant, String[] at, Map<String, String> q) throws JSONException {
        if (!"GET".equals(method)) {
            return null;
        }
        if (at.length == 3) {
            // The account's own templates are in "my" and "all"; none is shared with it or marked a favourite.
            String folder = q.getOrDefault("folder", "all");
            String text = q.getOrDefault("search_text", "").toLowerCase(java.util.Locale.ROOT);
            java.util.List<Store.Obj> found = new java.util.ArrayList<>();
            for (Store.Obj t : c.store.all("ds_template")) {
                if (("my".equals(folder) || "all".equals(folder)) && t.self().str("login_account").equals(grant.self().str("login_account"))
                        && t.self().str("name").toLowerCase(java.util.Locale.ROOT).contains(text)) {
                    found.add(t);
                }
            }
            JSONArray data = new JSONArray();
            int from = Integer.parseInt(q.getOrDefault("start_position", "0"));
            int count = Integer.parseInt(q.getOrDefault("count", "20"));
            for (int k = from; k < found.size() && k < from + count; k++) {
                Store.Obj t = found.get(k);
                data.put(new JSONObject().put("template_id", t.id).put("name", t.self().str("name"))
                        .put("description", t.self().str("description")));
            }
            return new String[]{"200", new JSONObject().put("code", "RESPONSE_OK").put("data", data).toString()};
        }
        Store.Obj t = c.store.obj(at[3]);
        if (t == null || !"ds_template".equals(t.type) || !t.self().str("login_account").equals(grant.self().str("login_account"))) {
            return OrgWeb.error(404, "no such template");
        }
        JSONArray documents = new JSONArray(t.self().str("documents"));
        if (at.length == 4) {
            JSONArray named = new JSONArray();
            for (int k = 0; k < documents.length(); k++) {
                JSONObject d = new JSONObject(documents.getJSONObject(k).toString());
                d.remove("data");
                named.put(d);
            }
            return OrgWeb.ok(new JSONObject().put("template_id", t.id).put("name", t.self().str("name"))
                    .put("description", t.self().str("description")).put("documents", named)
                    .put("recipients", new JSONObject().put("signers", new JSONArray(t.self().str("signers"))).put("carbon_copies", new JSONArray())));
        }
        JSONObject d = at.length == 6 && "documents".equals(at[4]) ? document(documents, at[5]) : null;
        return d == null ? OrgWeb.error(404, "no such document") : new String[]{"200", d.getString("data"), "application/pdf"};
    }

    private static JSONObject document(JSONArray documents, String id) throws JSONException {
        for (int k = 0; k < documents.length(); k++) {
            if (id.equals(documents.getJSONObject(k).optString("document_id"))) {
                return documents.getJSONObject(k);
            }
        }
        return null;
    }

    /** POST envelopes {template_id}: a draft envelope ("created") of the template's documents and roles, not yet sent. */
    private static String[] fromTemplate(Core c, Store.Obj grant, String authId, String templateId) throws JSONException {
        Store.Obj t = c.store.obj(templateId);
        if (t == null || !"ds_template".equals(t.type) || !t.self().str("login_account").equals(grant.self().str("login_account"))) {
            return OrgWeb.error(404, "no such template");
        }
        JSONArray recipients = new JSONArray();
        JSONArray roles = new JSONArray(t.self().str("signers"));
        for (int k = 0; k < roles.length(); k++) {
            recipients.put(new JSONObject(roles.getJSONObject(k).toString()).put("type", "signer").put("status", "created"));
        }
        Store.Obj env = c.store.create(c.store.newId("ENV"), "ds_envelope");
        env.self().put("account_id", grant.id).put("auth_id", authId).put("template_id", t.id)
                .put("email_subject", t.self().str("name")).put("documents", t.self().str("documents"))
                .put("recipients", recipients.toString()).put("status", "created");
        return OrgWeb.ok(new JSONObject().put("envelope_id", env.id));
    }

    /** An envelope's recipients as DocuSign lists them: signers and carbon copies. */
    private static JSONObject recipientSet(JSONArray recipients) throws JSONException {
        JSONArray signers = new JSONArray();
        JSONArray copies = new JSONArray();
        for (int k = 0; k < recipients.length(); k++) {
            JSONObject r = recipients.getJSONObject(k);
            ("carbon_copy".equals(r.optString("type")) ? copies : signers).put(r);
        }
        return new JSONObject().put("signers", signers).put("carbon_copies", copies);
    }

    /** PUT recipients {signers, carbon_copies}: each named recipient of an unsent envelope takes the person and verification given. */
    private static String[] updateRecipients(Store.Obj env, JSONObject body) throws JSONException {
        if (!"created".equals(env.self().str("status"))) {
            return OrgWeb.error(400, "ENVELOPE_CANNOT_CORRECT_INVALID_STATE");
        }
        JSONArray recipients = new JSONArray(env.self().str("recipients"));
        for (String list : new String[]{"signers", "carbon_copies"}) {
            JSONArray given = body.optJSONArray(list) == null ? new JSONArray() : body.optJSONArray(list);
            for (int k = 0; k < given.length(); k++) {
                JSONObject g = given.getJSONObject(k);
                JSONObject r = null;
                for (int i = 0; i < recipients.length(); i++) {
                    r = g.optString("recipient_id").equals(recipients.getJSONObject(i).optString("recipient_id")) ? recipients.getJSONObject(i) : r;
                }
                if (r == null) {
                    return OrgWeb.error(400, "INVALID_RECIPIENT_ID");
                }
                for (String key : new String[]{"name", "email", "client_user_id", "identity_verification"}) {
                    if (g.has(key)) {
                        r.put(key, g.get(key));
                    }
                }
            }
        }
        env.self().put("recipients", recipients.toString());
        return OrgWeb.ok(new JSONObject());
    }

    /** PUT envelopes/{id} {title, description}: the draft is sent under that subject, once every signer is someone. */
    private static String[] send(Store.Obj env, JSONObject body) throws JSONException {
        if (!"created".equals(env.self().str("status"))) {
            return OrgWeb.error(400, "ENVELOPE_CANNOT_CORRECT_INVALID_STATE");
        }
        JSONArray recipients = new JSONArray(env.self().str("recipients"));
        for (int k = 0; k < recipients.length(); k++) {
            JSONObject r = recipients.getJSONObject(k);
            if (r.optString("email").isEmpty() || r.optString("name").isEmpty()) {
                return OrgWeb.error(400, "INVALID_EMAIL_ADDRESS_FOR_RECIPIENT");
            }
            r.put("status", "sent");
        }
        env.self().put("recipients", recipients.toString()).put("email_subject", body.optString("title"))
                .put("email_blurb", body.optString("description")).put("status", "sent").put("sent_time", System.currentTimeMillis());
        return OrgWeb.ok(new JSONObject());
    }

    /** A picture (PNG) of a page of an envelope's document d (null: no such document). */
    private static String[] pageImage(JSONObject d, int page) {
        if (d == null) {
            return OrgWeb.error(404, "no such envelope");
        }
        try {
            PdfPages pages = PdfPages.read(java.util.Base64.getDecoder().decode(d.optString("data")));
            if (page < 1 || page > pages.count()) {
                return OrgWeb.error(404, "no such page");
            }
            java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
            pages.picture(page - 1).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
            return new String[]{"200", java.util.Base64.getEncoder().encodeToString(png.toByteArray()), "image/png"};
        } catch (java.io.IOException e) {
            return OrgWeb.error(404, "no such page");
        }
    }

    /** A sent envelope's document, for a viewer of the workspace its action is in (query board_id, auth_id, account_id), or null. */
    private static JSONObject viewerDocument(Core c, String envelopeId, String documentId, Map<String, String> q) throws JSONException {
        Store.Obj env = c.store.obj(envelopeId);
        JSONObject d = env == null || !"ds_envelope".equals(env.type) ? null : document(new JSONArray(env.self().str("documents")), documentId);
        return d == null || !String.valueOf(env.self().str("board_id")).equals(q.get("board_id"))
                || !env.self().str("auth_id").equals(q.get("auth_id")) || !env.self().str("account_id").equals(q.get("account_id")) ? null : d;
    }

    /** The creator's connected DocuSign account of that auth id, or null. */
    private static Store.Obj connected(Core c, String authId, String creatorUserId) {
        Store.Obj account = c.store.obj(authId);
        return account != null && "client_token".equals(account.type) && "docusign".equals(account.self().str("service"))
                && Store.asBool(account.self().props.get("active")) && creatorUserId.equals(account.self().str("creator_user_id"))
                ? account : null;
    }

    private static String[] start(Core c, JSONObject p) throws JSONException {
        Store.Obj b = c.store.obj(p.optString("board_id"));
        Store.Item t = null;
        for (Store.Item i : b == null || !"board".equals(b.type) ? java.util.List.<Store.Item>of() : b.list("transactions")) {
            t = Store.asLong(i.props.get("sequence")) == p.optLong("transaction_sequence") && !Store.asBool(i.props.get("is_deleted")) ? i : t;
        }
        JSONObject custom = t == null || t.str("custom_data") == null ? null : new JSONObject(t.str("custom_data"));
        JSONObject ds = custom == null ? null : custom.optJSONObject("docusign");
        if (ds == null) {
            return OrgWeb.error(404, "no DocuSign action");
        }
        JSONObject token = p.optJSONObject("token");
        // The action's creator (its custom data's) must hold the connected account the token names.
        Store.Obj account = token == null ? null : connected(c, token.optString("auth_id"), ds.optString("creator_user_id"));
        if (account == null || !account.id.equals(ds.optString("auth_id")) || !account.self().str("grant").equals(ds.optString("account_id"))) {
            return OrgWeb.error(401, "no such DocuSign account");
        }
        if (!ds.optString("envelope_id").isEmpty()) {
            return sentFromTemplate(c, b, t, custom, account);
        }
        Store.Obj env = c.store.create(c.store.newId("ENV"), "ds_envelope");
        // The documents: those the action names, else the files attached to it.
        JSONArray documents = ds.optJSONArray("documents") == null ? new JSONArray() : ds.optJSONArray("documents");
        if (documents.length() == 0) {
            for (Store.Item ref : Lists.items(b, "transaction_references", t.id)) {
                Store.Item file = b.item(ref.str("reference_file"));
                if (file != null) {
                    documents.put(new JSONObject().put("name", file.str("name")).put("file", file.id));
                }
            }
        }
        for (int k = 0; k < documents.length(); k++) {
            documents.getJSONObject(k).put("document_id", String.valueOf(k + 1)).put("order", k + 1);
        }
        if (documents.length() == 0) {
            return OrgWeb.error(400, "NO_DOCUMENT_FOUND");
        }
        // A recipient per step: its assignee, signer or carbon copy, routing order and identity verification.
        JSONArray recipients = new JSONArray();
        long now = System.currentTimeMillis();
        for (Store.Item s : Lists.items(b, "steps", t.id)) {
            Store.Item member = s.str("assignee") == null ? null : b.item(s.str("assignee"));
            Store.Obj user = member == null ? null : c.store.obj(member.str("user_id"));
            JSONArray actions = new JSONArray(s.str("actions") == null ? "[]" : s.str("actions"));
            if (user == null || actions.length() == 0) {
                continue;
            }
            String rid = String.valueOf(recipients.length() + 1);
            JSONObject action = actions.getJSONObject(0);
            JSONObject payload = new JSONObject(action.optString("payload", "{}"));
            recipients.put(new JSONObject().put("recipient_id", rid).put("client_user_id", user.id)
                    .put("name", user.self().str("name")).put("email", user.self().str("email"))
                    .put("type", Store.asLong(s.props.get("type")) == 100 ? "carbon_copy" : "signer")
                    .put("routing_order", payload.optInt("routing_order", 1)).put("status", "sent")
                    .put("identity_verification", payload.optJSONObject("identity_verification"))
                    .put("step_sequence", Store.asLong(s.props.get("sequence"))));
            action.put("payload", payload.put("recipient_id", rid).toString());
            s.put("actions", actions.toString()).put("updated_time", now);
            c.changed(b, s, "UPDATE");
        }
        if (recipients.length() == 0) {
            return OrgWeb.error(400, "no recipients");
        }
        env.self().put("account_id", ds.optString("account_id")).put("auth_id", account.id).put("board_id", b.id)
                .put("transaction", t.id).put("email_subject", t.str("title")).put("documents", documents.toString())
                .put("recipients", recipients.toString()).put("anchor_tags", String.valueOf(ds.optJSONArray("anchor_tags")))
                .put("status", "sent").put("sent_time", now);
        JSONArray named = new JSONArray();
        for (int k = 0; k < documents.length(); k++) {
            JSONObject d = documents.getJSONObject(k);
            named.put(new JSONObject().put("document_id", d.get("document_id")).put("name", d.optString("name")).put("order", d.get("order")));
        }
        ds.put("envelope_id", env.id).put("documents", named).put("draft", false);
        t.put("custom_data", custom.toString()).put("updated_time", now);
        c.changed(b, t, "UPDATE");
        return OrgWeb.ok(new JSONObject().put("envelope_id", env.id));
    }

    /**
     * The start of an action whose envelope the app made from a template and sent itself: the envelope, if not yet
     * an action's, becomes this one's; each step's Sign action names its recipient (recipient_id), and the action is
     * no longer a draft.
     */
    private static String[] sentFromTemplate(Core c, Store.Obj b, Store.Item t, JSONObject custom, Store.Obj account) throws JSONException {
        JSONObject ds = custom.getJSONObject("docusign");
        Store.Obj env = c.store.obj(ds.optString("envelope_id"));
        if (env == null || !"ds_envelope".equals(env.type) || !account.id.equals(env.self().str("auth_id"))) {
            return OrgWeb.error(404, "no such envelope");
        }
        if (env.self().str("board_id") == null && "sent".equals(env.self().str("status"))) {
            JSONArray recipients = new JSONArray(env.self().str("recipients"));
            for (Store.Item s : Lists.items(b, "steps", t.id)) {
                JSONArray actions = new JSONArray(s.str("actions") == null ? "[]" : s.str("actions"));
                String rid = actions.length() == 0 ? "" : new JSONObject(actions.getJSONObject(0).optString("payload", "{}")).optString("recipient_id");
                for (int k = 0; k < recipients.length(); k++) {
                    if (rid.equals(recipients.getJSONObject(k).optString("recipient_id"))) {
                        recipients.getJSONObject(k).put("step_sequence", Store.asLong(s.props.get("sequence")));
                    }
                }
            }
            env.self().put("board_id", b.id).put("transaction", t.id).put("recipients", recipients.toString());
            ds.put("draft", false);
            t.put("custom_data", custom.toString()).put("updated_time", System.currentTimeMillis());
            c.changed(b, t, "UPDATE");
        }
        return OrgWeb.ok(new JSONObject().put("envelope_id", env.id));
    }

    /**
     * The signer at a signing page (a recipient view's address) signs the envelope's documents, once every signer of
     * an earlier routing order has: DocuSign marks the recipient completed and tells the org's integration, which does
     * the signer's step with its Sign button; the envelope completes with its last signer. Returns the envelope's status.
     */
    public static String sign(String url) throws JSONException {
        Core c = Core.get();
        synchronized (c) {
            String[] at = java.net.URI.create(url).getPath().split("/");
            Store.Obj env = at.length == 4 && "signing".equals(at[1]) ? c.store.obj(at[2]) : null;
            if (env == null || !"ds_envelope".equals(env.type) || !"sent".equals(env.self().str("status"))) {
                throw new IllegalArgumentException("no sent envelope at " + url);
            }
            JSONArray recipients = new JSONArray(env.self().str("recipients"));
            JSONObject signer = null;
            boolean left = false;
            for (int k = 0; k < recipients.length(); k++) {
                signer = at[3].equals(recipients.getJSONObject(k).optString("recipient_id")) ? recipients.getJSONObject(k) : signer;
            }
            for (int k = 0; signer != null && k < recipients.length(); k++) {
                JSONObject r = recipients.getJSONObject(k);
                left |= r != signer && "signer".equals(r.optString("type")) && "sent".equals(r.optString("status"))
                        && r.optInt("routing_order") < signer.optInt("routing_order");
            }
            if (signer == null || !"signer".equals(signer.optString("type")) || !"sent".equals(signer.optString("status")) || left) {
                throw new IllegalArgumentException("no signer whose turn it is at " + url);
            }
            signer.put("status", "completed").put("signed_time", System.currentTimeMillis());
            boolean all = true;
            for (int k = 0; k < recipients.length(); k++) {
                all &= !"signer".equals(recipients.getJSONObject(k).optString("type")) || "completed".equals(recipients.getJSONObject(k).optString("status"));
            }
            env.self().put("recipients", recipients.toString()).put("status", all ? "completed" : "sent");
            Store.Obj b = c.store.obj(env.self().str("board_id"));
            Store.Item t = b.item(env.self().str("transaction"));
            for (Store.Item s : Lists.items(b, "steps", t.id)) {
                if (Store.asLong(s.props.get("sequence")) == signer.optLong("step_sequence")) {
                    OrgWeb.stepDone(c, b, t, s, new JSONArray(s.str("actions")).getJSONObject(0).optString("id"));
                }
            }
            return env.self().str("status");
        }
    }

    private static String[] recipientView(Core c, String envelopeId, Map<String, String> q, JSONObject body) throws JSONException {
        Store.Obj env = c.store.obj(envelopeId);
        if (env == null || !"ds_envelope".equals(env.type) || !env.self().str("board_id").equals(body.optString("board_id"))
                || !env.self().str("auth_id").equals(q.get("auth_id")) || !env.self().str("account_id").equals(q.get("account_id"))) {
            return OrgWeb.error(404, "no such envelope");
        }
        JSONArray recipients = new JSONArray(env.self().str("recipients"));
        for (int k = 0; k < recipients.length(); k++) {
            JSONObject r = recipients.getJSONObject(k);
            if (r.optString("recipient_id").equals(body.optString("recipient_id")) && "signer".equals(r.optString("type"))) {
                return new String[]{"200", new JSONObject().put("code", "RESPONSE_OK").put("data", "https://"
                        + Integrations.vendorHost() + "/signing/" + env.id + "/" + r.optString("recipient_id")).toString()};
            }
        }
        return OrgWeb.error(404, "no such signer");
    }
}
