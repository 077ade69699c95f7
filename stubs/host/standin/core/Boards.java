package standin.core;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in core, part 3: workspaces (boards). A board is an object with its members (list
 * "users"), its feeds ("feeds") and their comments ("comments"); each member's user object holds a
 * user board for it (list "boards"), which is what the timeline shows (request types sent by
 * app.binder.UserBindersInteractorImpl, app.collab.UserBinderCache and BinderFeedsInteractor); a change of
 * the board's name or members is copied to every member's user board (the name to his action items in it
 * too) and pushed to its subscribers.
 * Conversations are boards marked "isconversation"; pinned items are the board's "pins" (a pinned item's flow is
 * bookmarked while the pin lasts).
 * <p>
 * A message has its own flow, where its replies are kept (CREATE_COMMENT with original_comment); a
 * deleted message leaves the chat (DELETE_COMMENT). CREATE_BOARD gives each workspace its mail-in
 * address (email_address, board id@server domain) and its anonymous_token (its view token, which the
 * integration clients send with the board's id); a temp board (is_temp: an action's draft, a sent
 * e-sign file's edit copy) has a user board of the board's own id. A conversation of the user and one
 * other person is a 1:1 conversation (board type 500). A member given type 300 becomes the workspace's
 * owner, the former owner an editor; a member leaves a conversation by its board (DELETE_USERBOARD with
 * board_id). ACCEPT_BOARD takes a /ws join link's password (Core.joinLink); LOOKUP_SHORT_URL resolves
 * the server's short links (Core.shortLink). GET_COMMENT_ROSTER answers who has read a feed, or, for a
 * meeting chat's message (comment_id), its sender's roster in the meeting's session.
 */
final class Boards {

    /**
     * Feed types, as app.feed.model.DecoratedFeed reads them: 100 the board's start, 102 a message
     * (its "board_comment", as BinderFeedsInteractor marks a message still being sent).
     */
    static final int FEED_BOARD_CREATED = 100;
    static final int FEED_COMMENT = 102;
    /** 500: members added (effected_users: their member ids), as ActivityTextFormatter words it. */
    static final int FEED_MEMBERS_ADDED = 500;
    /** Member access types (BoardUserGroup / PagerPresenter): 300 owner, 200 editor. */
    static final int OWNER = 300;
    static final int EDITOR = 200;

    private Boards() {
    }

    static void install(Core c) {
        c.handlers.put("CREATE_BOARD", r -> {
            Store.Obj me = c.store.obj(c.userId);
            if (me == null) {
                r.fail(401, "not signed in");
                return;
            }
            Store.Obj b = c.store.create(c.store.newId("B"), "board");
            long now = System.currentTimeMillis();
            b.self().put("id", b.id).put("name", r.str("name")).put("description", r.str("description"))
                    .put("type", r.opt("type")).put("is_restricted", r.opt("is_restricted"))
                    .put("istemp", r.opt("is_temp")).put("is_template", r.opt("is_template")).put("owner", me.id)
                    .put("board_type", r.opt("board_type"))
                    .put("created_time", now).put("updated_time", now);
            // the workspace's own mail-in address on the server's domain (Board.getEmailAddress: the settings' email row)
            b.self().put("email_address", b.id.toLowerCase() + "@" + c.domain);
            // its anonymous view token, which the integrations take with the board's id (Board.getAnonymousToken)
            b.self().put("anonymous_token", c.store.newId("AT") + "-" + java.util.UUID.randomUUID());
            addMember(c, b, me, OWNER);
            JSONArray teams = r.data.optJSONArray("teams");
            for (int k = 0; teams != null && k < teams.length(); k++) {
                Store.Obj team = c.store.obj(teams.optString(k));
                if (team != null && "group".equals(team.type) && !team.id.equals(c.orgId)) {
                    addTeam(c, b, team);
                }
            }
            Workflows.created(c, b, r.data);
            // A temp workspace (an action's draft, a sent e-sign file's edit copy): its user board takes the board's
            // id, as callers read the answer's id both as the board (fetchBinderById) and as their user board.
            boolean temp = Store.asBool(r.opt("is_temp"));
            Store.Item ub = userBoard(c, b, me, temp ? b.id : c.store.newId("UB"));
            addFeed(c, b, me.id, FEED_BOARD_CREATED);
            r.done(Core.obj("id", ub.id, "board_id", b.id));
        });
        c.handlers.put("BOARD_INVITE", r -> {
            Store.Obj b = c.store.obj(r.objectId);
            if (b == null || member(b, c.userId) == null) {
                r.fail(404, "board not found");
                return;
            }
            int access = r.data.optInt("access_type", EDITOR);
            JSONArray added = new JSONArray();
            JSONArray ids = r.data.optJSONArray("user_ids");
            for (int k = 0; ids != null && k < ids.length(); k++) {
                Store.Obj u = c.store.obj(ids.getString(k));
                if (u != null && member(b, u.id) == null) {
                    added.put(addMember(c, b, u, access).id);
                    userBoard(c, b, u);
                    invited(c, b, u);
                }
            }
            JSONArray emails = r.data.optJSONArray("emails");
            for (int k = 0; emails != null && k < emails.length(); k++) {
                Store.Obj u = userByEmail(c, emails.getString(k));
                if (member(b, u.id) == null) {
                    added.put(addMember(c, b, u, access).id);
                    userBoard(c, b, u).put("status", 10);
                    invited(c, b, u);
                }
            }
            if (added.length() > 0) {
                addFeed(c, b, c.userId, FEED_MEMBERS_ADDED, "effected_users", added); // "X added Y" in the chat
            }
            r.done(null);
        });
        // Changes to a workspace (BinderInteractor): a member (item_id = its "users" item) is removed
        // (is_deleted: the member and its user board go) or gets another access type (type) or
        // owner delegation (is_owner_delegate); a member named by user_id gets a role; without a
        // member, the fields sent are the board's own settings.
        c.handlers.put("UPDATE_BOARD", r -> {
            Store.Obj b = c.store.obj(r.objectId);
            if (b == null || member(b, c.userId) == null) {
                r.fail(404, "board not found");
                return;
            }
            if (r.data.has("join_status")) {
                Sessions.setJoinStatus(c, b, r);
                return;
            }
            boolean named = r.itemId != null || r.str("user_id") != null;
            Store.Item m = r.itemId != null ? b.item(r.itemId) : named ? member(b, r.str("user_id")) : null;
            if (named && (m == null || !"users".equals(m.list))) {
                r.fail(404, "member not found");
                return;
            }
            if (m == null) {
                b.self().putAll(r.data).put("updated_time", System.currentTimeMillis());
            } else if (r.data.optBoolean("is_deleted")) {
                c.store.removeItem(b, m.id);
                c.changed(b, m, "DELETE");
                Store.Obj u = c.store.obj(m.str("user_id"));
                Store.Item ub = u == null ? null : userBoardOf(u, b.id);
                if (ub != null) {
                    c.store.removeItem(u, ub.id);
                    c.changed(u, ub, "DELETE");
                }
                b.self().put("total_members", b.list("users").size());
            } else {
                if (r.data.optInt("type") == OWNER && !m.str("user_id").equals(b.self().str("owner"))) {
                    // the ownership moves to that member: the former owner stays on as an editor
                    Store.Item former = member(b, b.self().str("owner"));
                    if (former != null) {
                        former.put("access_type", EDITOR).put("is_owner", false);
                        ownerChanged(c, b, former, EDITOR, false);
                        c.changed(b, former, "UPDATE");
                    }
                    b.self().put("owner", m.str("user_id"));
                    m.put("is_owner", true);
                    ownerChanged(c, b, m, OWNER, true);
                }
                if (r.data.has("type")) {
                    m.put("access_type", r.opt("type"));
                }
                m.putAll(r.data, "type", "user_id");
                c.changed(b, m, "UPDATE");
            }
            boardChanged(c, b);
            r.done(null);
        });
        // A share link of a workspace: a new "view_tokens" item of the board with its token
        // (RETRIEVE_LIST view_tokens lists it).
        c.handlers.put("CREATE_BOARD_VIEW_TOKEN", r -> {
            Store.Obj b = c.store.obj(r.objectId);
            if (b == null || member(b, c.userId) == null) {
                r.fail(404, "board not found");
                return;
            }
            Store.Item t = c.store.addItem(b, "view_tokens", c.store.newId("VT"));
            t.put("token", b.id + "-" + t.id).put("sequence", b.list("view_tokens").size())
                    .put("creator", member(b, c.userId).id).put("created_time", System.currentTimeMillis());
            c.changed(b, t, "ADD");
            r.done(Core.obj("view_token", t.str("token")));
        });
        // The server's short links (one the admin console hands out for a client-initiated flow,
        // Core.addClientInitiatedFlow): the org's "short_urls" items {url, redirect_url}; the long link.
        c.handlers.put("LOOKUP_SHORT_URL", r -> {
            Store.Obj org = c.store.obj(c.orgId);
            for (Store.Item link : org == null ? new java.util.ArrayList<Store.Item>() : org.list("short_urls")) {
                if (link.str("url").equals(r.str("url"))) {
                    r.done(Core.obj("redirect_url", link.str("redirect_url")));
                    return;
                }
            }
            r.fail(404, "no such short link");
        });
        // A copy of a workspace (name and description) with the signed-in user as its owner; the
        // app invites the members of the copy itself. With its transactions (duplicate_with_transactions)
        // of the types filter_types names, "todo": its to-dos (Todos.duplicate).
        c.handlers.put("DUPLICATE_BOARD", r -> {
            Store.Obj me = c.store.obj(c.userId);
            Store.Obj from = c.store.obj(r.str("id"));
            if (me == null) {
                r.fail(401, "not signed in");
                return;
            }
            if (from == null || !"board".equals(from.type) || member(from, me.id) == null) {
                r.fail(404, "board not found");
                return;
            }
            Store.Obj b = c.store.create(c.store.newId("B"), "board");
            long now = System.currentTimeMillis();
            String name = r.str("name") != null ? r.str("name") : from.self().str("name");
            b.self().put("id", b.id).put("name", name).put("description", from.self().props.get("description"))
                    .put("type", from.self().props.get("type")).put("owner", me.id).put("created_time", now)
                    .put("updated_time", now);
            addMember(c, b, me, OWNER);
            Store.Item ub = userBoard(c, b, me);
            addFeed(c, b, me.id, FEED_BOARD_CREATED);
            if (Store.asBool(r.opt("duplicate_with_transactions")) && r.str("filter_types") != null
                    && java.util.Arrays.asList(r.str("filter_types").split(",")).contains("todo")) {
                Todos.duplicate(c, from, b, member(b, me.id), Store.asBool(r.opt("set_assignee_to_owner")));
            }
            r.done(Core.obj("id", ub.id, "board_id", b.id));
        });
        // Who of the board's members has read up to a feed: its actor, and whoever cleared the
        // workspace's unread badge after it came. For a meeting chat's message (comment_id): the
        // session's roster of its sender (roster_id), as the chat's FileEntity.getRoster reads it; the
        // core holds the meeting's comments and rosters (the chat's open lists) and answers at once.
        c.handlers.put("GET_COMMENT_ROSTER", r -> {
            Store.Obj b = c.store.obj(r.objectId);
            if (r.str("comment_id") != null) {
                Store.Item comment = b == null ? null : b.item(r.str("comment_id"));
                Store.Item actor = comment == null || !"comments".equals(comment.list) ? null : b.item(comment.str("actor"));
                for (String list : new String[]{"rosters", "left_rosters"}) {
                    for (Store.Item roster : actor == null ? List.<Store.Item>of() : b.list(list)) {
                        if (actor.str("user_id") != null && actor.str("user_id").equals(roster.str("user_id"))) {
                            r.now(Core.obj("roster_id", roster.id));
                            return;
                        }
                    }
                }
                r.refuse(404, "roster not found");
                return;
            }
            Store.Item feed = b == null ? null : b.item(r.itemId != null ? r.itemId : r.str("feed_id"));
            if (feed == null || !"feeds".equals(feed.list)) {
                r.fail(404, "feed not found");
                return;
            }
            long sequence = Store.asLong(feed.props.get("feed_sequence"));
            JSONArray users = new JSONArray();
            for (Store.Item m : b.list("users")) {
                Store.Obj u = c.store.obj(m.str("user_id"));
                Store.Item ub = u == null ? null : userBoardOf(u, b.id);
                boolean actor = m.id.equals(feed.str("actor"));
                boolean read = actor || ub != null && Store.asLong(ub.props.get("read_feed_sequence")) >= sequence;
                users.put(Core.obj("id", m.id, "is_read", read,
                        "timestamp", actor ? feed.props.get("created_time") : read ? ub.props.get("read_time") : null));
            }
            r.done(Core.obj("users", users));
        });
        // Pinned messages and files of a workspace: its "pins" items.
        c.handlers.put("CREATE_PIN", r -> {
            Store.Obj b = c.store.obj(r.objectId);
            Store.Item item = b == null ? null : b.item(r.str("base_object"));
            if (item == null || member(b, c.userId) == null) {
                r.fail(404, "object not found");
                return;
            }
            if (pin(b, item.id) == null) {
                Store.Item p = c.store.addItem(b, "pins", c.store.newId("PN"));
                // a pinned message names the feed that posted it (the chat's place the bookmark goes back to)
                Store.Item posted = b.list("feeds").stream().filter(f -> item.id.equals(f.str("board_comment")))
                        .findFirst().orElse(null);
                p.put("base_object_type", r.str("base_object_type")).put("base_object", item.id)
                        .put("feed", "feeds".equals(item.list) ? item.id : posted == null ? null : posted.id)
                        .put("creator", member(b, c.userId).id)
                        .put("created_time", System.currentTimeMillis());
                c.changed(b, p, "ADD");
                // The pinned object names its pin (bookmark_id: the items' Bookmark / Remove bookmark).
                item.put("bookmark_id", p.id);
                c.changed(b, item, "UPDATE");
                flowBookmarked(c, b, item.id, true);
            }
            r.done(null);
        });
        c.handlers.put("DELETE_PIN", r -> {
            Store.Obj b = c.store.obj(r.objectId);
            Store.Item p = b == null ? null : pin(b, r.str("base_object"));
            if (p == null) {
                r.fail(404, "pin not found");
                return;
            }
            c.store.removeItem(b, p.id);
            c.changed(b, p, "DELETE");
            Store.Item item = b.item(r.str("base_object"));
            if (item != null) {
                item.put("bookmark_id", null);
                c.changed(b, item, "UPDATE");
            }
            flowBookmarked(c, b, r.str("base_object"), false);
            r.done(null);
        });
        // A conversation: a workspace of the signed-in user and the people asked for, without a
        // name, marked "isconversation" in each member's timeline (board type 500 when 1:1).
        c.handlers.put("CREATE_CONVERSATION", r -> {
            Store.Obj me = c.store.obj(c.userId);
            if (me == null) {
                r.fail(401, "not signed in");
                return;
            }
            Store.Obj b = c.store.create(c.store.newId("B"), "board");
            long now = System.currentTimeMillis();
            b.self().put("id", b.id).put("isconversation", true).put("owner", me.id).put("created_time", now)
                    .put("updated_time", now);
            // with one other person (not the AI assistant) it is a 1:1 conversation: a direct board, type 500
            List<Store.Obj> people = invitees(c, r, true);
            if (people.stream().map(u -> u.id).filter(id -> !id.equals(me.id)).distinct().count() == 1
                    && people.stream().noneMatch(u -> Store.asBool(u.self().props.get("is_ai_bot")))) {
                b.self().put("board_type", 500);
            }
            addMember(c, b, me, OWNER);
            Store.Item ub = userBoard(c, b, me).put("isconversation", true);
            for (Store.Obj u : people) {
                if (member(b, u.id) == null) {
                    addMember(c, b, u, EDITOR);
                    userBoard(c, b, u).put("isconversation", true);
                }
                // a conversation with the org's AI assistant is an AI conversation (board type 1000)
                if (Store.asBool(u.self().props.get("is_ai_bot"))) {
                    b.self().put("board_type", 1000).put("is_ai_conversation", true);
                    ub.put("board_type", 1000).put("is_ai_conversation", true);
                }
            }
            addFeed(c, b, me.id, FEED_BOARD_CREATED);
            r.done(Core.obj("id", ub.id, "board_id", b.id));
        });
        // The user's conversations whose other members are exactly the people asked for.
        c.handlers.put("GET_CONVERSATION", r -> {
            Store.Obj me = c.store.obj(r.objectId);
            if (me == null) {
                r.fail(404, "object not found");
                return;
            }
            List<Store.Obj> people = invitees(c, r, false);
            java.util.Set<String> wanted = new java.util.HashSet<>();
            for (Store.Obj u : people == null ? List.<Store.Obj>of() : people) {
                wanted.add(u.id);
            }
            wanted.add(me.id);
            JSONArray boards = new JSONArray();
            for (Store.Item ub : me.list("boards")) {
                Store.Obj b = c.store.obj(ub.str("board_id"));
                java.util.Set<String> members = new java.util.HashSet<>();
                for (Store.Item m : b == null ? List.<Store.Item>of() : b.list("users")) {
                    members.add(m.str("user_id"));
                }
                if (people != null && Store.asBool(ub.props.get("isconversation")) && members.equals(wanted)) {
                    boards.put(Core.obj("id", ub.id));
                }
            }
            r.done(Core.obj("boards", boards));
        });
        // The invited user joins: the invitation (status 10) becomes membership. A user who was not
        // invited joins with the workspace's password (invite_code, its join link's; a wrong one is 120).
        c.handlers.put("ACCEPT_BOARD", r -> {
            Store.Obj me = c.store.obj(c.userId);
            Store.Obj b = c.store.obj(r.str("id"));
            Store.Item m = b == null || me == null ? null : member(b, me.id);
            String code = b == null ? null : b.self().str("invite_code");
            if (m == null && code != null && r.str("invite_code") != null) {
                if (!code.equals(r.str("invite_code"))) {
                    r.fail(120, "wrong password");
                    return;
                }
                m = addMember(c, b, me, EDITOR);
                userBoard(c, b, me);
            }
            Store.Item ub = m == null ? null : userBoardOf(me, b.id);
            if (ub == null) {
                r.fail(404, "no invitation to that board");
                return;
            }
            m.put("status", 0);
            ub.put("status", 0).put("accepted_time", System.currentTimeMillis());
            c.changed(me, ub, "UPDATE");
            boardChanged(c, b);
            r.done(null);
        });
        c.handlers.put("UPDATE_NOTIFICATION_LEVEL", r -> {
            Store.Obj u = c.store.obj(r.objectId);
            Store.Item ub = u == null ? null : u.item(r.itemId);
            if (ub == null || !"boards".equals(ub.list)) {
                r.fail(404, "user board not found");
                return;
            }
            ub.put("push_notification_level", r.opt("push_notification_level"));
            c.changed(u, ub, "UPDATE");
            r.done(null);
        });
        // The user's favourite (bookmarked) workspaces: a flag on the user board (item_id).
        Core.Handler favorite = r -> {
            Store.Obj u = c.store.obj(r.objectId);
            Store.Item ub = u == null ? null : u.item(r.itemId);
            if (ub == null || !"boards".equals(ub.list)) {
                r.fail(404, "user board not found");
                return;
            }
            ub.put("is_favorite", "FAVORITE_BOARD".equals(r.type));
            c.changed(u, ub, "UPDATE");
            r.done(null);
        };
        c.handlers.put("FAVORITE_BOARD", favorite);
        c.handlers.put("UNFAVORITE_BOARD", favorite);
        c.handlers.put("SET_BOARD_ACTIVE_STATUS", r -> {
            Store.Obj u = c.store.obj(r.objectId);
            Store.Item ub = u == null || r.str("board_id") == null ? null : userBoardOf(u, r.str("board_id"));
            if (ub == null) {
                r.fail(404, "user board not found");
                return;
            }
            ub.put("is_active", r.opt("is_active"));
            c.changed(u, ub, "UPDATE");
            r.done(null);
        });
        c.handlers.put("RETRIEVE_TIMELINE_V1", r -> {
            Store.Obj u = c.store.obj(r.objectId);
            if (u == null) {
                r.refuse(404, "object not found");
                return;
            }
            if (r.subscribe()) {
                c.subs.put(r.id, new Core.Sub(r.id, r.handle, "LIST", u.id, "boards", null));
            }
            r.now(Lists.read(u, "boards", null));
        });
        // Older pages of the timeline: the timeline subscription already holds every user board.
        c.handlers.put("READ_USERBOARD_BY_PAGINATION", r -> r.done(Core.obj("boards", new JSONArray())));
        c.handlers.put("READ_ARCHIVED_USERBOARD_BY_PAGINATION", r -> {
            Store.Obj u = c.store.obj(r.objectId);
            JSONArray boards = new JSONArray();
            for (Store.Item ub : u == null ? List.<Store.Item>of() : u.list("boards")) {
                if (Store.asBool(ub.props.get("is_archive"))) {
                    boards.put(Core.obj("item_id", ub.id, "board_id", ub.str("board_id")));
                }
            }
            r.done(Core.obj("boards", boards, "next_page_start", 0));
        });
        c.handlers.put("QUERY_USERBOARDS", r -> {
            Store.Obj u = c.store.obj(r.objectId);
            JSONArray wanted = r.data.optJSONArray("board_ids");
            JSONArray boards = new JSONArray();
            List<Store.Item> ubs = new ArrayList<>();
            for (String list : new String[]{"boards", "sr_boards", "acd_boards"}) {
                ubs.addAll(u == null ? List.<Store.Item>of() : u.list(list));  // service requests and live chats too
            }
            for (Store.Item ub : ubs) {
                for (int k = 0; wanted != null && k < wanted.length(); k++) {
                    if (wanted.getString(k).equals(ub.str("board_id"))) {
                        boards.put(Core.obj("item_id", ub.id, "board_id", ub.str("board_id")));
                    }
                }
            }
            r.done(Core.obj("boards", boards));
        });
        c.handlers.put("USER_CLEAR_USERBOARD_UNREAD_BADGE", r -> {
            Store.Obj u = c.store.obj(r.objectId);
            Store.Item ub = u == null ? null : u.item(r.str("userboard_id"));
            if (ub == null) {
                r.fail(404, "user board not found");
                return;
            }
            read(c, u, ub);
            r.done(null);
        });
        c.handlers.put("USER_BATCH_CLEAR_USERBOARD_UNREAD_BADGE", r -> {
            Store.Obj u = c.store.obj(r.objectId);
            JSONArray ids = r.data.optJSONArray("userboard_ids");
            if (u == null) {
                r.fail(404, "object not found");
                return;
            }
            for (int k = 0; ids != null && k < ids.length(); k++) {
                Store.Item ub = u.item(ids.getString(k));
                if (ub != null && "boards".equals(ub.list)) {
                    read(c, u, ub);
                }
            }
            r.done(null);
        });

        c.handlers.put("USER_QUERY_USERBOARD_BY_BOARD_ID", r -> {
            Store.Obj u = c.store.obj(r.objectId);
            Store.Item ub = u == null || r.str("id") == null ? null : userBoardOf(u, r.str("id"));
            r.done(ub == null ? null : Core.obj("id", ub.id, "board_id", ub.str("board_id")));
        });
        c.handlers.put("QUERY_BOARD_USER", r -> {
            Store.Obj b = c.store.obj(r.objectId);
            Store.Item m = b == null ? null : b.item(r.itemId);
            if (m == null || !"users".equals(m.list)) {
                r.fail(404, "member not found");
                return;
            }
            r.done(Core.obj("user_id", m.str("user_id")));
        });
        c.handlers.put("ARCHIVE_BOARD", r -> {
            Store.Obj u = c.store.obj(r.objectId);
            JSONArray ids = r.data.optJSONArray("boards");
            JSONArray done = new JSONArray();
            for (Store.Item ub : u == null ? List.<Store.Item>of() : u.list("boards")) {
                if (ids != null && (Session.contains(ids, ub.id) || Session.contains(ids, ub.str("board_id")))) {
                    ub.put("is_archive", r.data.optBoolean("is_archive"));
                    c.changed(u, ub, "UPDATE");
                    done.put(ub.id);
                }
            }
            r.done(Core.obj("boards", done));
        });
        c.handlers.put("DELETE_BOARD", r -> {
            Store.Obj b = c.store.obj(r.str("object_id"));
            if (b == null || !"board".equals(b.type) || !c.userId.equals(b.self().str("owner"))) {
                r.fail(403, "only the owner deletes a workspace");
                return;
            }
            b.self().put("is_deleted", true);
            for (Store.Item m : b.list("users")) {
                Store.Obj u = c.store.obj(m.str("user_id"));
                Store.Item ub = u == null ? null : userBoardOf(u, b.id);
                if (ub != null) {
                    c.store.removeItem(u, ub.id);
                    c.changed(u, ub, "DELETE");
                }
            }
            for (Core.Sub s : c.subs("BOARD")) {
                if (b.id.equals(s.objectId)) {
                    c.push(s, Core.obj("is_deleted", true));
                }
            }
            r.done(null);
        });
        // A message's later changes: its text, its deletion, reactions, status.
        c.handlers.put("UPDATE_COMMENT", r -> {
            Store.Obj b = c.store.obj(r.objectId);
            Store.Item comment = b == null ? null : b.item(r.str("comment_id"));
            if (comment == null || !"comments".equals(comment.list)) {
                r.fail(404, "comment not found");
                return;
            }
            for (String k : new String[]{"text", "rich_text", "custom_data", "custom_info"}) {
                if (r.data.has(k)) {
                    comment.put(k, r.data.opt(k));
                }
            }
            if (r.data.optBoolean("is_update_url_preview")) {
                comment.put("url_preview", r.str("url_preview"));
            }
            if (r.data.optBoolean("is_delete_url_preview")) {
                comment.put("url_preview", null);
            }
            comment.put("is_modified", r.data.optBoolean("is_modified", Store.asBool(comment.props.get("is_modified"))))
                    .put("updated_time", System.currentTimeMillis());
            c.changed(b, comment, "UPDATE");
            feedChanged(c, b, comment, "UPDATE");
            r.done(null);
        });
        c.handlers.put("DELETE_COMMENT", r -> {
            Store.Obj b = c.store.obj(r.objectId);
            Store.Item comment = b == null ? null : b.item(r.str("comment_id"));
            if (comment == null || !"comments".equals(comment.list)) {
                r.fail(404, "comment not found");
                return;
            }
            comment.put("is_deleted", true).put("updated_time", System.currentTimeMillis());
            c.changed(b, comment, "UPDATE");
            // The comment's feed goes with it: the chat lists the message no more.
            for (Store.Item f : new java.util.ArrayList<>(b.list("feeds"))) {
                if (comment.id.equals(f.str("board_comment"))) {
                    c.store.removeItem(b, f.id);
                    c.changed(b, f, "DELETE");
                }
            }
            r.done(null);
        });
        c.handlers.put("FEED_SET_REACTION", r -> {
            Store.Obj b = c.store.obj(r.objectId);
            Store.Item feed = b == null ? null : b.item(r.itemId);
            if (feed == null || !"feeds".equals(feed.list)) {
                r.fail(404, "feed not found");
                return;
            }
            // Each member keeps one entry: the text sent is all of that member's reactions
            // (ActivityTextFormatter.toggleReaction); an empty one takes them back.
            String had = feed.str("all_reactions");
            JSONArray old = new JSONArray(had == null || had.isEmpty() ? "[]" : had);
            JSONArray now = new JSONArray();
            for (int k = 0; k < old.length(); k++) {
                org.json.JSONObject one = old.getJSONObject(k);
                if (!c.userId.equals(one.optString("actor_user_id"))) {
                    now.put(one);
                }
            }
            if (r.str("text") != null && !r.str("text").isEmpty()) {
                now.put(Core.obj("text", r.str("text"), "actor_user_id", c.userId, "timestamp", System.currentTimeMillis()));
            }
            feed.put("all_reactions", now.toString());
            c.changed(b, feed, "UPDATE");
            r.done(null);
        });
        c.handlers.put("FEED_SET_STATUS", r -> {
            Store.Obj b = c.store.obj(r.objectId);
            Store.Item feed = b == null ? null : b.item(r.itemId);
            if (feed == null || !"feeds".equals(feed.list)) {
                r.fail(404, "feed not found");
                return;
            }
            feed.put("status", r.opt("status"));
            c.changed(b, feed, "UPDATE");
            r.done(null);
        });
        // The board itself, kept open while a workspace screen shows it (app.binder.BinderInteractor).
        c.handlers.put("SUBSCRIBE_BOARD", r -> {
            Store.Obj b = c.store.obj(r.objectId);
            if (b == null || !"board".equals(b.type)) {
                r.refuse(404, "board not found");
                return;
            }
            c.subs.put(r.id, new Core.Sub(r.id, r.handle, "BOARD", b.id, null, null));
            r.now(null);
        });
        // Ends a board subscription: the one of this request id, else this instance's ones of the board.
        c.handlers.put("UNSUBSCRIBE_BOARD", r -> {
            if (c.subs.remove(r.id) == null) {
                c.subs.values().removeIf(s -> s.handle == r.handle && "BOARD".equals(s.kind)
                        && s.objectId.equals(r.objectId));
            }
            r.done(null);
        });
        c.handlers.put("RETRIEVE_BOARD_FEEDS_V1", r -> {
            Store.Obj b = c.store.obj(r.objectId);
            if (b == null) {
                r.refuse(404, "object not found");
                return;
            }
            if (r.subscribe()) {
                c.subs.put(r.id, new Core.Sub(r.id, r.handle, "LIST", b.id, "feeds", null));
            }
            r.now(Core.ids(b.list("feeds")));
        });
        // A page of a board's feeds around the feed of sequence start_feed (0: after the newest): up to
        // prev_count before it, that feed, and up to next_count after it ({feeds: [{id}...]}).
        c.handlers.put("GET_FEEDS_BY_PAGINATION", r -> {
            Store.Obj b = c.store.obj(r.objectId);
            if (b == null) {
                r.refuse(404, "object not found");
                return;
            }
            long start = r.data.optLong("start_feed", 0);
            int prev = r.data.optInt("prev_count", 0);
            int next = r.data.optInt("next_count", 0);
            List<Store.Item> before = new java.util.ArrayList<>();
            List<Store.Item> page = new java.util.ArrayList<>();
            for (Store.Item f : b.list("feeds")) {
                long seq = Store.asLong(f.props.get("feed_sequence"));
                if (start == 0 || seq < start) {
                    before.add(f);
                } else if (seq == start || next-- > 0) {
                    page.add(f);
                }
            }
            page.addAll(0, before.subList(Math.max(0, before.size() - prev), before.size()));
            JSONArray feeds = new JSONArray();
            for (Store.Item f : page) {
                feeds.put(Core.obj("id", f.id));
            }
            r.done(Core.obj("feeds", feeds));
        });
        // Someone types in a workspace: its other open screens hear who (BinderInteractor).
        c.handlers.put("UPDATE_BOARD_USER_TYPING", r -> {
            Store.Obj b = c.store.obj(r.objectId);
            Store.Item m = b == null ? null : member(b, c.userId);
            if (m == null) {
                r.fail(404, "board not found");
                return;
            }
            for (Core.Sub s : c.subs("BOARD")) {
                if (b.id.equals(s.objectId) && s.handle != r.handle) {
                    c.push(s, Core.obj("typing_user", m.id, "timestamp", System.currentTimeMillis()));
                }
            }
            r.done(null);
        });
        c.handlers.put("CREATE_COMMENT", r -> comment(c, r, r.objectId));
        // A message sent to a board from outside it (to_board_id), e.g. forwarded.
        c.handlers.put("CREATE_INSTANT_COMMENT", r -> comment(c, r, r.str("to_board_id")));
        // A voice message: its recording stays where the app put it (path), with its duration.
        c.handlers.put("UPLOAD_COMMENT", r -> comment(c, r, r.objectId));
    }

    private static void comment(Core c, Core.Req r, String boardId) {
        Store.Obj b = c.store.obj(boardId);
        if (b == null || member(b, c.userId) == null) {
            r.fail(404, "board not found");
            return;
        }
        Store.Item comment = c.store.addItem(b, "comments", c.store.newId("C"));
        comment.put("text", r.str("text")).put("rich_text", r.str("rich_text"))
                .put("rich_text_format", r.opt("rich_text_format")).put("url_preview", r.str("url_preview"))
                .put("custom_data", r.str("custom_data")).put("custom_info", r.str("custom_info"))
                .put("original_comment", r.str("original_comment")).put("actor", member(b, c.userId).id)
                .put("original_file", r.str("original_file")) // a comment on a file (its details' conversation)
                .put("original_transaction", r.str("original_transaction")) // on an action (its details page)
                .put("original_signature", r.str("original_signature")) // on an e-sign file (its details page)
                .put("created_time", System.currentTimeMillis()).put("updated_time", System.currentTimeMillis());
        if (r.str("path") != null) {
            comment.put("has_media", true).put("resource_path", r.str("path")).put("media_duration", r.opt("duration"));
        }
        c.changed(b, comment, "ADD");
        // a reply in a message's thread names that message (its flow's activities are the feeds about it)
        Store.Item feed = addFeed(c, b, c.userId, FEED_COMMENT, "board_comment", comment.id,
                "original_comment", r.str("original_comment"), "original_file", r.str("original_file"),
                "original_transaction", r.str("original_transaction"), "original_signature", r.str("original_signature"));
        Mentions.mentioned(c, b, feed, r.data.optJSONArray("mentioned_user_ids"));
        r.done(Core.obj("feed_id", feed.id, "comment_id", comment.id));
    }

    /** The user with that email; one who has no account yet is created as invited, by email alone. */
    static Store.Obj userByEmail(Core c, String email) {
        for (Store.Obj u : c.store.all("user")) {
            if (email.equalsIgnoreCase(u.self().str("email"))) {
                return u;
            }
        }
        Store.Obj u = c.store.create(c.store.newId("U"), "user");
        u.self().put("id", u.id).put("user_id", u.id).put("unique_id", u.id).put("email", email)
                .put("created_time", System.currentTimeMillis());
        return u;
    }

    /**
     * The people a request names by user id, email or unique id; who has no account yet is made by
     * email when creating, else the answer is null (no one by that email).
     */
    static List<Store.Obj> invitees(Core c, Core.Req r, boolean create) throws org.json.JSONException {
        List<Store.Obj> out = new java.util.ArrayList<>();
        JSONArray ids = r.data.optJSONArray("user_ids");
        for (int k = 0; ids != null && k < ids.length(); k++) {
            Store.Obj u = c.store.obj(ids.getString(k));
            if (u != null && "user".equals(u.type)) {
                out.add(u);
            }
        }
        JSONArray emails = r.data.optJSONArray("emails");
        for (int k = 0; emails != null && k < emails.length(); k++) {
            Store.Obj u = create ? userByEmail(c, emails.getString(k)) : null;
            for (Store.Obj known : create ? List.<Store.Obj>of() : c.store.all("user")) {
                if (emails.getString(k).equalsIgnoreCase(known.self().str("email"))) {
                    u = known;
                }
            }
            if (u != null) {
                out.add(u);
            } else {
                return null;
            }
        }
        JSONArray unique = r.data.optJSONArray("unique_ids");
        for (int k = 0; unique != null && k < unique.length(); k++) {
            for (Store.Obj u : c.store.all("user")) {
                if (unique.getString(k).equals(u.self().str("unique_id"))) {
                    out.add(u);
                }
            }
        }
        return out;
    }

    /** The user has read the board up to its last feed. */
    static void read(Core c, Store.Obj user, Store.Item ub) {
        ub.put("feed_unread_count", 0).put("read_feed_sequence", ub.props.get("feed_sequence"))
                .put("read_time", System.currentTimeMillis());
        c.changed(user, ub, "UPDATE");
    }

    /** The flow of a pinned object is bookmarked while the pin lasts (is_bookmarked: the chat menu's Bookmark / Remove bookmark). */
    private static void flowBookmarked(Core c, Store.Obj board, String baseObject, boolean bookmarked) {
        for (Store.Item f : board.list("flows")) {
            if (baseObject.equals(f.str("base_object"))) {
                f.put("is_bookmarked", bookmarked);
                c.changed(board, f, "UPDATE");
            }
        }
    }

    static Store.Item pin(Store.Obj board, String baseObject) {
        for (Store.Item p : board.list("pins")) {
            if (p.str("base_object").equals(baseObject)) {
                return p;
            }
        }
        return null;
    }

    /** The board the request is about, when the signed-in user is one of its members; else answers 404. */
    static Store.Obj board(Core c, Core.Req r) {
        Store.Obj b = c.store.obj(r.objectId);
        if (b == null || !"board".equals(b.type) || member(b, c.userId) == null) {
            r.fail(404, "board not found");
            return null;
        }
        return b;
    }

    static Store.Item member(Store.Obj board, String userId) {
        for (Store.Item m : board.list("users")) {
            if (m.str("user_id") != null && m.str("user_id").equals(userId)) {
                return m;
            }
        }
        return null;
    }

    /** Adds a user to a board as a member, with the user's name and email as the board shows them. */
    static Store.Item addMember(Core c, Store.Obj board, Store.Obj user, int accessType) {
        Store.Item m = c.store.addItem(board, "users", c.store.newId("M"));
        Store.Item u = user.self();
        for (String k : new String[]{"name", "first_name", "last_name", "email", "org_id", "user_type", "is_bot", "is_ai_bot"}) {
            m.put(k, u.props.get(k));
        }
        m.put("user_id", user.id).put("access_type", accessType).put("is_owner", accessType == OWNER).put("status", 0)
                .put("created_time", System.currentTimeMillis());
        board.self().put("total_members", board.list("users").size());
        boardChanged(c, board);
        return m;
    }

    /** The invited user's notification (BIRMM, "Join workspace"): who invited him, to which workspace. */
    private static void invited(Core c, Store.Obj board, Store.Obj user) {
        Store.Obj by = c.store.obj(c.userId);
        if (by != null && !by.id.equals(user.id)) {
            Notifications.record(c, user, "BIRMM", new JSONArray().put(by.self().str("name")).put(board.self().str("name")),
                    Core.obj("board", Core.obj("id", board.id)));
        }
    }

    /** A member's user board follows a change of the board's owner (its access type and is_owner). */
    private static void ownerChanged(Core c, Store.Obj board, Store.Item member, int accessType, boolean owner) {
        Store.Obj u = c.store.obj(member.str("user_id"));
        Store.Item ub = u == null ? null : userBoardOf(u, board.id);
        if (ub != null) {
            ub.put("access_type", accessType).put("is_owner", owner);
            c.changed(u, ub, "UPDATE");
        }
    }

    /**
     * Adds a team of the org to a board as a member (an org-type member: member_type 1, the team's
     * group_id; no user, its user_id is empty as the core reads a missing text).
     */
    static Store.Item addTeam(Core c, Store.Obj board, Store.Obj team) {
        Store.Item m = c.store.addItem(board, "users", c.store.newId("M"));
        Store.Item t = team.self();
        m.put("member_type", 1).put("user_id", "").put("group_id", team.id).put("team_name", t.str("name")).put("group_name", t.str("name"))
                .put("group_type", t.props.get("group_type")).put("group_members_count", t.props.get("group_members_count"))
                .put("access_type", EDITOR).put("status", 0).put("created_time", System.currentTimeMillis());
        board.self().put("total_members", board.list("users").size());
        return m;
    }

    /** The user's user board of a board (in the timeline's "boards" or the "meets" list). */
    static Store.Item userBoardOf(Store.Obj user, String boardId) {
        for (String list : new String[]{"boards", "meets"}) {
            for (Store.Item ub : user.list(list)) {
                if (boardId.equals(ub.str("board_id"))) {
                    return ub;
                }
            }
        }
        return null;
    }

    /** The feeds that show a comment are updated with it. */
    static void feedChanged(Core c, Store.Obj board, Store.Item comment, String operation) {
        for (Store.Item f : board.list("feeds")) {
            if (comment.id.equals(f.str("board_comment"))) {
                f.put("updated_time", System.currentTimeMillis());
                c.changed(board, f, operation);
            }
        }
    }

    /**
     * Tells the board's subscribers that the board (its properties or members) changed; each member's user board
     * takes the board's name and member count, his action items in it the name, and that member's subscribers are told.
     */
    static void boardChanged(Core c, Store.Obj board) {
        for (Store.Item m : board.list("users")) {
            Store.Obj u = c.store.obj(m.str("user_id"));
            Store.Item ub = u == null ? null : userBoardOf(u, board.id);
            if (ub != null) {
                ub.put("name", board.self().str("name")).put("total_members", board.self().props.get("total_members"));
                c.changed(u, ub, "UPDATE");
            }
            for (Store.Item ai : u == null ? List.<Store.Item>of() : u.list("action_items")) {
                if (board.id.equals(ai.str("inner_board_id"))) {
                    c.changed(u, ai.put("name", board.self().str("name")), "UPDATE");
                }
            }
        }
        for (Core.Sub s : c.subs("BOARD")) {
            if (board.id.equals(s.objectId)) {
                c.push(s, Core.obj("board_id", board.id));
            }
        }
    }

    /** The member's user board: the board as it stands in that user's timeline. */
    static Store.Item userBoard(Core c, Store.Obj board, Store.Obj user) {
        return userBoard(c, board, user, c.store.newId("UB"));
    }

    static Store.Item userBoard(Core c, Store.Obj board, Store.Obj user, String id) {
        Store.Item ub = c.store.addItem(user, "boards", id);
        Store.Item b = board.self();
        Store.Item m = member(board, user.id);
        ub.put("board_id", board.id).put("inner_board_id", board.id).put("real_board_id", board.id)
                .put("name", b.str("name")).put("created_time", b.props.get("created_time"))
                .put("updated_time", b.props.get("updated_time")).put("last_modified_time", b.props.get("updated_time"))
                .put("access_type", m.props.get("access_type"))
                .put("is_owner", user.id.equals(b.str("owner"))).put("status", 0).put("feed_unread_count", 0)
                .put("total_members", b.props.get("total_members"));
        Store.Item last = b.str("last_feed") == null ? null : board.item(b.str("last_feed"));
        if (last != null) {
            // a member who joins later sees the board's last activity too
            ub.put("last_feed_timestamp", last.props.get("timestamp"));
        }
        if (b.props.get("board_type") != null) {
            // the kind of board (e.g. 700, a client project made on the web) as each member's timeline shows it
            ub.put("board_type", b.props.get("board_type"));
        }
        if (!board.list("workflows").isEmpty() && !Boolean.TRUE.equals(b.props.get("is_template"))) {
            ub.put("workflow", board.list("workflows").get(0).id); // a flow workspace: its flow, as each member's timeline shows it
        }
        c.changed(user, ub, "ADD");
        return ub;
    }

    /**
     * Adds a feed to a board and tells the board's feed subscribers and every member's timeline;
     * members other than the actor get one more unread feed. New activity unarchives the board for
     * each member, as the archive dialog tells the user.
     */
    static Store.Item addFeed(Core c, Store.Obj board, String actorId, int type, Object... properties) {
        long now = System.currentTimeMillis();
        int sequence = board.list("feeds").size() + 1;
        Store.Item f = c.store.addItem(board, "feeds", c.store.newId("F"));
        Store.Item actor = member(board, actorId);
        f.put("type", type).put("actor", actor == null ? null : actor.id).put("board_id", board.id)
                .put("board_name", board.self().str("name")).put("created_time", now).put("updated_time", now)
                .put("timestamp", now).put("feed_sequence", sequence).put("all_reactions", "")
                .put("is_server_feed", true); // stored on the server: no longer sending or uploading
        for (int k = 0; k < properties.length; k += 2) {
            f.put((String) properties[k], properties[k + 1]);
        }
        board.self().put("updated_time", now).put("last_feed", f.id);
        Flows.nameFlow(c, board, f);
        c.changed(board, f, "ADD");
        for (Store.Item m : board.list("users")) {
            Store.Obj u = c.store.obj(m.str("user_id"));
            List<Store.Item> ubs = u == null ? List.<Store.Item>of() : new java.util.ArrayList<>(u.list("boards"));
            ubs.addAll(u == null ? List.<Store.Item>of() : u.list("transaction_boards"));
            for (Store.Item ub : ubs) {
                if (board.id.equals(ub.str("board_id"))) {
                    ub.put("updated_time", now).put("last_modified_time", now).put("last_feed_timestamp", now).put("feed_sequence", sequence);
                    ub.put("is_archive", false);
                    if (!u.id.equals(actorId)) {
                        ub.put("feed_unread_count", Store.asLong(ub.props.get("feed_unread_count")) + 1);
                    }
                    c.changed(u, ub, "UPDATE");
                }
            }
        }
        Flows.feedAdded(c, board, f);
        return f;
    }
}
