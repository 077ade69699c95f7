package standin.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the services outside the org's server that a meeting service's account link goes
 * through, no real provider behind them:
 * <ul>
 * <li>the central auth service, the app's OAuth page (at the app's setting
 * com.talmelor.central.auth.OAuthViewModel.AUTHORIZE_URL; OAuthActivity loads
 * AUTHORIZE_URL/&lt;service&gt;?site_url=&lt;domain&gt;&amp;access_token=&lt;the user's access token&gt;): it
 * has the user sign in with the provider, hands the org's server the connected account
 * ({@link OrgWeb}: the user's client tokens) and posts the result to the app's page bridge, as
 * {code: RESPONSE_OK, data: {auth_id, access_token, refresh_token, login_account}};</li>
 * <li>the meeting providers (Zoom, Microsoft Teams): their OAuth sign-in (the provider account is the
 * org user's own email, granted at once) and their meeting API, which the org's server calls with a
 * connected account's grant: a meeting gets an id and start/join links on the provider's address,
 * which the setting standin.vendor.host gives (by default this machine's loopback name).</li>
 * <li>the calendar providers (Google, Outlook): the same sign-in (Google's in the device's browser,
 * {@link #authorizeInBrowser}), and the calendars of an account with the events their owner put in them
 * ({@link #addCalendarEvent}).</li>
 * <li>Google's (and Apple's) sign-in behind the app's SSO page: the ID tokens it signs for an account ({@link #googleSignIn},
 * {@link #appleSignIn}),
 * which the org's server checks (googleClaims).</li>
 * <li>an org's identity providers (SAML / OIDC, {@link Core#addIdp}) behind its SSO page ({@link #ssoLoginPage}): the
 * account signed in there is asserted to the org's server, which hands the app an access token.</li>
 * <li>Jumio's identity verification: the page the org's server asks it to make for a step of a Jumio action
 * ({@link #jumioSession}) and what the person does there ({@link #jumioVerify}): its result goes back to the
 * org's server.</li>
 * <li>the org's form page of an integration step ({@link #submitIntegrationForm}): the form the integration app asked
 * of the step's assignee, submitted to the app.</li>
 * </ul>
 * Grants, meetings, calendars and verifications are kept in the core's store (types vendor_grant, vendor_meeting,
 * vendor_calendar, jumio_verification).
 */
public final class Integrations {

    private Integrations() {
    }

    /** The provider's address in the links it hands out (the setting standin.vendor.host). */
    static String vendorHost() {
        return System.getProperty("standin.vendor.host", InetAddress.getLoopbackAddress().getHostName());
    }

    /** A service name as the app's pages name it ("Zoom", "MS Teams") -> the org server's ("zoom", "ms_teams"). */
    static String service(String name) {
        return name == null ? "" : name.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
    }

    /**
     * The central auth service's page at url, run as the page runs: the message it posts to the app's
     * bridge (appInterface.postMessage), or null when url is not a page of the central auth service
     * (at the app's setting AUTHORIZE_URL) for a service this stand-in knows (Zoom, Teams, DocuSign, Google and
     * Outlook calendars).
     */
    public static String authorizePage(String url) {
        String authorizeUrl = com.talmelor.central.auth.OAuthViewModel.OAuthViewModelCompanion.getAUTHORIZE_URL();
        if (authorizeUrl == null || url == null || !url.startsWith(authorizeUrl + "/")) {
            return null;
        }
        URI uri = URI.create(url);
        String service = service(uri.getPath().substring(uri.getPath().lastIndexOf('/') + 1));
        Map<String, String> q = query(uri.getRawQuery());
        Core c = Core.get();
        synchronized (c) {
            try {
                if (!"zoom".equals(service) && !"ms_teams".equals(service) && !"docusign".equals(service)
                        && !"google_calendar".equals(service) && !"outlook_calendar".equals(service)) {
                    return null;
                }
                Store.Obj user = OrgWeb.userByToken(c, q.get("access_token"));
                if (user == null || !c.domain.equals(q.get("site_url"))) {
                    return error("invalid access token");
                }
                Store.Obj grant = signIn(c, service, user.self().str("email"));
                Store.Obj account = OrgWeb.connect(c, user, service, q.get("auth_id"), grant);
                return new JSONObject().put("code", "RESPONSE_OK").put("data", new JSONObject()
                        .put("auth_id", account.id).put("access_token", grant.self().str("access_token"))
                        .put("refresh_token", grant.self().str("refresh_token"))
                        .put("login_account", grant.self().str("login_account"))).toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The central auth service's page at url opened in the device's browser (the Google calendar's sign-in): the page
     * runs as {@link #authorizePage} does and sends the browser on to its target, the app's scheme, with success and
     * the result, whose code reads RESPONSE_SUCCESS there (as the app's scheme reads a result, api.json.JsonResponse).
     * Returns where the browser goes, or null when url is not such a page.
     */
    public static String authorizeInBrowser(String url) {
        String result = authorizePage(url);
        String target = url == null ? null : query(URI.create(url).getRawQuery()).get("target");
        if (result == null || target == null) {
            return null;
        }
        try {
            JSONObject answer = new JSONObject(result);
            boolean ok = "RESPONSE_OK".equals(answer.optString("code"));
            if (ok) {
                answer.put("code", "RESPONSE_SUCCESS");
            }
            return target + "&success=" + ok + "&result="
                    + java.net.URLEncoder.encode(answer.toString(), StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String error(String message) throws JSONException {
        return new JSONObject().put("code", "RESPONSE_ERROR").put("message", message).toString();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            String[] p = kv.split("=", 2);
            q.put(java.net.URLDecoder.decode(p[0], StandardCharsets.UTF_8),
                    p.length < 2 ? "" : java.net.URLDecoder.decode(p[1], StandardCharsets.UTF_8));
        }
        return q;
    }

    // --- the org's SSO page and its identity providers (Core.addIdp) ---

    /** Who is signed in at the org's identity provider in this device's browser (an email), or null. */
    private static String idpAccount;

    /** The user of that email signs in at the org's identity provider (its own sign-in page, outside the app). */
    public static synchronized void signInAtIdp(String email) {
        idpAccount = email;
    }

    /**
     * The org's SSO page (https://&lt;domain&gt;/sso/login?orgid=&amp;idpid=&amp;target=) as a browser follows it: it
     * sends the browser to the identity provider idpid, whose signed-in account ({@link #signInAtIdp}) it asserts back
     * to the org's server; the server gives that member an access token (LOGIN type token takes it) and sends the
     * browser on to target with access_token. A member the provider does not serve (its roles: ROLE_TYPE_NORMAL the
     * org's internal users, ROLE_TYPE_LOCAL its clients) goes back with error=access_denied. Returns where the browser
     * goes; null when url is not that page, or no one is signed in at the provider (its sign-in page stays).
     */
    public static String ssoLoginPage(String url) {
        Core c = Core.get();
        synchronized (c) {
            URI uri = url == null ? null : URI.create(url);
            if (uri == null || !"https".equals(uri.getScheme()) || !c.domain.equals(uri.getHost())
                    || !"/sso/login".equals(uri.getPath()) || idpAccount == null) {
                return null;
            }
            Map<String, String> q = query(uri.getRawQuery());
            Store.Obj idp = c.store.obj(q.get("idpid"));
            Store.Obj user = Session.userBy(c, "email", idpAccount);
            String target = q.get("target");
            boolean client = user != null && "120".equals(user.self().str("user_type"));
            if (idp == null || !"idp".equals(idp.type) || user == null || !idp.self().str("org_id").equals(user.self().str("org_id"))
                    || !java.util.Arrays.asList(idp.self().str("idp_roles").split(",")).contains(client ? "ROLE_TYPE_LOCAL" : "ROLE_TYPE_NORMAL")) {
                return target + "&error=access_denied";
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            String issued = user.self().str("issued_access_tokens");
            user.self().put("access_token", token).put("issued_access_tokens", issued == null ? token : issued + "," + token);
            return target + "&access_token=" + token;
        }
    }

    // --- Google's sign-in, behind the app's SSO page (auth.sso.example) ---

    /** Google's key, with which it signs the ID tokens it issues (HS256 here). */
    private static final byte[] GOOGLE_KEY = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);

    /**
     * The app's SSO page (which the sign-up and login pages open for Google) once the Google account of that email and
     * name has signed in: the browser goes back to the page's target (an address of the app's own scheme, e.g.
     * action=register&amp;service=google) with success=true and result {code, data: {id_token}}, an ID token of the
     * account that Google signed. Returns that address.
     */
    public static String googleSignIn(String target, String email, String name) {
        return signedIn(GOOGLE_KEY, "https://accounts.google.com", target, email, name);
    }

    /** The same for Apple's sign-in (the app's Apple button; the org's capability enable_apple_sign_in), with Apple's key. */
    public static String appleSignIn(String target, String email, String name) {
        return signedIn(APPLE_KEY, "https://appleid.apple.com", target, email, name);
    }

    /** Apple's key, with which it signs the ID tokens it issues (HS256 here). */
    private static final byte[] APPLE_KEY = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);

    private static String signedIn(byte[] key, String issuer, String target, String email, String name) {
        try {
            long now = System.currentTimeMillis() / 1000;
            JSONObject claims = new JSONObject().put("iss", issuer).put("sub", UUID.randomUUID().toString())
                    .put("email", email).put("email_verified", true).put("name", name).put("iat", now).put("exp", now + 3600);
            java.util.Base64.Encoder b64 = java.util.Base64.getUrlEncoder().withoutPadding();
            String unsigned = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                    + "." + b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
            String result = new JSONObject().put("code", "RESPONSE_SUCCESS")
                    .put("data", new JSONObject().put("id_token", unsigned + "." + signature(key, unsigned))).toString();
            return target + "&success=true&result=" + java.net.URLEncoder.encode(result, StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The claims of an ID token that Google signed and that has not expired (the org's server checks it so), or null. */
    static JSONObject googleClaims(String idToken) {
        return claims(GOOGLE_KEY, idToken);
    }

    /** The claims of an ID token that Apple signed and that has not expired, or null. */
    static JSONObject appleClaims(String idToken) {
        return claims(APPLE_KEY, idToken);
    }

    private static JSONObject claims(byte[] key, String idToken) {
        String[] p = idToken == null ? new String[0] : idToken.split("\\.");
        if (p.length != 3 || !signature(key, p[0] + "." + p[1]).equals(p[2])) {
            return null;
        }
        try {
            JSONObject claims = new JSONObject(new String(java.util.Base64.getUrlDecoder().decode(p[1]), StandardCharsets.UTF_8));
            return claims.optLong("exp") > System.currentTimeMillis() / 1000 ? claims : null;
        } catch (JSONException e) {
            return null;
        }
    }

    private static String signature(byte[] key, String unsigned) {
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
            mac.init(new javax.crypto.spec.SecretKeySpec(key, "HmacSHA256"));
            return java.util.Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(mac.doFinal(unsigned.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // --- the provider (Zoom, Microsoft) ---

    /**
     * The provider's OAuth sign-in of login (an email): a new grant for that provider account. A Microsoft
     * account belongs to the tenant (directory) of its email's domain.
     */
    static Store.Obj signIn(Core c, String service, String login) {
        Store.Obj grant = c.store.create(c.store.newId("VG"), "vendor_grant");
        grant.self().put("service", service).put("login_account", login)
                .put("access_token", UUID.randomUUID().toString().replace("-", ""))
                .put("refresh_token", UUID.randomUUID().toString().replace("-", ""));
        if ("ms_teams".equals(service)) {
            String domain = login.substring(login.indexOf('@') + 1).toLowerCase(Locale.ROOT);
            grant.self().put("tenant_id", UUID.nameUUIDFromBytes(domain.getBytes(StandardCharsets.UTF_8)).toString());
        }
        return grant;
    }

    /**
     * The owner of a calendar account of a provider (service google_calendar or outlook_calendar, login its email) puts an
     * event in one of its calendars (made with its first event; the account's first calendar is its primary one).
     */
    public static void addCalendarEvent(String service, String login, String calendar, String title, long start, long end) {
        Core c = Core.get();
        synchronized (c) {
            Store.Obj cal = null;
            for (Store.Obj o : c.store.all("vendor_calendar")) {
                if (o.self().str("service").equals(service) && o.self().str("login_account").equalsIgnoreCase(login)
                        && o.self().str("name").equals(calendar)) {
                    cal = o;
                }
            }
            if (cal == null) {
                cal = c.store.create(c.store.newId("VC"), "vendor_calendar");
                cal.self().put("service", service).put("login_account", login).put("name", calendar);
            }
            c.store.addItem(cal, "events", c.store.newId("VE")).put("summary", title).put("start", start).put("end", end);
        }
    }

    /**
     * The calendars of a grant's account with their events, as the provider lists them (Google's id, summary and
     * primary; Microsoft's id, name and isDefaultCalendar).
     */
    static JSONArray calendars(Core c, Store.Obj grant) throws JSONException {
        JSONArray out = new JSONArray();
        for (Store.Obj cal : c.store.all("vendor_calendar")) {
            if (cal.self().str("service").equals(grant.self().str("service"))
                    && cal.self().str("login_account").equalsIgnoreCase(grant.self().str("login_account"))) {
                JSONArray events = new JSONArray();
                for (Store.Item e : cal.list("events")) {
                    events.put(new JSONObject().put("id", e.id).put("summary", e.str("summary"))
                            .put("start", e.props.get("start")).put("end", e.props.get("end")));
                }
                boolean first = out.length() == 0;
                out.put(new JSONObject().put("id", cal.id).put("summary", cal.self().str("name"))
                        .put("name", cal.self().str("name")).put("primary", first).put("isDefaultCalendar", first)
                        .put("events", events));
            }
        }
        return out;
    }

    /** The provider account's settings (Zoom's user settings: which recordings it allows, its auto recording). */
    static JSONObject accountSettings(Store.Obj grant) throws JSONException {
        return new JSONObject().put("auto_recording", "none").put("local_recording", true).put("cloud_recording", true);
    }

    /** The provider's meeting API: a new meeting of the grant's account (Zoom's fields: topic, start_time, duration...). */
    static Store.Obj createMeeting(Core c, Store.Obj grant, JSONObject body) {
        String id = String.valueOf(10_000_000_000L + Math.abs(UUID.randomUUID().getLeastSignificantBits() % 89_999_999_999L));
        Store.Obj m = c.store.create(c.store.newId("VM"), "vendor_meeting");
        m.self().putAll(body).put("meeting_id", id).put("service", grant.self().str("service"))
                .put("host_email", grant.self().str("login_account"))
                .put("join_url", "https://" + vendorHost() + ("ms_teams".equals(grant.self().str("service"))
                        ? "/l/meetup-join/" : "/j/") + id)
                .put("start_url", "https://" + vendorHost() + "/s/" + id + "?zak="
                        + UUID.randomUUID().toString().replace("-", ""));
        return m;
    }

    /** The provider's meeting API: changes the fields of the grant's account's meeting (null: the account has no such meeting). */
    static Store.Obj updateMeeting(Store.Obj grant, String meetingId, JSONObject body) {
        Store.Obj m = meetingOf(grant, meetingId);
        if (m != null) {
            m.self().putAll(body);
        }
        return m;
    }

    /** The provider's meeting API: deletes the grant's account's meeting (null: the account has no such meeting). */
    static Store.Obj deleteMeeting(Core c, Store.Obj grant, String meetingId) {
        Store.Obj m = meetingOf(grant, meetingId);
        if (m != null) {
            c.store.remove(m.id);
        }
        return m;
    }

    /** The meeting of that id held by the grant's account (its service, its host), or null. */
    private static Store.Obj meetingOf(Store.Obj grant, String meetingId) {
        Store.Obj m = meeting(meetingId);
        return m != null && m.self().str("service").equals(grant.self().str("service"))
                && m.self().str("host_email").equals(grant.self().str("login_account")) ? m : null;
    }

    /** The provider's meeting of that id, or null. */
    public static Store.Obj meeting(String meetingId) {
        for (Store.Obj m : Core.get().store.all("vendor_meeting")) {
            if (m.self().str("meeting_id").equals(meetingId)) {
                return m;
            }
        }
        return null;
    }

    /** Jumio's verification page for a step of a Jumio action of the org's account (pending until someone verifies there). */
    static String jumioSession(Core c, Store.Obj account, Store.Obj board, Store.Item action, Store.Item step, String button) {
        Store.Obj v = c.store.create(c.store.newId("JV"), "jumio_verification");
        v.self().put("account", account.id).put("board", board.id).put("action", action.id).put("step", step.id)
                .put("button", button).put("status", "PENDING");
        return "https://" + vendorHost() + "/jumio/verify/" + v.id;
    }

    /**
     * The person at Jumio's verification page (its url) shows an ID document that bears the given name: Jumio
     * passes it when that is the name of the step's assignee, else rejects it, and calls the org's server back
     * with the result ({@link OrgWeb}). Returns PASSED or REJECTED.
     */
    public static String jumioVerify(String url, String nameOnDocument) throws JSONException {
        Core c = Core.get();
        synchronized (c) {
            Store.Obj v = c.store.obj(url.substring(url.lastIndexOf('/') + 1));
            if (v == null || !"jumio_verification".equals(v.type) || !"PENDING".equals(v.self().str("status"))) {
                throw new IllegalArgumentException("no pending Jumio verification at " + url);
            }
            Store.Obj b = c.store.obj(v.self().str("board"));
            Store.Item step = b.item(v.self().str("step"));
            Store.Obj person = c.store.obj(b.item(step.str("assignee")).str("user_id"));
            String result = person.self().str("name").trim().equalsIgnoreCase(nameOnDocument.trim()) ? "PASSED" : "REJECTED";
            v.self().put("status", result);
            OrgWeb.jumioResult(c, b, b.item(v.self().str("action")), step, v.self().str("button"), result);
            return result;
        }
    }

    /**
     * The person at the org's form page of an integration step (url: /web/form/ with the step's boardId, transactionSeq,
     * stepSeq and buttonId, as the app opens it) fills the form the integration app asked with these answers and
     * submits it: the page calls the app again ({@link OrgWeb}). Returns what the page then posts to the app's bridge,
     * "success" once the app has done the step, or null when the page stays (the app asked again or refused).
     */
    public static String submitIntegrationForm(String url, JSONObject answers) throws JSONException {
        Core c = Core.get();
        synchronized (c) {
            String[] answer = OrgWeb.integrationFormSubmitted(c, query(java.net.URI.create(url).getRawQuery()), answers);
            JSONObject data = new JSONObject(answer[1]).optJSONObject("data");
            boolean asked = data != null && data.getJSONObject("output").optJSONArray("form") != null;
            return "200".equals(answer[0]) && !asked ? "success" : null;
        }
    }

    /**
     * DocuSign's identity verification workflows of an account (a DocuSign grant): those every account has,
     * DocuSign's ID verification (the signer's ID document) and phone authentication (a code to a phone number
     * the sender gives).
     */
    static JSONArray docuSignWorkflows(Store.Obj account) throws JSONException {
        return new JSONArray()
                .put(new JSONObject().put("id", account.id + "-idv").put("name", "DocuSign ID Verification")
                        .put("description", "The signer shows a government-issued ID"))
                .put(new JSONObject().put("id", account.id + "-phone").put("name", "Phone Authentication")
                        .put("description", "The signer enters a code sent to a phone number")
                        .put("input_options", new JSONArray().put(new JSONObject().put("value_type", "PhoneNumberList"))));
    }
}
