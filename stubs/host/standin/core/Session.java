package standin.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Properties;

/**
 * Stand-in core, part 1: the connection and user state, the org, signing in and out, and the
 * signed-in user (request types sent by binder.sdk.impl.BinderSdkImpl, app.collab.GroupManager,
 * app.binder.LoginInteractorImpl, MyProfileInteractorImpl and AppConfigInteractorImpl).
 * <p>
 * It also keeps the one-time codes it sends (verification, code log-in, password reset: the server's
 * mail, printed as "[standin] code for ..."; Core.sentCode reads one); a code to an address also lists
 * the portals of that address (LOOKUP_ORG_BY_EMAIL_SMS, each org with its org_domain); and the contact-
 * us messages. An org whose admin turned on two-factor verification (capability enable_2fa) asks a
 * password LOGIN (and ADD_ACCOUNT) for a code as well: without verification_code it answers error 2087,
 * whose error object names the user (user_id) and the email and phone_number a code can go to; with
 * one, it must be the last code sent to that address and verified by VERIFY_LOCAL_*_CODE. A new user
 * signs up with the emailed code (REGISTER_USER_WITH_VERIFICATION_CODE: a client of the org, user type
 * 120, unless marked internal, related to whoever holds the invitation's QR token) and signs in by the
 * access token it answers (LOGIN type token); the older sign-up page sends the same as
 * REGISTER_LOCAL_USER_WITH_QR_TOKEN, and the forgotten-password page's code, which goes to an address
 * of no user too, signs that address up. Sign-up by an org invitation token (Core.inviteClient) is
 * REGISTER; DECODE_TOKEN reads a set-password token (Core.passwordLink). LOGIN types google_jwt and
 * apple_jwt sign in the org's member of the token's email while the org's enable_google_sign_in or
 * enable_apple_sign_in is on (2081 when no member has that email); VERIFY_LOCAL_GOOGLE_JWT,
 * VERIFY_LOCAL_APPLE_JWT and REGISTER_USER_WITH_GOOGLE_JWT, REGISTER_USER_WITH_APPLE_JWT sign up by
 * them. The org is published with its integrations (Core.addOrgIntegration). READ_ORG_BY_DOMAIN
 * answers the asked domain's org, and a domain of no org as not found (404).
 * Another org (Core.addOrg) has a server domain of its own; the device's session is kept per server
 * domain when the app switches between them. An account's status (QUERY_ACCOUNT_STATUS) carries its
 * badge_num, the unread feeds of its user's workspaces. The online user state carries detail code 10
 * (the server demands a newer app) while the org's min_app_version is above the version in the device's
 * user agent (BinderSdkConfig.appName, kept as Core.agent); the org's download link is its tag
 * OrgConfig_DownloadLink_Android. The stand-in org has no subscription_status, which the app reads as
 * the free tier: a paid org is 100, a cancelled subscription 200 (Core.setOrgProperty). Its members may
 * schedule meetings, and so edit their own (can_schedule_meet).
 * <p>
 * UPDATE_GROUP_MEMBER renames the user it names, and the relations naming him. The presence a user
 * shows is out of office (400) inside the out-of-office period he stored (start to end, or open-ended
 * with no end); otherwise it is the one he set (UPDATE_USER_PRESENCE), which is customized (is_customized),
 * as no status the server sets itself is.
 */
final class Session {

    private Session() {
    }

    static void install(Core c) {
        Properties settings = c.account;
        // The server's side of the one account: its org and its user.
        Store.Obj org = c.store.create(c.store.newId("G"), "group");
        org.self().put("id", org.id).put("name", settings.getProperty("org"))
                .put("webapp_id", c.store.newId("W")).put("group_settings", "{}")
                .put("group_tags", "{\"enable_file_upload\":true,\"Show_Todo\":true}").put("group_caps", "{}")
                .put("can_schedule_meet", true);
        Store.Obj owner = c.store.create(c.store.newId("U"), "user");
        String name = settings.getProperty("name", "").trim();
        int sp = name.lastIndexOf(' ');
        owner.self().put("id", owner.id).put("user_id", owner.id).put("unique_id", owner.id)
                .put("email", settings.getProperty("email")).put("name", name)
                .put("first_name", sp < 0 ? name : name.substring(0, sp))
                .put("last_name", sp < 0 ? "" : name.substring(sp + 1))
                .put("org_id", org.id).put("group_id", org.id).put("user_group_id", org.id)
                .put("org_name", settings.getProperty("org")).put("has_password", true)
                .put("created_time", System.currentTimeMillis());
        c.orgId = org.id;
        c.accountUserId = owner.id;
        // A client of the org (user type 120, an external user: AccountEntity.isExternalUser), when the settings name one.
        String clientName = settings.getProperty("client.name", "").trim();
        if (settings.getProperty("client.email") != null) {
            Store.Obj client = c.store.create(c.store.newId("U"), "user");
            int csp = clientName.lastIndexOf(' ');
            client.self().put("id", client.id).put("user_id", client.id).put("unique_id", client.id)
                    .put("email", settings.getProperty("client.email")).put("name", clientName)
                    .put("first_name", csp < 0 ? clientName : clientName.substring(0, csp))
                    .put("last_name", csp < 0 ? "" : clientName.substring(csp + 1)).put("user_type", 120)
                    .put("org_id", org.id).put("group_id", org.id).put("user_group_id", org.id)
                    .put("org_name", settings.getProperty("org")).put("has_password", true)
                    .put("created_time", System.currentTimeMillis());
            c.clientUserId = client.id;
        }

        // Connection and session state, kept open by BinderSdkImpl.
        // The org's AI assistant (a bot user an admin deployed, Core.addAiBot): its entry among the
        // org's bots (MyProfileInteractorImpl.fetchAIBot reads the entry's user_id), at once.
        c.handlers.put("QUERY_AI_BOT_USER", r -> {
            Store.Obj g = c.store.obj(r.objectId);
            for (Store.Item bot : g == null ? java.util.List.<Store.Item>of() : g.list("group_bot_users")) {
                if (Store.asBool(bot.props.get("is_ai_bot"))) {
                    r.now(Core.obj("item_id", bot.id));
                    return;
                }
            }
            r.refuse(404, "no AI bot");
        });
        c.handlers.put("SUBSCIBE_NETWORK_STATE", r -> {
            Core.Sub s = r.keep("NETWORK_STATE", null, null, null);
            c.push(s, Core.obj("state", "NETWORK_STATE_CONNECTED"));
        });
        c.handlers.put("SUBSCRIBE_USER_STATE", r -> c.push(r.keep("USER_STATE", null, null, null), userState(c)));
        c.handlers.put("SUBSCRIBE_GROUP_STATE", r -> {
            Core.Sub s = r.keep("GROUP_STATE", null, null, null);
            if (c.userId != null) {
                c.push(s, groupState(c));
            }
        });
        c.handlers.put("SUBSCIBE_CLOUD_STORAGE_USAGE_STATUS", r -> r.keep("STORAGE", null, null, null));
        c.handlers.put("SUBSCIBE_GCM_PUSH_NOTIFICATION", r -> r.keep("PUSH", null, null, null));
        Core.Handler unsubscribe = r -> {
            c.subs.remove(r.id);
            r.done(null);
        };
        for (String t : new String[]{"UNSUBSCRIBE_GROUP_STATE", "UNSUBSCIBE_GCM_PUSH_NOTIFICATION",
                "UNSUBSCIBE_CLOUD_STORAGE_USAGE_STATUS", "UNSUBSCRIBE_USER", "UNSUBSCRIBE_GROUP",
                "UNSUBSCRIBE_BOARD", "UNSUBSCRIBE_USER_AUDIT_LOG",
                "UNSUBSCRIBE_MEET_JOIN_STATUS"}) {
            c.handlers.put(t, unsubscribe);
        }
        // Reports of the app's life cycle: the core takes note and has nothing to answer.
        Core.Handler noted = r -> r.done(null);
        for (String t : new String[]{"enter_foreground", "app_background", "SAVE_CACHE",
                "UPLOAD_CRASH_REPORT_FILE", "USER_KEEP_ALIVE", "UPDATE_DEVICE_TOKEN",
                "UPDATE_DEVICE_TOKEN_BY_ACCOUNT", "SET_FILE_DESCRIPTOR", "POST_USER_ACTIVITY"}) {
            c.handlers.put(t, noted);
        }

        // The org, as the server publishes it before anyone signs in.
        c.handlers.put("SEND_HTTP_REQUEST", r -> {
            String url = r.str("url");
            if (url != null && url.endsWith("/group")) {
                String content = Core.obj("object", Core.obj("group", groupJson(c))).toString();
                r.done(Core.obj("content", content));
            } else {
                r.fail(404, "not found: " + url);
            }
        });
        // A domain of no org (e.g. a mistyped portal URL) is not found, as the server answers it.
        c.handlers.put("READ_ORG_BY_DOMAIN", r -> {
            String orgId = c.orgOfDomain(r.str("domain"));
            if (orgId == null) {
                r.fail(404, "no org of domain " + r.str("domain"));
            } else {
                r.done(Core.obj("org_id", orgId));
            }
        });
        // The identity providers an admin connected to the org (Core.addIdp), with the roles each serves.
        c.handlers.put("READ_SSO_OPTIONS", r -> {
            JSONArray idps = new JSONArray();
            for (Store.Obj idp : c.store.all("idp")) {
                if (c.orgId.equals(idp.self().str("org_id"))) {
                    idps.put(Core.obj("idp_id", idp.id, "idp_name", idp.self().str("idp_name"),
                            "idp_roles", new JSONArray(java.util.Arrays.asList(idp.self().str("idp_roles").split(",")))));
                }
            }
            r.done(Core.obj("idps", idps));
        });
        c.handlers.put("READ_APP_CONFIG", r -> {
            Store.Item o = org(c);
            if (o.str("webapp_id").equals(r.str("webapp_id"))) {
                r.done(Core.obj("webapp_id", o.str("webapp_id"), "webapp_client_id", o.str("webapp_id"),
                        "webapp_name", o.str("name"), "is_universal", false));
            } else {
                r.fail(404, "no such web app");
            }
        });

        c.handlers.put("LOGIN", r -> login(c, r));
        Core.Handler logout = r -> {
            for (Store.Obj a : c.store.all("account")) {
                if (a.self().str("user_id").equals(c.userId)) {
                    a.self().put("status", "LOGGED_OUT");
                }
            }
            signOut(c);
            r.done(null);
        };
        c.handlers.put("LOGOUT", logout);
        c.handlers.put("LOGOUT_WITH_NOFITICATION", logout);

        // The accounts signed in on this device (multi-org mode: AccountListInteractorImpl, AccountEntity).
        c.handlers.put("ADD_ACCOUNT", r -> {
            String type = r.str("type");
            if (type != null && !"local_user".equals(type) && !"verification_code".equals(type)) {
                r.fail(400, "unsupported login type " + type);
                return;
            }
            Store.Obj user = "verification_code".equals(type) ? checkCode(c, r) : checkPassword(c, r);
            if (user != null && ("verification_code".equals(type) || secondFactor(c, r, user))) {
                r.done(Core.obj("account_id", signIn(c, user).id));
            }
        });
        c.handlers.put("LIST_ACCOUNT", r -> {
            JSONArray rows = new JSONArray();
            for (Store.Obj a : c.store.all("account")) {
                rows.put(Lists.row(a.self()).put("id", a.id));
            }
            r.now(Core.obj("accounts", rows));  // AccountListInteractorImpl reads it in the call's own result
        });
        Core.Handler accountOnly = r -> {
            Store.Obj a = c.store.obj(r.str("account_id"));
            if (a == null || !"account".equals(a.type)) {
                r.fail(404, "account not found");
            } else {
                r.done(null);
            }
        };
        // An account's status carries its badge: the unread feeds of its user's workspaces.
        c.handlers.put("QUERY_ACCOUNT_STATUS", r -> {
            Store.Obj a = c.store.obj(r.str("account_id"));
            Store.Obj u = a == null ? null : c.store.obj(a.self().str("user_id"));
            long unread = 0;
            for (Store.Item ub : u == null ? java.util.List.<Store.Item>of() : u.list("boards")) {
                unread += Store.asLong(ub.props.get("feed_unread_count"));
            }
            if (a != null && "account".equals(a.type)) {
                a.self().put("badge_num", unread);
            }
            accountOnly.handle(r);
        });
        c.handlers.put("READ_ORG_BY_ACCOUNT", accountOnly);
        c.handlers.put("LOGOUT_ACCOUNT", r -> {
            Store.Obj a = c.store.obj(r.str("account_id"));
            if (a == null || !"account".equals(a.type)) {
                r.fail(404, "account not found");
                return;
            }
            a.self().put("status", "LOGGED_OUT");
            if (a.self().str("user_id").equals(c.userId)) {
                signOut(c);
            }
            r.done(null);
        });
        c.handlers.put("DELETE_ACCOUNT", r -> {
            Store.Obj a = c.store.obj(r.str("account_id"));
            if (a == null || !"account".equals(a.type)) {
                r.fail(404, "account not found");
                return;
            }
            c.store.remove(a.id);
            r.done(null);
            // The answer goes out first, then the state change it brings to the user's subscribers.
            if (a.self().str("user_id").equals(c.userId)) {
                signOut(c);
            }
        });

        // The signed-in user.
        c.handlers.put("SUBSCRIBE_USER", r -> r.keep("USER", r.objectId, null, null));
        c.handlers.put("GET_USER_ROLE", r -> r.done(Core.obj("is_default", true)));
        c.handlers.put("UPDATE_ME", r -> {
            Store.Obj me = c.store.obj(c.userId);
            if (me == null) {
                r.fail(401, "not signed in");
                return;
            }
            me.self().putAll(r.data);
            userUpdated(c);
            r.done(null);
        });
        c.handlers.put("UPDATE_USER_PRESENCE", r -> {
            Store.Obj me = c.store.obj(c.userId);
            if (me == null) {
                r.fail(401, "not signed in");
                return;
            }
            me.self().putAll(r.data);
            for (Core.Sub s : c.subs("PRESENCE")) {
                c.push(s, Core.obj("contacts", new JSONArray().put(presence(me))));
            }
            r.done(null);
        });
        c.handlers.put("SUBSCRIBE_USER_PRESENCE", r -> r.keep("PRESENCE", r.objectId, null, null));
        // Presence of the people the user has relations with, or of the ones asked for.
        c.handlers.put("QUERY_ALL_CONTACTS_PRESENCE", r -> {
            JSONArray contacts = new JSONArray();
            Store.Obj me = c.store.obj(r.objectId);
            for (Store.Item rel : me == null ? java.util.List.<Store.Item>of() : me.list("relations")) {
                Store.Obj u = c.store.obj(rel.str("user_id"));
                if (u != null) {
                    contacts.put(presence(u));
                }
            }
            r.done(Core.obj("contacts", contacts));
        });
        c.handlers.put("QUERY_USER_PRESENCE", r -> {
            JSONArray contacts = new JSONArray();
            JSONArray ids = r.data.optJSONArray("user_ids");
            for (int k = 0; ids != null && k < ids.length(); k++) {
                Store.Obj u = c.store.obj(ids.getString(k));
                if (u != null) {
                    contacts.put(presence(u));
                }
            }
            r.done(Core.obj("contacts", contacts));
        });
        // The org's directory: each member found is kept as an item of the searcher's own object. An email or
        // phone number asked for (checkEmailRegistered / checkPhoneNumberRegistered) finds that person only;
        // asked with output_team (a profile's internal teams), each one found names the org's teams he is in.
        // Asked of a team, the team's members.
        c.handlers.put("SEARCH_ORG_MEMBER", r -> {
            Store.Obj me = c.store.obj(r.objectId);
            if (me == null) {
                r.fail(404, "object not found");
                return;
            }
            if (!me.id.equals(c.orgId) && "group".equals(me.type)) {
                // A team of the org (Core.addTeam): its own members; a client group's managers too (Groups).
                JSONArray members = new JSONArray();
                for (Store.Item gu : me.list("group_users")) {
                    members.put(Lists.row(gu));
                }
                JSONArray managers = new JSONArray();
                for (Store.Item gu : me.list(Groups.MANAGERS)) {
                    managers.put(Lists.row(gu));
                }
                r.done(Core.obj("group_users", members, Groups.MANAGERS, managers));
                return;
            }
            String keyword = r.str("keyword") == null ? "" : r.str("keyword").toLowerCase();
            JSONArray ids = r.data.optJSONArray("user_ids");
            JSONArray found = new JSONArray();
            for (Store.Obj u : c.store.all("user")) {
                Store.Item p = u.self();
                boolean match = ids != null ? contains(ids, u.id)
                        : r.str("email") != null ? r.str("email").equalsIgnoreCase(p.str("email"))
                        : r.str("phone_number") != null ? r.str("phone_number").equals(p.str("phone_number"))
                        : !u.id.equals(me.id) && c.orgId.equals(p.str("org_id"))
                        && (String.valueOf(p.str("name")).toLowerCase().contains(keyword)
                        || String.valueOf(p.str("email")).toLowerCase().contains(keyword));
                if (match) {
                    Store.Item gu = me.item("GU" + u.id);
                    if (gu == null) {
                        gu = c.store.addItem(me, "group_users", "GU" + u.id);
                    }
                    gu.putAll(Lists.row(p)).put("id", null).put("user_id", u.id);
                    if (r.data.optBoolean("output_team")) {
                        JSONArray teams = new JSONArray();
                        for (Store.Item g : u.list("groups")) {
                            if ("10".equals(g.str("group_type"))) {
                                teams.put(g.str("group_id"));
                            }
                        }
                        gu.put("internal_team_ids", teams);
                    }
                    found.put(Lists.row(gu));
                }
            }
            r.done(Core.obj("group_users", found));
        });
        // The org's user of user_id (e.g. an invited client who has not joined) gets the names given; the
        // relations with him show them too.
        c.handlers.put("UPDATE_GROUP_MEMBER", r -> {
            Store.Obj u = c.store.obj(r.str("user_id"));
            if (u == null || !"user".equals(u.type)) {
                r.fail(404, "user not found");
                return;
            }
            for (String k : new String[]{"name", "first_name", "last_name"}) {
                if (r.data.has(k)) {
                    u.self().put(k, r.opt(k));
                }
            }
            for (Store.Obj o : c.store.all("user")) {
                for (Store.Item rel : o.list("relations")) {
                    if (u.id.equals(rel.str("user_id"))) {
                        for (String k : new String[]{"name", "first_name", "last_name"}) {
                            rel.put(k, u.self().props.get(k));
                        }
                        c.changed(o, rel, "UPDATE");
                    }
                }
            }
            r.done(null);
        });
        // One-time codes: the server sends a code to an email address or phone number (its mail is
        // the store's "code" objects) and takes it back to log in, to verify the address or to
        // reset the password.
        Core.Handler sendCode = r -> {
            boolean sms = r.type.endsWith("_SMS");
            String field = sms ? "phone_number" : "email";
            Store.Obj user = r.str("user_id") != null ? c.store.obj(r.str("user_id")) : userBy(c, field, r.str(field));
            if (user == null && r.str("action") == null && r.str(field) != null && c.userId != null) {
                user = c.store.obj(c.userId);  // the signed-in user's new address (changing the email or phone)
            }
            String address = user != null && r.str(field) == null ? user.self().str(field) : r.str(field);
            if (address == null || address.isEmpty()) {
                r.fail(400, field + " required");
            } else if ("register".equals(r.str("action")) ? user != null && !user.id.equals(c.userId)
                    // a reset code goes to an address of no user as well: its verification names no member,
                    // and the app offers sign-up (the org's self sign-up) or its contact page
                    : user == null && !"reset_password".equals(r.str("action"))) {
                r.fail(user != null ? 409 : 404, user != null ? "already registered" : "user not found");
            } else {
                mailCode(c, address, r.str("action")).put("user_id", user == null ? null : user.id);
                r.done(null);
            }
        };
        c.handlers.put("RESEND_LOCAL_VERIFICATION_CODE_EMAIL", sendCode);
        c.handlers.put("RESEND_LOCAL_VERIFICATION_CODE_SMS", sendCode);
        // Finding one's portals (the portal URL page's help, the global login): a code goes to the
        // address, and by that code the server lists the orgs (their ids) whose user has the address.
        c.handlers.put("RESEND_GLOBAL_VERIFICATION_CODE_EMAIL_SMS", r -> {
            String address = r.str("email") != null ? r.str("email") : r.str("phone_number");
            if (address == null || address.isEmpty()) {
                r.fail(400, "email or phone number required");
            } else {
                mailCode(c, address, "lookup_orgs");
                r.done(null);
            }
        });
        c.handlers.put("LOOKUP_ORG_BY_EMAIL_SMS", r -> {
            String field = r.str("email") != null ? "email" : "phone_number";
            Store.Item code = code(c, r.str(field), r.str("verification_code"));
            if (code == null) {
                r.fail(400, "invalid verification code");
                return;
            }
            code.put("used", true);
            JSONArray orgs = new JSONArray();
            Store.Obj user = userBy(c, field, r.str(field));
            if (user != null && user.self().str("org_id") != null) {
                orgs.put(user.self().str("org_id"));
            }
            r.done(orgs);
        });
        Core.Handler verifyCode = r -> {
            Store.Item code = code(c, r.str("email") != null ? r.str("email") : r.str("phone_number"),
                    r.str("verification_code"));
            if (code == null) {
                r.fail(400, "invalid verification code");
            } else {
                code.put("verified", true);
                // The org member the address belongs to (none for a new address of the signed-in user).
                Store.Obj holder = userBy(c, r.str("email") != null ? "email" : "phone_number", code.str("address"));
                r.done(Core.obj("group_id", c.orgId, "group_user_id", holder == null ? null : holder.id));
            }
        };
        c.handlers.put("VERIFY_LOCAL_EMAIL_CODE", verifyCode);
        c.handlers.put("VERIFY_LOCAL_SMS_CODE", verifyCode);
        // A new user signs up with the address whose code was verified (LoginInteractorImpl's
        // registerWithVerificationCode): the user of the org, an external one (a client, user type
        // 120) unless is_internal_user, with the names and the password (passcode) given; through
        // the quick-connect or invitation token of a member, the two are contacts. The answer is an
        // access token the device then logs in with (LOGIN type token).
        c.handlers.put("REGISTER_USER_WITH_VERIFICATION_CODE", r -> {
            boolean sms = r.str("email") == null;
            String field = sms ? "phone_number" : "email";
            String address = r.str(field);
            Store.Item code = code(c, address, r.str("verification_code"));
            // a sign-up code, or the forgotten-password page's code of an address of no user (ForgotPasswordActivity's sign-up)
            if (code == null || code.str("verified") == null
                    || !("register".equals(code.str("action")) || "reset_password".equals(code.str("action")))) {
                r.fail(400, "invalid verification code");
            } else if (userBy(c, field, address) != null) {
                r.fail(409, "already registered");
            } else if (r.str("passcode") == null || r.str("passcode").isEmpty()) {
                r.fail(400, "password required");
            } else {
                code.put("used", true);
                Store.Obj u = c.store.create(c.store.newId("U"), "user");
                String first = r.str("first_name") == null ? "" : r.str("first_name");
                String last = r.str("last_name") == null ? "" : r.str("last_name");
                String fullName = r.str("full_name") != null ? r.str("full_name") : (first + " " + last).trim();
                u.self().put("id", u.id).put("user_id", u.id).put("unique_id", u.id).put(field, address.trim())
                        .put("name", fullName).put("first_name", first).put("last_name", last).put("title", r.str("title"))
                        .put("user_type", r.data.optBoolean("is_internal_user") ? null : 120)
                        .put("org_id", c.orgId).put("group_id", c.orgId).put("user_group_id", c.orgId)
                        .put("org_name", org(c).str("name")).put("has_password", true)
                        .put("created_time", System.currentTimeMillis());
                c.account.setProperty("user." + u.id + ".password", r.str("passcode"));
                String token = r.str("qr_token") != null ? r.str("qr_token") : r.str("invitation_token");
                Store.Obj inviter = Contacts.tokenHolder(c, token);
                if (inviter != null) {
                    Contacts.relate(c, u, inviter, !r.data.optBoolean("no_relation_board"));
                }
                String accessToken = java.util.UUID.randomUUID().toString().replace("-", "");
                u.self().put("access_token", accessToken);
                r.done(Core.obj("access_token", accessToken));
            }
        });
        // The same sign-up by the older sign-up page (SignUpFragment, LoginInteractorImpl's registerWithCodeInternal2).
        c.handlers.put("REGISTER_LOCAL_USER_WITH_QR_TOKEN", c.handlers.get("REGISTER_USER_WITH_VERIFICATION_CODE"));
        // Sign-up with Google (the ID token Google signed, Integrations.googleSignIn) or Apple (Integrations.appleSignIn):
        // the org's member of the token's email, if any (none: a new user).
        c.handlers.put("VERIFY_LOCAL_GOOGLE_JWT", r -> verifyJwt(c, r, Integrations.googleClaims(r.str("google_jwt")), "Google"));
        c.handlers.put("VERIFY_LOCAL_APPLE_JWT", r -> verifyJwt(c, r, Integrations.appleClaims(r.str("apple_jwt")), "Apple"));
        // A new user signs up with the Google or Apple account of the ID token (its email; the names given, no password
        // of its own): a user of the org, an external one unless is_internal_user; the answer is an access token to log in with.
        c.handlers.put("REGISTER_USER_WITH_GOOGLE_JWT", r -> registerWithJwt(c, r, Integrations.googleClaims(r.str("google_jwt")), "Google"));
        c.handlers.put("REGISTER_USER_WITH_APPLE_JWT", r -> registerWithJwt(c, r, Integrations.appleClaims(r.str("apple_jwt")), "Apple"));
        // A user the org invited (Core.inviteClient) signs up through the invitation's token
        // (LoginInteractorImpl's registerWithToken): the names and the password given are the
        // invitee's (once: a second sign-up is refused), and the answer is an access token to log in with.
        c.handlers.put("REGISTER", r -> {
            Store.Obj u = null;
            for (Store.Obj o : c.store.all("user")) {
                if (r.str("invitation_token") != null && r.str("invitation_token").equals(o.self().str("org_invitation_token"))) {
                    u = o;
                }
            }
            if (u == null || u.self().str("has_password") != null) {
                r.fail(u == null ? 404 : 409, u == null ? "invalid invitation token" : "already registered");
            } else if (r.str("passcode") == null || r.str("passcode").isEmpty()) {
                r.fail(400, "password required");
            } else {
                String first = r.str("first_name") == null ? "" : r.str("first_name");
                String last = r.str("last_name") == null ? "" : r.str("last_name");
                u.self().put("has_password", true)
                        .put("name", r.str("full_name") != null ? r.str("full_name") : (first + " " + last).trim())
                        .put("first_name", first).put("last_name", last).put("title", r.str("title"));
                c.account.setProperty("user." + u.id + ".password", r.str("passcode"));
                String accessToken = java.util.UUID.randomUUID().toString().replace("-", "");
                u.self().put("access_token", accessToken);
                r.done(Core.obj("access_token", accessToken));
            }
        });
        // The signed-in user deletes the own account, with the code sent to its email or phone: the
        // user and its accounts are gone, and the session ends after the answer.
        c.handlers.put("DELETE_MY_ACCOUNT", r -> {
            Store.Item code = code(c, r.str("email") != null ? r.str("email") : r.str("phone_number"),
                    r.str("verification_code"));
            if (c.userId == null || code == null || !c.userId.equals(code.str("user_id"))) {
                r.fail(c.userId == null ? 401 : 400, c.userId == null ? "not signed in" : "invalid verification code");
                return;
            }
            code.put("used", true);
            for (Store.Obj a : c.store.all("account")) {
                if (c.userId.equals(a.self().str("user_id"))) {
                    c.store.remove(a.id);
                }
            }
            c.store.remove(c.userId);
            r.done(null);
            signOut(c);
        });
        // The signed-in user's new email, with the code sent to it (unless the org skips email verification).
        c.handlers.put("UPDATE_ME_EMAIL", r -> {
            Store.Obj me = c.store.obj(c.userId);
            String email = r.str("email");
            Store.Item code = code(c, email, r.str("verification_code"));
            Store.Obj other = userBy(c, "email", email);
            if (me == null) {
                r.fail(401, "not signed in");
            } else if (email == null || email.isEmpty() || (other != null && other != me)) {
                r.fail(email == null || email.isEmpty() ? 400 : 409, "email required or already in use");
            } else if ((code == null || !me.id.equals(code.str("user_id")))
                    && !new JSONObject(org(c).str("group_caps")).optBoolean("ignore_email_verification")) {
                r.fail(400, "invalid verification code");
            } else {
                if (code != null) {
                    code.put("used", true);
                }
                me.self().put("email", email.trim());
                userUpdated(c);
                r.done(null);
            }
        });
        // A new password with the code sent to the email or phone, or with a reset token (the code).
        c.handlers.put("RESET_PASSWORD", r -> {
            String address = r.str("email") != null ? r.str("email") : r.str("phone_number");
            Store.Item code = address != null ? code(c, address, r.str("verification_code")) : null;
            for (Store.Obj o : c.store.all("code")) {
                if (address == null && o.self().str("code").equals(r.str("token")) && o.self().str("used") == null) {
                    code = o.self();
                }
            }
            String password = r.str("password");
            if (code == null || code.str("user_id") == null) {
                r.fail(400, "invalid or expired token");
            } else if (password == null || password.isEmpty()) {
                r.fail(400, "password required");
            } else {
                code.put("used", true);
                String key = key(c, code.str("user_id"));
                c.account.setProperty((key != null ? key : "user." + code.str("user_id") + ".") + "password", password);
                r.done(null);
            }
        });
        // Whose email verification token this is (the token a set-password mail's
        // /applink/user?action=changepass link carries, Core.passwordLink): the org and its user.
        c.handlers.put("DECODE_TOKEN", r -> {
            Store.Item token = null;
            for (Store.Obj o : c.store.all("code")) {
                if ("email_verification_token".equals(r.str("token_type")) && o.self().str("code").equals(r.str("token"))
                        && "changepass".equals(o.self().str("action")) && o.self().str("used") == null) {
                    token = o.self();
                }
            }
            if (token == null) {
                r.fail(404, "invalid or expired token");
            } else {
                r.done(Core.obj("group_id", c.orgId, "group_user_id", token.str("user_id")));
            }
        });
        // A message to the org's support from the login page: kept as the server keeps it.
        c.handlers.put("CONTACT_US", r -> {
            if (r.str("email") == null || r.str("message") == null) {
                r.fail(400, "email and message required");
                return;
            }
            Store.Obj m = c.store.create(c.store.newId("M"), "support_message");
            m.self().putAll(r.data).put("created_time", System.currentTimeMillis());
            r.done(null);
        });
        c.handlers.put("SUBSCRIBE_GROUP", r -> {
            Core.Sub s = r.keep("GROUP", r.objectId, null, null);
            c.push(s, Core.obj("event", new JSONArray().put(Core.obj("name", "GROUP_SUBSCRIBED"))));
        });
    }

    static boolean contains(JSONArray a, String value) {
        for (int k = 0; k < a.length(); k++) {
            if (value.equals(a.optString(k))) {
                return true;
            }
        }
        return false;
    }

    static JSONObject presence(Store.Obj u) {
        Store.Item i = u.self();
        Object set = i.props.get("presence_status");
        Object shown = presenceStatus(i);
        // the presence the user set himself (not the out-of-office one his period gives) is a customized one
        return Core.obj("user_id", u.id, "presence_status", shown,
                "presence_message", i.props.get("presence_message"), "ooo_start_time", i.props.get("ooo_start_time"),
                "ooo_end_time", i.props.get("ooo_end_time"), "ooo_message", i.props.get("ooo_message"),
                "is_customized", set != null && set.equals(shown));
    }

    /**
     * The presence a user shows: out of office (400) from the start of the out-of-office period he stored to its
     * end (none: until he turns it off), else the one he set.
     */
    static Object presenceStatus(Store.Item u) {
        long now = System.currentTimeMillis();
        long start = Store.asLong(u.props.get("ooo_start_time"));
        long end = Store.asLong(u.props.get("ooo_end_time"));
        return start > 0 && start <= now && (end == 0 || now < end) ? Integer.valueOf(400) : u.props.get("presence_status");
    }

    /** Tells the signed-in user's subscribers that the user's own properties changed. */
    static void userUpdated(Core c) {
        for (Core.Sub s : c.subs("USER")) {
            if (c.userId.equals(s.objectId)) {
                c.push(s, Core.obj("event", new JSONArray().put(Core.obj("name", "USER_LOCAL_UPDATED"))));
            }
        }
    }

    static Store.Item org(Core c) {
        return c.store.obj(c.orgId).self();
    }

    static JSONObject userState(Core c) {
        return c.userId == null ? Core.obj("state", "USER_STATE_NONE")
                : Core.obj("state", "USER_STATE_ONLINE", "user_id", c.userId, "detail_code", outdated(c) ? 10 : null);
    }

    /**
     * The server demands a newer app (detail code 10 of the online state) when the org's
     * min_app_version is above the version in the device's user agent (its second part).
     */
    static boolean outdated(Core c) {
        String min = org(c).str("min_app_version");
        String[] agent = c.agent == null ? new String[0] : c.agent.split("/");
        if (min == null || agent.length < 2) {
            return false;
        }
        String[] want = min.split("\\.");
        String[] have = agent[1].split("\\.");
        for (int k = 0; k < Math.max(want.length, have.length); k++) {
            int w = k < want.length ? Integer.parseInt(want[k].trim()) : 0;
            int h = k < have.length && have[k].matches("\\d+") ? Integer.parseInt(have[k]) : 0;
            if (w != h) {
                return w > h;
            }
        }
        return false;
    }

    static JSONObject groupState(Core c) {
        return Core.obj("org_id", c.orgId, "org_name", org(c).str("name"));
    }

    /** The org in the form GroupManager reads from "<domain>/group". */
    static JSONObject groupJson(Core c) throws JSONException {
        Store.Item o = org(c);
        JSONObject g = Core.obj("id", o.str("id"), "name", o.str("name"));
        JSONArray integrations = new JSONArray().put(Core.obj("type", "GROUP_INTEGRATION_LOCAL",
                "webapp", Core.obj("id", o.str("webapp_id"))));
        for (Store.Item i : c.store.obj(c.orgId).list("integrations")) {
            integrations.put(Core.obj("type", i.str("type")));
        }
        g.put("integrations", integrations);
        g.put("tags", new JSONArray());
        g.put("group_caps", new JSONObject(o.str("group_caps")));
        g.put("group_settings", new JSONObject(o.str("group_settings")));
        return g;
    }

    /** LOGIN with an email or phone number and a password ("local_user"). */
    private static void login(Core c, Core.Req r) throws JSONException {
        String type = r.str("type");
        if (!"local_user".equals(type) && !"verification_code".equals(type) && !"token".equals(type)
                && !"google_jwt".equals(type) && !"apple_jwt".equals(type)) {
            r.fail(400, "unsupported login type " + type);
            return;
        }
        Store.Obj user = "token".equals(type) ? checkToken(c, r) : "google_jwt".equals(type) ? checkGoogle(c, r)
                : "apple_jwt".equals(type) ? checkApple(c, r)
                : "verification_code".equals(type) ? checkCode(c, r) : checkPassword(c, r);
        if (user != null && (!"local_user".equals(type) || secondFactor(c, r, user))) {
            signIn(c, user);
            r.done(null);
        }
    }

    /**
     * An org whose admin turned on two-factor verification (its group_caps enable_2fa) wants a code
     * beside the password: without one the login is refused with error 2087, which names the user and
     * the email and phone number a code can be sent to (RESEND_LOCAL_VERIFICATION_CODE_*, action login);
     * with one, it must be the code last sent to the address of its verification_code_type, verified.
     * True when the login may go on; else answers the error.
     */
    private static boolean secondFactor(Core c, Core.Req r, Store.Obj user) throws JSONException {
        Store.Obj org = c.store.obj(user.self().str("org_id"));
        if (org == null || !new JSONObject(org.self().str("group_caps")).optBoolean("enable_2fa")) {
            return true;
        }
        String given = r.str("verification_code");
        if (given == null) {
            r.fail(2087, "second factor required", Core.obj("user_id", user.id,
                    "email", user.self().str("email"), "phone_number", user.self().str("phone_number")));
            return false;
        }
        String field = "sms".equals(r.str("verification_code_type")) ? "phone_number" : "email";
        Store.Item code = code(c, user.self().str(field), given);
        if (code == null || code.str("verified") == null) {
            r.fail(400, "invalid verification code");
            return false;
        }
        code.put("used", true);
        return true;
    }

    static Store.Obj userBy(Core c, String field, String value) {
        for (Store.Obj u : c.store.all("user")) {
            if (value != null && value.trim().equalsIgnoreCase(u.self().str(field))) {
                return u;
            }
        }
        return null;
    }

    /** A new one-time code sent to the address (the server's mail, printed). */
    static Store.Item mailCode(Core c, String address, String action) {
        Store.Obj code = c.store.create(c.store.newId("V"), "code");
        String value = String.format("%06d", new java.security.SecureRandom().nextInt(1000000));
        code.self().put("address", address).put("code", value).put("action", action);
        System.out.println("[standin] code for " + address + ": " + value);
        return code.self();
    }

    /** The unused code last sent to the address, when it is the one given. */
    static Store.Item code(Core c, String address, String value) {
        Store.Item last = null;
        for (Store.Obj o : c.store.all("code")) {
            if (address != null && address.trim().equalsIgnoreCase(o.self().str("address"))) {
                last = o.self();
            }
        }
        return last != null && last.str("used") == null && last.str("code").equals(value) ? last : null;
    }

    /**
     * The prefix of a user's keys in the settings file ("" the internal user, "client." the client,
     * "user.<id>." one who signed up or set a password here); null for others.
     */
    static String key(Core c, String userId) {
        return userId == null ? null : userId.equals(c.accountUserId) ? "" : userId.equals(c.clientUserId) ? "client."
                : c.account.getProperty("user." + userId + ".password") != null ? "user." + userId + "." : null;
    }

    /** The user whose access token (or a user token made from one) the request carries (LOGIN type token); else answers the error. */
    private static Store.Obj checkToken(Core c, Core.Req r) {
        for (Store.Obj u : c.store.all("user")) {
            if (r.str("token") != null && r.str("token").equals(u.self().str("access_token"))) {
                return u;
            }
            for (Store.Item t : u.list("user_tokens")) {
                if (t.str("token").equals(r.str("token"))) {
                    return u;
                }
            }
        }
        r.fail(401, "invalid token");
        return null;
    }

    /** VERIFY_LOCAL_*_JWT: the org's member of the email of the ID token (its claims, null if not signed by the provider), if any. */
    private static void verifyJwt(Core c, Core.Req r, JSONObject claims, String provider) throws JSONException {
        if (claims == null) {
            r.fail(401, "invalid " + provider + " ID token");
            return;
        }
        Store.Obj holder = userBy(c, "email", claims.optString("email"));
        r.done(Core.obj("group_id", c.orgId, "group_user_id", holder == null ? null : holder.id));
    }

    /** REGISTER_USER_WITH_*_JWT: a new user of the email of the ID token (its claims, null if not signed by the provider). */
    private static void registerWithJwt(Core c, Core.Req r, JSONObject claims, String provider) throws JSONException {
        if (claims == null || userBy(c, "email", claims.optString("email")) != null) {
            r.fail(claims == null ? 401 : 409, claims == null ? "invalid " + provider + " ID token" : "already registered");
            return;
        }
        Store.Obj u = c.store.create(c.store.newId("U"), "user");
        String first = r.str("first_name") == null ? "" : r.str("first_name");
        String last = r.str("last_name") == null ? "" : r.str("last_name");
        String accessToken = java.util.UUID.randomUUID().toString().replace("-", "");
        u.self().put("id", u.id).put("user_id", u.id).put("unique_id", u.id).put("email", claims.optString("email"))
                .put("name", r.str("full_name") != null ? r.str("full_name") : (first + " " + last).trim())
                .put("first_name", first).put("last_name", last).put("title", r.str("title"))
                .put("user_type", r.data.optBoolean("is_internal_user") ? null : 120)
                .put("org_id", c.orgId).put("group_id", c.orgId).put("user_group_id", c.orgId)
                .put("org_name", org(c).str("name")).put("access_token", accessToken)
                .put("created_time", System.currentTimeMillis());
        Store.Obj inviter = Contacts.tokenHolder(c, r.str("qr_token") != null ? r.str("qr_token") : r.str("invitation_token"));
        if (inviter != null) {
            Contacts.relate(c, u, inviter, !r.data.optBoolean("no_relation_board"));
        }
        r.done(Core.obj("access_token", accessToken));
    }

    /**
     * The org's member whose Google account signed the ID token the request carries (its email), while the org lets
     * its members sign in with Google (its capability enable_google_sign_in); else answers the error.
     */
    private static Store.Obj checkGoogle(Core c, Core.Req r) throws JSONException {
        JSONObject claims = Integrations.googleClaims(r.str("google_jwt"));
        Store.Obj user = claims == null ? null : userBy(c, "email", claims.optString("email"));
        if (claims == null || user == null || !c.orgId.equals(user.self().str("org_id"))) {
            r.fail(claims == null ? 401 : 2081, claims == null ? "invalid Google ID token" : "user does not exist");
            return null;
        }
        if (!new JSONObject(org(c).str("group_caps")).optBoolean("enable_google_sign_in")) {
            r.fail(403, "Google sign-in is not enabled for the org");
            return null;
        }
        return user;
    }

    /** The same for the Apple account of an ID token Apple signed, while the org lets its members sign in with Apple. */
    private static Store.Obj checkApple(Core c, Core.Req r) throws JSONException {
        JSONObject claims = Integrations.appleClaims(r.str("apple_jwt"));
        Store.Obj user = claims == null ? null : userBy(c, "email", claims.optString("email"));
        if (claims == null || user == null || !c.orgId.equals(user.self().str("org_id"))) {
            r.fail(claims == null ? 401 : 2081, claims == null ? "invalid Apple ID token" : "user does not exist");
            return null;
        }
        if (!new JSONObject(org(c).str("group_caps")).optBoolean("enable_apple_sign_in")) {
            r.fail(403, "Apple sign-in is not enabled for the org");
            return null;
        }
        return user;
    }

    /** The account user whose email or phone number and one-time code the request carries; else answers the error. */
    private static Store.Obj checkCode(Core c, Core.Req r) {
        String address = r.str("email") != null ? r.str("email") : r.str("phone_number");
        Store.Item code = code(c, address, r.str("verification_code"));
        Store.Obj user = code == null ? null : c.store.obj(code.str("user_id"));
        if (user == null) {
            r.fail(400, "invalid verification code");
            return null;
        }
        code.put("used", true);
        return user;
    }

    /** The account user whose email and password the request carries; else answers the error. */
    private static Store.Obj checkPassword(Core c, Core.Req r) {
        String email = r.str("email");
        String password = r.str("password");
        if ((email == null || email.isEmpty()) && r.str("phone_number") == null) {
            r.fail(400, "email or phone number required");
            return null;
        }
        Store.Obj user = null;
        for (Store.Obj u : c.store.all("user")) {
            if (email != null && email.trim().equalsIgnoreCase(u.self().str("email"))) {
                user = u;
            }
        }
        if (user == null || key(c, user.id) == null
                || !c.account.getProperty(key(c, user.id) + "password").equals(password)) {
            r.fail(400, "invalid email or password");
            return null;
        }
        return user;
    }

    /** The user is signed in on this device: the session goes online and its account is logged in. */
    static Store.Obj signIn(Core c, Store.Obj user) {
        c.userId = user.id;
        Store.Obj account = null;
        for (Store.Obj a : c.store.all("account")) {
            if (user.id.equals(a.self().str("user_id"))) {
                account = a;
            }
        }
        if (account == null) {
            account = c.store.create(c.store.newId("A"), "account");
            Store.Item u = user.self();
            account.self().put("user_id", user.id).put("org_id", u.str("org_id")).put("email", u.str("email"))
                    .put("phone_number", u.str("phone_number")).put("domain", c.domain)
                    .put("user_type", u.props.get("user_type")).put("created_time", System.currentTimeMillis());
        }
        account.self().put("status", "LOGGED_IN");
        // The session's token (the user's current_user_token: the web pages' token cookie), good at the org's web server too.
        String token = java.util.UUID.randomUUID().toString().replace("-", "");
        String issued = user.self().str("issued_access_tokens");
        user.self().put("current_user_token", token).put("issued_access_tokens", issued == null ? token : issued + "," + token);
        for (Core.Sub s : c.subs("USER_STATE")) {
            c.push(s, userState(c));
        }
        for (Core.Sub s : c.subs("GROUP_STATE")) {
            c.push(s, groupState(c));
        }
        return account;
    }

    /** The session ends: the user state goes back to none. */
    static void signOut(Core c) {
        String old = c.userId;
        c.userId = null;
        for (Core.Sub s : c.subs("USER_STATE")) {
            c.push(s, Core.obj("state", "USER_STATE_NONE", "user_id", old));
        }
    }
}
