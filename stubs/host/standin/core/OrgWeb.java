package standin.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the org's web server, part 1: the HTTPS API beside the core (the same server, reached
 * by the app's Retrofit clients at https://domain/), answered from the core's store. Only the
 * endpoints the app calls (paths as in api.MeetRequestService and integration.TemplatesCopyService):
 * <ul>
 * <li>POST /v1/integrations/meeting_requests/timeslots: the times in [from_time, to_time] at which
 * every participant is free for duration ms: inside each participant's meeting availability (the
 * user's busy_time from UPDATE_ME_BUSY_TIME, in its time zone; without one Monday to Friday 9:00 to
 * 17:00, as the availability screens start) and clear of the meets the participant is in (the
 * user's "meets" and the events of the user's connected, selected Google and Outlook calendars, widened by the
 * availability's buffer_time), on the half hour.</li>
 * <li>POST /v1/integrations/meeting_requests/meetings: a meeting request's assignee picked a time: the
 * meet made from it for the request's host, the invitees invited, the request complete and naming the meet.</li>
 * <li>POST /v1/integrations/templates/workspaces: a new workspace from a client-initiated flow
 * template (the template's board id and a view token of it in the Authorization header), made for
 * the user of the c_user cookie as USE_WORKFLOW_TEMPLATE makes one, the template's variables filled
 * in from the body's workspace_variable.&lt;key&gt; (key: the variable's form field key, its custom data's).</li>
 * <li>POST /v1/ai/audio/transcriptions: the text of a recorded clip, for the holder of an AI token
 * (GET_AI_TOKEN), recognised by {@link Speech}.</li>
 * <li>GET /v1/oauth2/client_tokens?service=&amp;access_token= (DELETE .../{auth_id}): the user's connected
 * accounts of a meeting service (the central auth service of {@link Integrations} hands them in when the
 * user signs in with the provider; a Microsoft account with its tenant_id).</li>
 * <li>/v1/integrations/zoom/ (api.ZoomService; Authorization "Integration access_token=.., auth_id=..,
 * creator_user_id=.."): token (the creator's active Zoom account), userinfo (the account's email and
 * recording settings), POST meetings (a meeting made with the provider's meeting API, {@link Integrations},
 * for that account: its id, start_url, join_url), PATCH and DELETE meetings/{id} (the account's meeting
 * changed or removed); /v1/integrations/msteams/ (api.MSTeamsService): userinfo (the Microsoft account,
 * allowed to hold Teams meetings), POST meetings (id, onlineMeeting.joinUrl), PATCH and DELETE meetings/{id}.</li>
 * <li>GET /v1/integrations/google/calendar/events, /v1/integrations/outlook/calendar/events (app.calendar.api.CalendarService,
 * the same Authorization): the calendars of the connected calendar account, with their events ({@link Integrations}).</li>
 * <li>POST /v1/integrations/jumio/validate: a Jumio action's account check against the org's Jumio
 * account (Core.connectJumio).</li>
 * <li>POST /v1/integrations/jumio/links: the assignee of a Jumio action's step started the verification: a
 * verification page of the org's Jumio account ({@link Integrations#jumioVerify}), whose result does the step.</li>
 * <li>POST /v1/integrations/apps/{app_id}/invocations: the assignee of an integration action's step pressed
 * one of its buttons: the app does the step (done with that button), or first asks the inputs left empty with a form.</li>
 * <li>POST to an action's callback_url (on this server: Core.addTransactionBoard, Core.webUrl): the
 * integration's server behind a transaction board hears which button the step's assignee pressed
 * (app.process.TransactionProcessor's body: binder_id, transaction_id and step_id as sequences,
 * button_id, payload, assignee) and keeps it with the action (its "callbacks").</li>
 * </ul>
 * Answers are {code: RESPONSE_OK, data} or {code: RESPONSE_ERROR, message} (app.signing.model.ApiResponse).
 * {@link WebServer} carries them over HTTP.
 */
final class OrgWeb {

    private static final long STEP = 30 * 60 * 1000L;
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HHmmss");

    private OrgWeb() {
    }

    /** One HTTP request's answer: status and JSON body. */
    static String[] handle(String method, String path, String query, Map<String, String> headers, String body) {
        Core c = Core.get();
        synchronized (c) {
            try {
                Map<String, String> q = Integrations.query(query);
                if ("GET".equals(method) && "/v1/oauth2/client_tokens".equals(path)) {
                    return clientTokens(c, q.get("access_token"), q.get("service"));
                }
                if ("DELETE".equals(method) && path.startsWith("/v1/oauth2/client_tokens/")) {
                    return deleteClientToken(c, q.get("access_token"), path.substring("/v1/oauth2/client_tokens/".length()));
                }
                if (path.startsWith("/v1/integrations/zoom/")) {
                    return zoom(c, method, path.substring("/v1/integrations/zoom/".length()), headers.get("authorization"), body);
                }
                if ("GET".equals(method) && "/v1/integrations/docusign/userinfo".equals(path)) {
                    return docuSignUser(c, headers.get("authorization"));
                }
                if ("GET".equals(method) && "/v1/integrations/docusign/info".equals(path)) {
                    return docuSignInfo();
                }
                if ("GET".equals(method) && path.startsWith("/v1/integrations/docusign/accounts/") && path.endsWith("/identity_verification")) {
                    return docuSignIdvs(c, headers.get("authorization"), path.split("/")[5]);
                }
                String[] envelope = path.startsWith("/v1/integrations/docusign/") ? DocuSign.handle(c, method, path, q, headers.get("authorization"), body) : null;
                if (envelope != null) {
                    return envelope;
                }
                if ("GET".equals(method) && path.matches("/v1/integrations/(google|outlook)/calendar/events")) {
                    return calendarEvents(c, path.split("/")[3] + "_calendar", headers.get("authorization"));
                }
                if (path.startsWith("/v1/integrations/msteams/")) {
                    return teams(c, method, path.substring("/v1/integrations/msteams/".length()), headers.get("authorization"), body);
                }
                if ("POST".equals(method) && "/v1/integrations/meeting_requests/timeslots".equals(path)) {
                    return timeslots(c, headers.get("authorization"), new JSONObject(body));
                }
                if ("POST".equals(method) && "/v1/integrations/meeting_requests/meetings".equals(path)) {
                    return requestedMeet(c, headers.get("authorization"), new JSONObject(body));
                }
                if ("POST".equals(method) && "/v1/integrations/templates/workspaces".equals(path)) {
                    return workspace(c, headers.get("authorization"), headers.get("cookie"), new JSONObject(body));
                }
                if ("POST".equals(method) && "/v1/integrations/jumio/validate".equals(path)) {
                    return jumioValidate(c, headers.get("authorization"), new JSONObject(body).getJSONObject("inputs"));
                }
                if ("POST".equals(method) && "/v1/integrations/jumio/links".equals(path)) {
                    return jumioLink(c, headers.get("authorization"), new JSONObject(body));
                }
                if ("POST".equals(method) && path.startsWith("/v1/integrations/apps/") && path.endsWith("/invocations")) {
                    return invocation(c, path.substring("/v1/integrations/apps/".length(), path.length() - "/invocations".length()),
                            headers.get("authorization"), new JSONObject(body));
                }
                if ("POST".equals(method) && "/v1/ai/audio/transcriptions".equals(path)) {
                    return transcription(c, headers.get("authorization"), new JSONArray(body));
                }
                Store.Item callee = "POST".equals(method) ? callbackOf(c, path) : null;
                if (callee != null) {
                    return callback(c, callee, new JSONObject(body));
                }
                return error(404, "no such endpoint: " + method + " " + path);
            } catch (JSONException | java.io.IOException | RuntimeException e) {
                e.printStackTrace();
                return error(400, String.valueOf(e));
            }
        }
    }

    static String[] ok(JSONObject data) throws JSONException {
        return new String[]{"200", new JSONObject().put("code", "RESPONSE_OK").put("data", data).toString()};
    }

    static String[] error(int status, String message) {
        try {
            return new String[]{String.valueOf(status),
                    new JSONObject().put("code", "RESPONSE_ERROR").put("message", message).toString()};
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** "Integration a=x, b=y" -> the value of name. */
    static String authParam(String auth, String name) {
        if (auth == null || !auth.startsWith("Integration ")) {
            return null;
        }
        for (String kv : auth.substring("Integration ".length()).split(",")) {
            String[] p = kv.trim().split("=", 2);
            if (p.length == 2 && p[0].equals(name)) {
                return p[1];
            }
        }
        return null;
    }

    // --- connected accounts of the meeting services (OAuth client tokens) ---

    /** The user whose access token (GET_ACCESS_TOKEN) this is, or null. */
    static Store.Obj userByToken(Core c, String token) {
        for (Store.Obj u : c.store.all("user")) {
            String issued = u.self().str("issued_access_tokens");
            if (token != null && !token.isEmpty() && (token.equals(u.self().str("access_token"))
                    || (issued != null && java.util.Arrays.asList(issued.split(",")).contains(token)))) {
                return u;
            }
        }
        return null;
    }

    /** Keeps the provider grant as the user's connected account of service (a new one, or authId's again). */
    static Store.Obj connect(Core c, Store.Obj user, String service, String authId, Store.Obj grant) {
        Store.Obj account = authId == null ? null : c.store.obj(authId);
        if (account == null || !"client_token".equals(account.type)) {
            account = c.store.create(c.store.newId("AUTH"), "client_token");
            account.self().put("auth_id", account.id).put("created_time", System.currentTimeMillis());
        }
        account.self().put("service", service).put("name", service).put("creator_user_id", user.id)
                .put("active", true).put("updated_time", System.currentTimeMillis())
                .put("login_account", grant.self().str("login_account")).put("tenant_id", grant.self().str("tenant_id"))
                .put("grant", grant.id);
        return account;
    }

    /** DocuSign's user info of the caller's connected DocuSign account (auth_id): its login and its one, default account. */
    private static String[] docuSignUser(Core c, String auth) throws JSONException {
        Store.Obj user = userByToken(c, authParam(auth, "access_token"));
        Store.Obj account = c.store.obj(authParam(auth, "auth_id"));
        if (user == null || account == null || !"client_token".equals(account.type) || !"docusign".equals(account.self().str("service"))
                || !user.id.equals(account.self().str("creator_user_id"))) {
            return error(401, "no such DocuSign account");
        }
        Store.Obj grant = c.store.obj(account.self().str("grant"));
        return ok(new JSONObject().put("name", user.self().str("name")).put("email", grant.self().str("login_account"))
                .put("accounts", new JSONArray().put(new JSONObject().put("account_id", grant.id)
                        .put("account_name", user.self().str("name")).put("base_uri", "https://" + Integrations.vendorHost())
                        .put("is_default", true))));
    }

    /** What the org's DocuSign integration takes: DocuSign's document formats and size, and the tab types an anchor tag can place. */
    private static String[] docuSignInfo() throws JSONException {
        JSONArray tabs = new JSONArray();
        String[][] types = {{"Signature", "signHereTabs", "false"}, {"Initials", "initialHereTabs", "false"},
                {"Date Signed", "dateSignedTabs", "true"}, {"Full Name", "fullNameTabs", "true"}, {"Title", "titleTabs", "true"},
                {"Company", "companyTabs", "true"}, {"Email", "emailAddressTabs", "true"}, {"Text", "textTabs", "false"},
                {"Date", "dateTabs", "false"}, {"Number", "numberTabs", "false"}};
        for (String[] t : types) {
            tabs.put(new JSONObject().put("name", t[0]).put("field_name", t[1]).put("auto_fill", Boolean.parseBoolean(t[2])));
        }
        return ok(new JSONObject().put("document", new JSONObject().put("types", new JSONArray(
                        java.util.Arrays.asList("pdf", "doc", "docx", "txt", "rtf", "htm", "html", "png", "jpg", "jpeg", "xls", "xlsx", "ppt", "pptx")))
                        .put("size", 25000000L))
                .put("anchorTag", new JSONObject().put("types", tabs)));
    }

    /** The identity verification workflows of the caller's connected DocuSign account (a plain JSON list, as DocuSign lists them). */
    private static String[] docuSignIdvs(Core c, String auth, String accountId) throws JSONException {
        Store.Obj user = userByToken(c, authParam(auth, "access_token"));
        Store.Obj account = c.store.obj(authParam(auth, "auth_id"));
        if (user == null || account == null || !"client_token".equals(account.type) || !"docusign".equals(account.self().str("service"))
                || !user.id.equals(account.self().str("creator_user_id")) || !accountId.equals(account.self().str("grant"))) {
            return error(401, "no such DocuSign account");
        }
        return new String[]{"200", Integrations.docuSignWorkflows(c.store.obj(accountId)).toString()};
    }

    private static String[] clientTokens(Core c, String token, String service) throws JSONException {
        Store.Obj user = userByToken(c, token);
        if (user == null) {
            return error(401, "invalid access token");
        }
        JSONArray data = new JSONArray();
        for (Store.Obj a : c.store.all("client_token")) {
            if (user.id.equals(a.self().str("creator_user_id")) && (service == null || service.equals(a.self().str("service")))) {
                JSONObject t = new JSONObject();
                for (String k : new String[]{"auth_id", "service", "name", "creator_user_id", "active", "created_time",
                        "updated_time", "login_account", "tenant_id"}) {
                    t.put(k, a.self().props.get(k));
                }
                data.put(t);
            }
        }
        return new String[]{"200", new JSONObject().put("code", "RESPONSE_OK").put("data", data).toString()};
    }

    private static String[] deleteClientToken(Core c, String token, String authId) throws JSONException {
        Store.Obj user = userByToken(c, token);
        Store.Obj account = c.store.obj(authId);
        if (user == null || account == null || !"client_token".equals(account.type)
                || !user.id.equals(account.self().str("creator_user_id"))) {
            return error(user == null ? 401 : 404, "no such client token");
        }
        c.store.remove(account.id);
        return ok(new JSONObject());
    }

    /** The Zoom integration: the org server's calls to Zoom with the user's connected account. */
    private static String[] zoom(Core c, String method, String what, String auth, String body) throws JSONException {
        Store.Obj user = userByToken(c, authParam(auth, "access_token"));
        if (user == null) {
            return error(401, "invalid access token");
        }
        String creator = authParam(auth, "creator_user_id");
        if ("GET".equals(method) && "token".equals(what)) {
            for (Store.Obj a : c.store.all("client_token")) {
                if ("zoom".equals(a.self().str("service")) && Store.asBool(a.self().props.get("active"))
                        && a.self().str("creator_user_id").equals(creator)) {
                    return ok(new JSONObject().put("auth_id", a.id));
                }
            }
            return error(404, "no Zoom account connected");
        }
        Store.Obj account = c.store.obj(authParam(auth, "auth_id"));
        if (account == null || !"client_token".equals(account.type) || !"zoom".equals(account.self().str("service"))
                || (creator != null && !creator.equals(account.self().str("creator_user_id")))) {
            return error(404, "no such Zoom account");
        }
        Store.Obj grant = c.store.obj(account.self().str("grant"));
        if ("GET".equals(method) && "userinfo".equals(what)) {
            return ok(new JSONObject().put("email", grant.self().str("login_account"))
                    .put("recording_settings", Integrations.accountSettings(grant)));
        }
        if ("POST".equals(method) && "meetings".equals(what)) {
            Store.Obj m = Integrations.createMeeting(c, grant, new JSONObject(body));
            return ok(new JSONObject().put("id", m.self().str("meeting_id")).put("join_url", m.self().str("join_url"))
                    .put("start_url", m.self().str("start_url")));
        }
        if (("PATCH".equals(method) || "DELETE".equals(method)) && what.startsWith("meetings/")) {
            String id = what.substring("meetings/".length());
            Store.Obj m = "PATCH".equals(method) ? Integrations.updateMeeting(grant, id, new JSONObject(body))
                    : Integrations.deleteMeeting(c, grant, id);
            return m != null ? ok(new JSONObject()) : new String[]{"404", new JSONObject()
                    .put("code", "RESPONSE_ERROR_ZOOM_MEETING_NOT_FOUND").put("message", "no such Zoom meeting").toString()};
        }
        return error(404, "no such endpoint: " + method + " zoom/" + what);
    }

    /** The Teams integration: the org server's calls to Microsoft with the user's connected account. */
    private static String[] teams(Core c, String method, String what, String auth, String body) throws JSONException {
        Store.Obj user = userByToken(c, authParam(auth, "access_token"));
        if (user == null) {
            return error(401, "invalid access token");
        }
        Store.Obj account = c.store.obj(authParam(auth, "auth_id"));
        if (account == null || !"client_token".equals(account.type) || !"ms_teams".equals(account.self().str("service"))) {
            return error(404, "no such Teams account");
        }
        Store.Obj grant = c.store.obj(account.self().str("grant"));
        if ("GET".equals(method) && "userinfo".equals(what)) {
            String mail = grant.self().str("login_account");
            return ok(new JSONObject().put("id", grant.id).put("userPrincipalName", mail).put("mail", mail)
                    .put("displayName", user.self().str("name"))
                    .put("allowedOnlineMeetingProviders", new JSONArray().put("teamsForBusiness")));
        }
        if ("POST".equals(method) && "meetings".equals(what)) {
            Store.Obj m = Integrations.createMeeting(c, grant, new JSONObject(body));
            return ok(new JSONObject().put("id", m.self().str("meeting_id"))
                    .put("onlineMeeting", new JSONObject().put("joinUrl", m.self().str("join_url"))));
        }
        if (("PATCH".equals(method) || "DELETE".equals(method)) && what.startsWith("meetings/")) {
            String id = what.substring("meetings/".length());
            Store.Obj m = "PATCH".equals(method) ? Integrations.updateMeeting(grant, id, new JSONObject(body))
                    : Integrations.deleteMeeting(c, grant, id);
            if (m == null) {
                return error(404, "no such Teams meeting");
            }
            return ok("DELETE".equals(method) ? new JSONObject() : new JSONObject().put("id", id)
                    .put("onlineMeeting", new JSONObject().put("joinUrl", m.self().str("join_url"))));
        }
        return error(404, "no such endpoint: " + method + " msteams/" + what);
    }

    /** The calendars, with their events, of the caller's connected Google or Outlook calendar account (auth_id). */
    private static String[] calendarEvents(Core c, String service, String auth) throws JSONException {
        Store.Obj user = userByToken(c, authParam(auth, "access_token"));
        Store.Obj account = c.store.obj(authParam(auth, "auth_id"));
        if (user == null || account == null || !"client_token".equals(account.type) || !service.equals(account.self().str("service"))
                || !user.id.equals(account.self().str("creator_user_id"))) {
            return error(user == null ? 401 : 404, "no such calendar account");
        }
        JSONArray data = Integrations.calendars(c, c.store.obj(account.self().str("grant")));
        return new String[]{"200", new JSONObject().put("code", "RESPONSE_OK").put("data", data).toString()};
    }

    // --- meeting request time slots ---

    private static String[] timeslots(Core c, String auth, JSONObject q) throws JSONException {
        String token = authParam(auth, "access_token");
        Store.Obj caller = null;
        for (Store.Obj u : c.store.all("user")) {
            if (token != null && !token.isEmpty() && token.equals(u.self().str("access_token"))) {
                caller = u;
            }
        }
        if (caller == null) {
            return error(401, "invalid access token");
        }
        long from = q.getLong("from_time");
        long to = q.getLong("to_time");
        long duration = q.getLong("duration");
        ZoneId zone = zone(q.optString("timezone"), ZoneId.systemDefault());
        List<Store.Obj> people = new ArrayList<>();
        JSONArray ids = q.getJSONArray("participants");
        for (int k = 0; k < ids.length(); k++) {
            Store.Obj u = c.store.obj(ids.getString(k));
            if (u == null || !"user".equals(u.type)) {
                return error(404, "no such participant: " + ids.getString(k));
            }
            people.add(u);
        }
        JSONArray slots = new JSONArray();
        for (long s = (from + STEP - 1) / STEP * STEP; duration > 0 && s + duration <= to; s += STEP) {
            boolean free = true;
            for (Store.Obj u : people) {
                free = free && available(c, u, s, s + duration, zone);
            }
            if (free) {
                slots.put(new JSONObject().put("start_time", s).put("end_time", s + duration));
            }
        }
        return ok(new JSONObject().put("timeslots", slots));
    }

    // --- a meeting request's participant picks a time ---

    /**
     * The assignee of a meeting request (the action of board_id, transaction_sequence) picked one of its
     * times: the meet is made from the body's session (object.board.sessions[0].session: its times,
     * topic, options) for the request's host (its custom data's host, else the caller), the invitees
     * are invited (the caller accepts), the request's custom data names the meet (session.session_key,
     * session.board_id), the caller's step is done and the action complete.
     */
    private static String[] requestedMeet(Core c, String auth, JSONObject q) throws JSONException {
        Store.Obj caller = userByToken(c, authParam(auth, "access_token"));
        if (caller == null) {
            return error(401, "invalid access token");
        }
        Store.Obj b = c.store.obj(q.optString("board_id"));
        Store.Item t = null;
        for (Store.Item i : b == null ? List.<Store.Item>of() : b.list("transactions")) {
            t = Store.asLong(i.props.get("sequence")) == q.optLong("transaction_sequence") ? i : t;
        }
        Store.Item step = null;
        for (Store.Item s : t == null ? List.<Store.Item>of() : Lists.items(b, "steps", t.id)) {
            Store.Item assignee = b.item(s.str("assignee"));
            step = assignee != null && caller.id.equals(assignee.str("user_id")) ? s : step;
        }
        if (step == null) {
            return error(404, "no meeting request of the caller's");
        }
        if (Store.asLong(t.props.get("status")) != Transactions.OPEN) {
            return error(400, "the meeting request is not open");
        }
        JSONObject session = q.getJSONObject("object").getJSONObject("board").getJSONArray("sessions")
                .getJSONObject(0).getJSONObject("session");
        JSONObject custom = new JSONObject(t.str("custom_data") == null ? "{}" : t.str("custom_data"));
        JSONObject data = custom.optJSONObject("fenvaRia") == null ? custom : custom.optJSONObject("fenvaRia");
        JSONObject hostOf = data.optJSONObject("host");
        Store.Obj host = c.store.obj(hostOf == null ? null : hostOf.optString("id"));
        Store.Obj meet = Meets.schedule(c, host == null ? caller : host, session);
        JSONArray invitees = q.optJSONArray("invitees");
        for (int k = 0; invitees != null && k < invitees.length(); k++) {
            JSONObject i = invitees.getJSONObject(k);
            Store.Obj u = i.has("id") ? c.store.obj(i.optString("id")) : i.has("email") ? Boards.userByEmail(c, i.optString("email")) : null;
            if (u != null && "user".equals(u.type)) {
                Meets.invite(c, meet, u, u == caller);
            }
        }
        JSONObject s = data.optJSONObject("session") == null ? new JSONObject() : data.optJSONObject("session");
        data.put("session", s.put("session_key", meet.self().str("meet_session_key")).put("board_id", meet.id));
        long now = System.currentTimeMillis();
        String confirm = null;
        JSONArray actions = new JSONArray(step.str("actions") == null ? "[]" : step.str("actions"));
        for (int k = 0; k < actions.length(); k++) {
            if ("ACTION_TYPE_CONFIRM".equals(actions.getJSONObject(k).optString("type"))) {
                confirm = actions.getJSONObject(k).optString("id");
            }
        }
        step.put("status", Transactions.STEP_DONE).put("click_btn_id", confirm).put("updated_time", now);
        t.put("custom_data", custom.toString()).put("status", Transactions.COMPLETED).put("updated_time", now);
        c.changed(b, step, "UPDATE");
        c.changed(b, t, "UPDATE");
        Workflows.actionCompleted(c, b, t);
        Transactions.feed(c, b, caller.id, t, Transactions.FEED_CHANGED, null);
        return ok(new JSONObject().put("object", new JSONObject().put("board",
                new JSONObject().put("id", meet.id).put("session_key", meet.self().str("meet_session_key")))));
    }

    private static ZoneId zone(String id, ZoneId fallback) {
        try {
            return id == null || id.isEmpty() ? fallback : ZoneId.of(id);
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /** Whether the user is free from start to end (ms): inside one period of their availability, clear of their meets. */
    private static boolean available(Core c, Store.Obj u, long start, long end, ZoneId requestZone) throws JSONException {
        String busy = u.self().str("busy_time");
        JSONObject a = busy == null || busy.isEmpty() ? null : new JSONObject(busy);
        ZoneId zone = zone(a == null ? null : a.optString("timezone"), requestZone);
        long buffer = (a == null ? 0 : a.optLong("buffer_time")) * 60 * 1000L;
        for (Store.Item m : u.list("meets")) {
            Store.Obj b = c.store.obj(m.str("board_id"));
            long ms = Store.asLong(m.props.get("scheduled_start_time"));
            long me = Store.asLong(m.props.get("scheduled_end_time"));
            boolean ended = b != null && Store.asBool(b.self().props.get("is_meet_ended"));
            if (ms > 0 && me > ms && !ended && start < me + buffer && end > ms - buffer) {
                return false;
            }
        }
        for (long[] event : calendarBusy(c, u)) {
            if (start < event[1] + buffer && end > event[0] - buffer) {
                return false;
            }
        }
        ZonedDateTime s = Instant.ofEpochMilli(start).atZone(zone);
        ZonedDateTime e = Instant.ofEpochMilli(end).atZone(zone);
        if (!s.toLocalDate().equals(e.toLocalDate()) && !e.toLocalTime().equals(LocalTime.MIDNIGHT)) {
            return false;
        }
        JSONObject day = dayOf(a, s.toLocalDate());
        if (day == null || day.optBoolean("is_close")) {
            return false;
        }
        JSONArray periods = day.optJSONArray("time_slots");
        LocalTime from = s.toLocalTime();
        LocalTime to = e.toLocalTime();
        for (int k = 0; periods != null && k < periods.length(); k++) {
            LocalTime ps = LocalTime.parse(periods.getJSONObject(k).getString("start_time"), TIME);
            LocalTime pe = LocalTime.parse(periods.getJSONObject(k).getString("end_time"), TIME);
            boolean toEnd = pe.equals(LocalTime.MIDNIGHT) || "235959".equals(periods.getJSONObject(k).getString("end_time"));
            if (!from.isBefore(ps) && (toEnd || (!to.isAfter(pe) && !to.equals(LocalTime.MIDNIGHT)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The times (start, end ms) of the events in the user's connected Google and Outlook calendars: the link a
     * profile tag keeps (moxo_google_calendar, moxo_outlook_calendar: auth_id, account_email, selected_calendars;
     * none selected: all of the account's calendars).
     */
    private static List<long[]> calendarBusy(Core c, Store.Obj u) throws JSONException {
        List<long[]> busy = new ArrayList<>();
        for (Store.Item tag : u.list("tags")) {
            String service = "moxo_google_calendar".equals(tag.str("key")) ? "google_calendar"
                    : "moxo_outlook_calendar".equals(tag.str("key")) ? "outlook_calendar" : null;
            JSONObject link = service == null || tag.str("value") == null || tag.str("value").isEmpty() ? null : new JSONObject(tag.str("value"));
            Store.Obj account = link == null || link.optString("account_email").isEmpty() ? null : c.store.obj(link.optString("auth_id"));
            if (account == null || !"client_token".equals(account.type) || !service.equals(account.self().str("service"))
                    || !u.id.equals(account.self().str("creator_user_id"))) {
                continue;
            }
            JSONArray selected = link.optJSONArray("selected_calendars");
            JSONArray calendars = Integrations.calendars(c, c.store.obj(account.self().str("grant")));
            for (int k = 0; k < calendars.length(); k++) {
                JSONObject cal = calendars.getJSONObject(k);
                if (selected != null && selected.length() > 0 && !selected.toString().contains(JSONObject.quote(cal.getString("id")))) {
                    continue;
                }
                JSONArray events = cal.getJSONArray("events");
                for (int e = 0; e < events.length(); e++) {
                    busy.add(new long[]{events.getJSONObject(e).getLong("start"), events.getJSONObject(e).getLong("end")});
                }
            }
        }
        return busy;
    }

    /** The availability of that date: a special day that covers it, else its weekday (0 Sunday .. 6 Saturday). */
    private static JSONObject dayOf(JSONObject a, LocalDate date) throws JSONException {
        String d = date.format(DAY);
        JSONArray special = a == null ? null : a.optJSONArray("special_days");
        for (int k = 0; special != null && k < special.length(); k++) {
            JSONObject sd = special.getJSONObject(k);
            if (d.compareTo(sd.optString("start_date")) >= 0 && d.compareTo(sd.optString("end_date", sd.optString("start_date"))) <= 0) {
                return sd;
            }
        }
        int weekday = date.getDayOfWeek().getValue() % 7;
        JSONArray week = a == null ? null : a.optJSONArray("weekdays");
        if (week == null) {
            boolean workday = weekday >= 1 && weekday <= 5;
            return new JSONObject().put("is_close", !workday).put("time_slots", new JSONArray()
                    .put(new JSONObject().put("start_time", "090000").put("end_time", "170000")));
        }
        for (int k = 0; k < week.length(); k++) {
            if (week.getJSONObject(k).optInt("day_of_week", -1) == weekday) {
                return week.getJSONObject(k);
            }
        }
        return null;
    }

    // --- an integration's callback (a transaction board's button) ---

    /** The action whose callback_url has that path, if any. */
    private static Store.Item callbackOf(Core c, String path) {
        for (Store.Obj b : c.store.all("board")) {
            for (Store.Item t : b.list("transactions")) {
                String url = t.str("callback_url");
                if (url != null && !url.isEmpty() && path.equals(java.net.URI.create(url).getPath())) {
                    return t;
                }
            }
        }
        return null;
    }

    /** Records the button pressed on a step of the action (the integration acts on it), if the body names them. */
    private static String[] callback(Core c, Store.Item t, JSONObject body) throws JSONException {
        Store.Obj b = c.store.obj(body.optString("binder_id"));
        if (b == null || b.item(t.id) != t || !body.optString("transaction_id").equals(t.str("sequence"))) {
            return error(404, "no such transaction");
        }
        Store.Item step = null;
        for (Store.Item s : Lists.items(b, "steps", t.id)) {
            step = body.optString("step_id").equals(s.str("sequence")) ? s : step;
        }
        Store.Item assignee = step == null ? null : b.item(step.str("assignee"));
        JSONObject who = body.optJSONObject("assignee");
        if (assignee == null || who == null || !who.optString("user_id").equals(assignee.str("user_id"))) {
            return error(404, "no such step of that assignee");
        }
        String button = body.optString("button_id");
        JSONArray actions = new JSONArray(step.str("actions"));
        boolean known = false;
        for (int k = 0; k < actions.length(); k++) {
            known |= button.equals(actions.getJSONObject(k).optString("id"));
        }
        if (!known) {
            return error(400, "no such button: " + button);
        }
        c.store.addItem(b, "callbacks", c.store.newId("CB")).put("parent", t.id).put("step", step.id)
                .put("button_id", button).put("payload", body.opt("payload")).put("user_id", who.optString("user_id"))
                .put("created_time", System.currentTimeMillis());
        return ok(new JSONObject());
    }

    // --- an integration app's action (the assignee presses a button of its step) ---

    /**
     * The open step of an integration action whose button the caller pressed (body board_id, transaction_sequence,
     * step_sequence, button_id). The caller holds the board's view token (Authorization board_id and board_view_token =
     * the board's anonymous_token) or is the step's assignee by access token; the action must be of the kind asked, the
     * step open and the button one of the step's. Fills found with the board, the action, the step and the button, or
     * answers why not.
     */
    private static String[] openStep(Core c, String auth, JSONObject q, Object[] found,
            java.util.function.Predicate<Store.Item> ofKind, String notOfKind) throws JSONException {
        Store.Obj b = c.store.obj(q.optString("board_id"));
        String viewToken = authParam(auth, "board_view_token");
        Store.Obj caller = viewToken == null ? userByToken(c, authParam(auth, "access_token")) : null;
        boolean boardOk = b != null && "board".equals(b.type) && b.id.equals(authParam(auth, "board_id"))
                && viewToken != null && viewToken.equals(b.self().str("anonymous_token"));
        if (b == null || (!boardOk && caller == null)) {
            return error(401, "invalid credentials");
        }
        Store.Item t = null;
        for (Store.Item i : b.list("transactions")) {
            t = Store.asLong(i.props.get("sequence")) == q.optLong("transaction_sequence") && !Store.asBool(i.props.get("is_deleted")) ? i : t;
        }
        if (t == null || !ofKind.test(t)) {
            return error(404, notOfKind);
        }
        Store.Item step = null;
        for (Store.Item s : Lists.items(b, "steps", t.id)) {
            step = Store.asLong(s.props.get("sequence")) == q.optLong("step_sequence") ? s : step;
        }
        Store.Item assignee = step == null ? null : b.item(step.str("assignee"));
        if (assignee == null || (caller != null && !caller.id.equals(assignee.str("user_id")))) {
            return error(404, "no such step of the caller's");
        }
        long status = Store.asLong(step.props.get("status"));
        if (Store.asLong(t.props.get("status")) != Transactions.OPEN || status == 20 || status == 30 || status == 40) {
            return error(400, "the step is not open");
        }
        String button = q.optString("button_id");
        JSONArray actions = new JSONArray(step.str("actions") == null ? "[]" : step.str("actions"));
        boolean known = false;
        for (int k = 0; k < actions.length(); k++) {
            known |= button.equals(actions.getJSONObject(k).optString("id"));
        }
        if (!known) {
            return error(400, "no such button: " + button);
        }
        found[0] = b;
        found[1] = t;
        found[2] = step;
        found[3] = button;
        return null;
    }

    /** An integration action's custom data's integration (app_id, inputs), if it has one. */
    private static JSONObject integration(Store.Item t) {
        try {
            return t.str("custom_data") == null ? null : new JSONObject(t.str("custom_data")).optJSONObject("integration");
        } catch (JSONException e) {
            return null;
        }
    }

    /** The org's Jumio account that a Jumio action was made with (its inputs' token). */
    private static Store.Obj jumioAccount(Core c, Store.Item t) {
        JSONObject integration = "Jumio".equals(t.str("sub_type")) ? integration(t) : null;
        JSONObject token = integration == null || integration.optJSONObject("inputs") == null ? null
                : integration.optJSONObject("inputs").optJSONObject("token");
        Store.Obj account = token == null ? null : c.store.obj(token.optString("value"));
        return account != null && "integration_app".equals(account.type) && "Jumio".equals(account.self().str("app_id")) ? account : null;
    }


    /**
     * The assignee of an integration action's step pressed one of its buttons (IntegrationClient.queryInvocations:
     * input = the button's payload; {@link #openStep}): the action must be one of that app (its custom data's
     * integration.app_id). The app does the step: the call is kept with the action ("invocations"), the
     * step is done with that button and the action complete once every step is. An input of the action that its creator
     * left empty (custom data integration.inputs: {id: {value}}) the app asks of the assignee first: while the call's
     * input lacks it, the answer's output is a form of those fields (the org's form page shows it, {@link
     * Integrations#submitIntegrationForm}) and the step stays open.
     */
    private static String[] invocation(Core c, String appId, String auth, JSONObject q) throws JSONException {
        Object[] found = new Object[4];
        String[] refused = openStep(c, auth, q, found, t -> {
            JSONObject integration = integration(t);
            return integration != null && appId.equals(integration.optString("app_id"));
        }, "no action of app " + appId);
        if (refused != null) {
            return refused;
        }
        Store.Obj b = (Store.Obj) found[0];
        Store.Item t = (Store.Item) found[1], step = (Store.Item) found[2];
        String button = (String) found[3];
        Store.Item call = c.store.addItem(b, "invocations", c.store.newId("IV")).put("parent", t.id).put("step", step.id).put("app_id", appId)
                .put("button_id", button).put("input", String.valueOf(q.opt("input"))).put("created_time", System.currentTimeMillis());
        JSONObject inputs = integration(t).optJSONObject("inputs");
        JSONObject given = q.optJSONObject("input");
        JSONArray form = new JSONArray();
        for (Iterator<String> k = inputs == null ? null : inputs.keys(); k != null && k.hasNext(); ) {
            String id = k.next();
            JSONObject in = inputs.optJSONObject(id);
            if ((in == null || in.optString("value").isEmpty()) && (given == null || given.optString(id).isEmpty())) {
                form.put(new JSONObject().put("id", id).put("type", "text").put("label", in == null ? id : in.optString("label", id))
                        .put("required", true));
            }
        }
        if (form.length() > 0) {
            call.put("form", form.toString());
            return ok(new JSONObject().put("output", new JSONObject().put("form", form)));
        }
        stepDone(c, b, t, step, button);
        return ok(new JSONObject().put("output", new JSONObject()));
    }

    /**
     * The org's form page of an integration step (/web/form/?boardId&amp;transactionSeq&amp;stepSeq&amp;buttonId): the
     * person submits the form the app asked there with these answers; the page calls the app again with the button's
     * payload and the answers, as the assignee (board view token). The app's answer, or why not.
     */
    static String[] integrationFormSubmitted(Core c, Map<String, String> q, JSONObject answers) throws JSONException {
        Store.Obj b = c.store.obj(q.get("boardId"));
        if (b == null || !"board".equals(b.type)) {
            return error(404, "no such board");
        }
        JSONObject call = new JSONObject().put("board_id", b.id).put("transaction_sequence", Long.parseLong(q.get("transactionSeq")))
                .put("step_sequence", Long.parseLong(q.get("stepSeq"))).put("button_id", q.get("buttonId"));
        Object[] found = new Object[4];
        String auth = "Integration board_id=" + b.id + ", board_view_token=" + b.self().str("anonymous_token");
        String[] refused = openStep(c, auth, call, found, t -> integration(t) != null, "no integration action");
        if (refused != null) {
            return refused;
        }
        JSONObject input = new JSONObject();
        JSONArray actions = new JSONArray(((Store.Item) found[2]).str("actions"));
        for (int k = 0; k < actions.length(); k++) {
            JSONObject a = actions.getJSONObject(k);
            if (q.get("buttonId").equals(a.optString("id")) && !a.optString("payload").isEmpty()) {
                input = new JSONObject(a.optString("payload"));
            }
        }
        for (Iterator<String> k = answers.keys(); k.hasNext(); ) {
            String id = k.next();
            input.put(id, answers.get(id));
        }
        return invocation(c, integration((Store.Item) found[1]).optString("app_id"), auth, call.put("input", input));
    }

    /** The step is done with that button; its action completes when every step is, and the chat hears of it. */
    static void stepDone(Core c, Store.Obj b, Store.Item t, Store.Item step, String button) {
        long now = System.currentTimeMillis();
        step.put("status", Transactions.STEP_DONE).put("click_btn_id", button).put("updated_time", now);
        boolean all = true;
        for (Store.Item s : Lists.items(b, "steps", t.id)) {
            long st = Store.asLong(s.props.get("status"));
            all &= st == 20 || st == 30 || st == 40;
        }
        if (all) {
            t.put("status", Transactions.COMPLETED);
        }
        t.put("updated_time", now);
        c.changed(b, step, "UPDATE");
        c.changed(b, t, "UPDATE");
        if (all) {
            Workflows.actionCompleted(c, b, t);
        }
        Transactions.feed(c, b, b.item(step.str("assignee")).str("user_id"), t, Transactions.FEED_CHANGED, null);
    }

    /**
     * A Jumio action's verification link (jumio.JumioClient; body: inputs, board_id, transaction_sequence,
     * step_sequence, button_id; {@link #openStep}): the action must be a Jumio one made with the org's Jumio
     * account (its inputs' token). Jumio makes a
     * verification page for the step ({@link Integrations#jumioSession}); the answer's action opens it.
     */
    private static String[] jumioLink(Core c, String auth, JSONObject q) throws JSONException {
        Object[] found = new Object[4];
        String[] refused = openStep(c, auth, q, found, t -> jumioAccount(c, t) != null,
                "no Jumio action of the org's Jumio account");
        if (refused != null) {
            return refused;
        }
        Store.Obj b = (Store.Obj) found[0];
        Store.Item t = (Store.Item) found[1], step = (Store.Item) found[2];
        String button = (String) found[3];
        Store.Obj account = jumioAccount(c, t);
        String url = Integrations.jumioSession(c, account, b, t, step, button);
        return ok(new JSONObject().put("actions", new JSONArray().put(
                new JSONObject().put("type", "open_url").put("style", "branding").put("url", url))));
    }

    /**
     * Jumio's result of a step's verification, as its callback reaches the org's server: a passed one does
     * the step with the button that started it; a rejected one leaves it open (kept as the step's custom_result).
     */
    static void jumioResult(Core c, Store.Obj b, Store.Item t, Store.Item step, String button, String result) throws JSONException {
        step.put("custom_result", new JSONObject().put("jumio", new JSONObject().put("status", result)).toString());
        if ("PASSED".equals(result)) {
            stepDone(c, b, t, step, button);
        } else {
            step.put("updated_time", System.currentTimeMillis());
            c.changed(b, step, "UPDATE");
        }
    }

    // --- speech to text (the AI service) ---

    /**
     * The text of a recorded clip (the body's fields: file (its file_path), response_format, language)
     * for the holder of an AI token (GET_AI_TOKEN, "Bearer token"): {code: 0, text}, or code 101 when
     * no words are recognised in it (Speech).
     */
    /**
     * A Jumio action's account check (api.IntegrationApi.validateToken): the data center and
     * credentials must be those of a Jumio account the org's admin connected (Core.connectJumio);
     * the answer keeps the inputs without the secrets, the connection as their token.
     */
    private static String[] jumioValidate(Core c, String auth, JSONObject inputs) throws JSONException {
        if (userByToken(c, authParam(auth, "access_token")) == null) {
            return error(401, "invalid access token");
        }
        for (Store.Obj app : c.store.all("integration_app")) {
            Store.Item a = app.self();
            if ("Jumio".equals(a.str("app_id")) && a.str("region").equals(inputs.getJSONObject("region").optString("value"))
                    && a.str("client_id").equals(inputs.getJSONObject("client_id").optString("value"))
                    && a.str("client_secret").equals(inputs.getJSONObject("client_secret").optString("value"))) {
                JSONObject kept = new JSONObject().put("region", inputs.getJSONObject("region"))
                        .put("workflow_type", inputs.getJSONObject("workflow_type"))
                        .put("token", new JSONObject().put("value", app.id).put("is_secret", true));
                return ok(new JSONObject().put("type", "Jumio").put("inputs", kept));
            }
        }
        return error(403, "Client ID or Secret is invalid");
    }

    private static String[] transcription(Core c, String auth, JSONArray fields) throws JSONException, java.io.IOException {
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring("Bearer ".length()) : null;
        boolean known = false;
        for (Store.Obj u : c.store.all("user")) {
            known |= token != null && !token.isEmpty() && token.equals(u.self().str("ai_token"));
        }
        if (!known) {
            return error(401, "invalid AI token");
        }
        String clip = null;
        for (int k = 0; k < fields.length(); k++) {
            if ("file".equals(fields.getJSONObject(k).optString("name"))) {
                clip = fields.getJSONObject(k).optString("file_path", null);
            }
        }
        String words = Speech.recognise(clip);
        return new String[]{"200", (words == null ? new JSONObject().put("code", 101)
                : new JSONObject().put("code", 0).put("text", words)).toString()};
    }

    // --- a workspace from a client-initiated flow template ---

    private static String[] workspace(Core c, String auth, String cookie, JSONObject body) throws JSONException {
        String templateId = authParam(auth, "board_id");
        String token = authParam(auth, "board_view_token");
        Store.Obj tpl = templateId == null ? null : c.store.obj(templateId);
        boolean tokenOk = false;
        for (Store.Item t : tpl == null ? new ArrayList<Store.Item>() : tpl.list("view_tokens")) {
            tokenOk = tokenOk || (token != null && token.equals(t.str("token")));
        }
        if (!tokenOk) {
            return error(401, "invalid board view token");
        }
        String userId = null;
        for (String part : cookie == null ? new String[0] : cookie.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && "c_user".equals(kv[0])) {
                userId = kv[1];
            }
        }
        Store.Obj user = userId == null ? null : c.store.obj(userId);
        if (user == null || !"user".equals(user.type)) {
            return error(401, "no such user");
        }
        JSONArray variables = new JSONArray();
        for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (key.startsWith("workspace_variable.")) {
                variables.put(new JSONObject().put("variable_name", variableName(tpl, key.substring("workspace_variable.".length())))
                        .put("variable_value", body.get(key)));
            }
        }
        JSONObject use = new JSONObject().put("type", "USE_WORKFLOW_TEMPLATE").put("request_id", c.store.newId("WEB"))
                .put("data", new JSONObject().put("template_board_id", templateId).put("variables", variables));
        String answer = c.sendAs(user.self().str("email"), use.toString());
        JSONObject made = new JSONObject(answer);
        String boardId = made.optJSONObject("data") == null ? null : made.getJSONObject("data").optString("board_id", null);
        if (boardId == null) {
            return error(500, "the workspace was not made: " + answer);
        }
        return ok(new JSONObject().put("workspace", new JSONObject().put("id", boardId)));
    }

    /** The name of the template's variable that a form field key stands for (its custom data's "key"), else the key. */
    private static String variableName(Store.Obj tpl, String key) {
        for (Store.Item v : tpl.list("variables")) {
            String data = v.str("var_custom_data");
            try {
                if (data != null && !data.isEmpty() && key.equals(new JSONObject(data).optString("key"))) {
                    return v.str("var_name");
                }
            } catch (JSONException e) {
                // not a form field's data
            }
        }
        return key;
    }
}
