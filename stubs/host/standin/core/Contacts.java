package standin.core;

import org.json.JSONException;

/**
 * Stand-in core, part 12: the signed-in user's relations (contacts; request types sent by
 * app.binder.UserRelationInteractorImpl). A relation is an item of the user's "relations" list
 * with the related user's id and type (user_type: 120 a client) and the name, email and phone the
 * user knows them by; someone with no account yet is kept as an invited user by email or phone number
 * (named as invited), and the relation stays an invitation (status 100) since no one else signs in here.
 * CONFIRM_RELATION answers the relation's 1:1 workspace (made on first use, "is_relation" in both timelines).
 * CREATE_UPDATE_INVITATION_TOKEN gives the user a new invitation link token (MyProfileInteractorImpl's
 * createInviteToken). GET_RELATION_BINDER answers the user's workspaces that given people are
 * members of (ConversationManager, UserBinderCache). CREATE_SOCIAL_CONNECTION and REACTIVATE_SOCIAL_CONNECTION
 * keep the user's social channels: a 1:1 workspace with a client reached through an outside messaging app
 * the org connected (Core.addOrgIntegration), its type (social_type) on the board and both user boards.
 */
final class Contacts {

    static final int INVITED = 100;
    static final int CONFIRMED = 200;

    private Contacts() {
    }

    static void install(Core c) {
        c.handlers.put("CREATE_RELATION", r -> {
            Store.Obj me = c.store.obj(c.userId);
            if (me == null || !me.id.equals(r.objectId)) {
                r.fail(401, "not signed in");
                return;
            }
            Store.Obj other = person(c, r);
            if (other == null) {
                r.fail(400, "email, phone number or unique id required");
                return;
            }
            if (other.id.equals(me.id)) {
                r.fail(400, "cannot relate to oneself");
                return;
            }
            Store.Item rel = relationTo(me, other.id);
            if (other.self().str("name") == null || other.self().str("name").isEmpty()) {
                // a user known by email alone takes the names she is invited by (as UPDATE_GROUP_MEMBER gives them),
                // and so does the user's directory copy of her (SEARCH_ORG_MEMBER)
                Store.Item copy = me.item("GU" + other.id);
                for (String k : new String[]{"name", "first_name", "last_name"}) {
                    other.self().put(k, r.opt(k));
                    if (copy != null) {
                        copy.put(k, r.opt(k));
                    }
                }
            }
            if (rel == null) {
                rel = c.store.addItem(me, "relations", c.store.newId("RL"));
                Store.Item u = other.self();
                rel.put("user_id", other.id).put("relation_status", INVITED)
                        .put("invited_time", System.currentTimeMillis())
                        .put("email", u.props.get("email")).put("phone_number", u.props.get("phone_number"))
                        .put("unique_id", u.props.get("unique_id")).put("user_type", u.props.get("user_type"));
                for (String k : new String[]{"name", "first_name", "last_name", "display_id"}) {
                    rel.put(k, r.opt(k) != null ? r.opt(k) : u.props.get(k));
                }
                c.changed(me, rel, "ADD");
            }
            r.done(Core.obj("relation_id", rel.id));
        });
        // The signed-in user's invitation link token in the org (object_id): each call makes a new
        // one, which replaces the one before ("refresh for a new one"); it stays until then.
        c.handlers.put("CREATE_UPDATE_INVITATION_TOKEN", r -> {
            Store.Obj me = c.store.obj(c.userId);
            if (me == null || r.objectId == null || !r.objectId.equals(c.orgId)) {
                r.fail(401, "not signed in to this org");
                return;
            }
            String token = java.util.UUID.randomUUID().toString().replace("-", "");
            me.self().put("invitation_token", token).put("invitation_token_time", System.currentTimeMillis());
            r.done(Core.obj("invitation_token", token));
        });
        // The user's quick-connect QR token (MyProfileInteractorImpl's createQRToken): made on the
        // first ask and kept on the user (qr_token), so the code the user shows stays the same.
        c.handlers.put("CREATE_QR_TOKEN", r -> {
            Store.Obj me = c.store.obj(c.userId);
            if (me == null || !me.id.equals(r.objectId)) {
                r.fail(401, "not signed in");
                return;
            }
            if (me.self().str("qr_token") == null) {
                me.self().put("qr_token", java.util.UUID.randomUUID().toString().replace("-", ""));
                Session.userUpdated(c);
            }
            r.done(Core.obj("qr_token", me.self().str("qr_token")));
        });
        // Whose invitation link or quick-connect token this is (ANONYMOUS_QUERY_GROUP_BY_TOKEN: anyone
        // who opens or scans the link, signed in or not; QUERY_QR_TOKEN: the business card): the org
        // and the member holding it, whose card the app then reads as an item of the org.
        Core.Handler tokenHolder = r -> {
            Store.Obj holder = tokenHolder(c, r.str("token"));
            if (holder == null) {
                r.fail(404, "token not found");
                return;
            }
            orgMember(c, holder);
            if (r.str("token").equals(holder.self().str("org_invitation_token")) && holder.self().str("has_password") != null) {
                // An org invitation its invitee has signed up with (REGISTER): a member now (status
                // 20); 30, as written above, is what OrgJoinLinkHandler reads as an invitation still open.
                c.store.obj(c.orgId).item(holder.id).put("status", 20);
            }
            r.done(Core.obj("group_id", c.orgId, "group_user_id", holder.id));
        };
        c.handlers.put("ANONYMOUS_QUERY_GROUP_BY_TOKEN", tokenHolder);
        c.handlers.put("QUERY_QR_TOKEN", tokenHolder);
        // The signed-in user scanned someone's quick-connect code: the two become contacts of each
        // other (a confirmed relation on both sides) and the answer names their 1:1 conversation
        // (the one they have, else a new one).
        c.handlers.put("CREATE_RELATION_VIA_QR_TOKEN", r -> {
            Store.Obj me = c.store.obj(c.userId);
            Store.Obj other = tokenHolder(c, r.str("qr_token"));
            if (me == null || !me.id.equals(r.objectId)) {
                r.fail(401, "not signed in");
                return;
            }
            if (other == null || other.id.equals(me.id)) {
                r.fail(other == null ? 404 : 400, other == null ? "token not found" : "cannot relate to oneself");
                return;
            }
            Store.Obj b = relate(c, me, other, true);
            r.done(Core.obj("relation_id", relationTo(me, other.id).id, "board_id", b.id));
        });
        // The user's workspaces that each of the people asked for (user_ids) is a member of.
        c.handlers.put("GET_RELATION_BINDER", r -> {
            Store.Obj me = c.store.obj(r.objectId);
            org.json.JSONArray ids = r.data.optJSONArray("user_ids");
            if (me == null || ids == null) {
                r.fail(404, me == null ? "object not found" : "user_ids required");
                return;
            }
            org.json.JSONArray users = new org.json.JSONArray();
            for (int k = 0; k < ids.length(); k++) {
                org.json.JSONArray boards = new org.json.JSONArray();
                for (Store.Item ub : me.list("boards")) {
                    Store.Obj b = c.store.obj(ub.str("board_id"));
                    if (b != null && Boards.member(b, ids.getString(k)) != null) {
                        boards.put(Core.obj("real_board_id", b.id, "item_id", ub.id));
                    }
                }
                users.put(Core.obj("user_id", ids.getString(k), "boards", boards));
            }
            r.done(Core.obj("users", users));
        });
        // The user invites a client through an outside messaging app the org connected (type 10 WeChat, 20 LINE,
        // 30 WhatsApp): the client (user_id, else the user of that phone_num or email, else a new client of the
        // org by them) and their social channel of that type (the one they have, else a new 1:1 workspace whose
        // feeds tell of the client's invitation); the answer names its board. Nothing goes to the outside app.
        c.handlers.put("CREATE_SOCIAL_CONNECTION", r -> {
            Store.Obj me = c.store.obj(c.userId);
            if (me == null || !me.id.equals(r.objectId)) {
                r.fail(401, "not signed in");
                return;
            }
            Store.Obj client = socialClient(c, r);
            if (client == null || client.id.equals(me.id)) {
                r.fail(400, "another person's email, phone number or user id required");
                return;
            }
            int type = r.data.optInt("type");
            Store.Obj b = socialChannel(c, me, client.id, type);
            if (b == null) {
                b = channel(c, me, client);
                b.self().put("social_type", type);
                for (Store.Obj u : new Store.Obj[]{me, client}) {
                    c.changed(u, Boards.userBoardOf(u, b.id).put("social_type", type), "UPDATE");
                }
                Boards.addFeed(c, b, me.id, Boards.FEED_MEMBERS_ADDED, "effected_users",
                        new org.json.JSONArray().put(Boards.member(b, client.id).id));
            }
            r.done(Core.obj("board_id", b.id));
        });
        // A social channel of the user's is active again (is_inactive off), with WhatsApp's reason to connect.
        c.handlers.put("REACTIVATE_SOCIAL_CONNECTION", r -> {
            Store.Obj b = c.store.obj(r.str("board_id"));
            if (b == null || Boards.member(b, c.userId) == null || Store.asLong(b.self().props.get("social_type")) == 0) {
                r.fail(404, "social channel not found");
                return;
            }
            b.self().put("is_inactive", false).put("reason_to_connect", r.str("reason_to_connect"));
            for (Store.Item m : b.list("users")) {
                Store.Obj u = c.store.obj(m.str("user_id"));
                c.changed(u, Boards.userBoardOf(u, b.id).put("is_inactive", false), "UPDATE");
            }
            r.done(null);
        });
        c.handlers.put("CONFIRM_RELATION", r -> {
            Store.Obj me = c.store.obj(c.userId);
            Store.Item rel = me == null ? null : me.item(r.str("relation_id"));
            if (rel == null || !"relations".equals(rel.list)) {
                r.fail(404, "relation not found");
                return;
            }
            Store.Obj other = c.store.obj(rel.str("user_id"));
            Store.Obj b = c.store.obj(rel.str("board_id"));
            if (b == null && other != null) {
                b = channel(c, me, other);
                rel.put("board_id", b.id);
                c.changed(me, rel, "UPDATE");
            }
            r.done(Core.obj("board_id", b == null ? null : b.id));
        });
    }

    /**
     * The two become contacts of each other (a confirmed relation on both sides), with their 1:1
     * conversation (the one they have, else a new one) unless withBoard is false; returns it.
     */
    static Store.Obj relate(Core c, Store.Obj me, Store.Obj other, boolean withBoard) throws JSONException {
        Store.Item mine = relationTo(me, other.id);
        Store.Obj b = c.store.obj(mine == null ? null : mine.str("board_id"));
        if (b == null && withBoard) {
            b = channel(c, me, other);
        }
        for (Store.Obj[] pair : new Store.Obj[][]{{me, other}, {other, me}}) {
            Store.Item rel = relationTo(pair[0], pair[1].id);
            boolean added = rel == null;
            if (added) {
                rel = c.store.addItem(pair[0], "relations", c.store.newId("RL"));
            }
            Store.Item u = pair[1].self();
            rel.put("user_id", pair[1].id).put("relation_status", CONFIRMED).put("board_id", b == null ? null : b.id);
            for (String k : new String[]{"name", "first_name", "last_name", "email", "phone_number", "unique_id",
                    "user_group_id", "org_name", "user_type"}) {
                rel.put(k, u.props.get(k));
            }
            c.changed(pair[0], rel, added ? "ADD" : "UPDATE");
        }
        return b;
    }

    /** The person a request names by email, phone number or unique id; a new user by an email or phone number no one has. */
    private static Store.Obj person(Core c, Core.Req r) {
        for (Store.Obj u : c.store.all("user")) {
            Store.Item p = u.self();
            if (r.str("unique_id") != null && r.str("unique_id").equals(p.str("unique_id"))
                    || r.str("phone_number") != null && r.str("phone_number").equals(p.str("phone_number"))
                    || r.str("email") != null && r.str("email").equalsIgnoreCase(p.str("email"))) {
                return u;
            }
        }
        if (r.str("email") == null && r.str("phone_number") != null) {
            Store.Obj u = c.store.create(c.store.newId("U"), "user");
            u.self().put("id", u.id).put("user_id", u.id).put("unique_id", u.id).put("phone_number", r.str("phone_number"))
                    .put("created_time", System.currentTimeMillis());
            return u;
        }
        return r.str("email") == null ? null : Boards.userByEmail(c, r.str("email"));
    }

    /** The client a social connection names; one known by an address alone takes the names sent. */
    private static Store.Obj socialClient(Core c, Core.Req r) {
        Store.Obj u = c.store.obj(r.str("user_id"));
        String email = r.str("email") == null || r.str("email").isEmpty() ? null : r.str("email");
        String phone = r.str("phone_num");
        for (Store.Obj known : u == null ? c.store.all("user") : java.util.List.<Store.Obj>of()) {
            if (phone != null && phone.equals(known.self().str("phone_number"))
                    || email != null && email.equalsIgnoreCase(known.self().str("email"))) {
                u = known;
            }
        }
        if (u == null && (email != null || phone != null)) {
            u = c.store.create(c.store.newId("U"), "user");
            u.self().put("id", u.id).put("user_id", u.id).put("unique_id", u.id).put("email", email)
                    .put("phone_number", phone).put("user_type", 120).put("org_id", c.orgId)
                    .put("created_time", System.currentTimeMillis());
        }
        if (u != null && (u.self().str("name") == null || u.self().str("name").isEmpty())) {
            for (String k : new String[]{"name", "first_name", "last_name"}) {
                u.self().put(k, r.opt(k));
            }
        }
        return u;
    }

    /** The user's social channel of that type with that person, or null. */
    private static Store.Obj socialChannel(Core c, Store.Obj me, String userId, int type) {
        for (Store.Item ub : me.list("boards")) {
            Store.Obj b = c.store.obj(ub.str("board_id"));
            if (b != null && Store.asLong(b.self().props.get("social_type")) == type && type != 0
                    && Boards.member(b, userId) != null) {
                return b;
            }
        }
        return null;
    }

    /** The user whose invitation link token or quick-connect token this is, or who was invited by this org invitation token. */
    static Store.Obj tokenHolder(Core c, String token) {
        for (Store.Obj u : token == null ? java.util.List.<Store.Obj>of() : c.store.all("user")) {
            if (token.equals(u.self().str("qr_token")) || token.equals(u.self().str("invitation_token"))
                    || token.equals(u.self().str("org_invitation_token"))) {
                return u;
            }
        }
        return null;
    }

    /** The user's card as the org's member (an item of the org, by user id; status 30: joined). */
    private static void orgMember(Core c, Store.Obj u) throws JSONException {
        Store.Obj org = c.store.obj(c.orgId);
        Store.Item m = org.item(u.id);
        if (m == null) {
            m = c.store.addItem(org, "group_users", u.id);
        }
        m.putAll(Lists.row(u.self()), "id").put("user_id", u.id).put("status", 30);
    }

    private static Store.Item relationTo(Store.Obj me, String userId) {
        for (Store.Item rel : me.list("relations")) {
            if (userId.equals(rel.str("user_id"))) {
                return rel;
            }
        }
        return null;
    }

    /**
     * The 1:1 workspace of a relation, owned by its internal user: a client's peer is the owner
     * (BinderUtil.getRelationPeer), an internal user is the owner (RelationManager.isSelfInRelation).
     */
    private static Store.Obj channel(Core c, Store.Obj me, Store.Obj other) throws JSONException {
        Store.Obj b = c.store.create(c.store.newId("B"), "board");
        long now = System.currentTimeMillis();
        Store.Obj owner = "120".equals(me.self().str("user_type")) ? other : me;
        Store.Obj peer = owner == me ? other : me;
        b.self().put("id", b.id).put("is_relation", true).put("owner", owner.id).put("created_time", now)
                .put("updated_time", now);
        Boards.addMember(c, b, owner, Boards.OWNER);
        Boards.userBoard(c, b, owner).put("is_relation", true);
        Boards.addMember(c, b, peer, Boards.EDITOR);
        Boards.userBoard(c, b, peer).put("is_relation", true);
        Boards.addFeed(c, b, me.id, Boards.FEED_BOARD_CREATED);
        return b;
    }
}
