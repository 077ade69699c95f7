package standin.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in core, part 5: the live session of a meet (request types sent by
 * app.binder.LiveSessionInteractorImpl, meet.session.MeetSessionProvider and SessionEventSubscriber).
 * The session lives on the meet's board: its participants are the board's "rosters" items, and the
 * board's session properties (host_roster, presenter_roster, is_locked, page_share_*...) change with
 * each request, which the board's subscribers hear as MEET_* events. Audio and video are the
 * device stand-in's (standin.shadows.ShadowMXAVProvider): no media flows.
 * <p>
 * A device with no one signed in gets an anonymous user (GET_ANOYMOUS_USER, a guest of meetings). A
 * meet with a waiting room takes knocks (CREATE_WAITING_ROOM_USER, by the meet's key or board id, from
 * a guest or a signed-in user who is not invited: a roster waiting for the host), and the host answers
 * with UPDATE_BOARD {rosters, join_status} (admitted, blocked, or denied: the roster leaves). A meet
 * started in an org with dial-in numbers (an org property) carries them.
 * <p>
 * A meet's audio conference is the board's own (audio_conf_id, audio_conf_server_url on the org's
 * server); the audio engine stand-in (shadows/ShadowAudioControllerImpl) tells it when this device
 * joins, mutes or leaves, or mutes another participant (Core.audio, which a test calls for another party's device), and the roster
 * carries is_in_voip_session and is_voip_muted. Its video conference is the board's too (video_conf_id,
 * video_conf_server_url): the video engine stand-in (shadows/ShadowMXAVProvider) tells it when this
 * device joins or leaves (Core.video), and the roster carries is_in_video_session.
 * GET_MEET_RECORDING_PUBLIC_URL answers the meet's recording link once Recordings has made one, else 404.
 * A meet started from a conversation (original_board_id) posts its start and its end to that conversation's
 * chat (feeds 802, 803).
 * A roster that leaves (LEAVE_MEET, REMOVE_ROSTER, a denied knock) is still read by its id after its DELETE is told.
 */
final class Sessions {

    private Sessions() {
    }

    static void install(Core c) {
        c.handlers.put("START_MEET", r -> {
            Store.Obj me = c.store.obj(c.userId);
            if (me == null) {
                r.fail(401, "not signed in");
                return;
            }
            Store.Obj b = r.str("board_id") != null ? c.store.obj(r.str("board_id")) : byKey(c, r.str("meet_key"));
            if (b == null && (r.str("board_id") != null || r.str("meet_key") != null)) {
                r.fail(404, "meet not found");
                return;
            }
            if (b == null) {
                // An instant meet: a new meet board owned by the one who starts it.
                long now = System.currentTimeMillis();
                b = c.store.create(c.store.newId("B"), "board");
                String topic = r.str("topic") == null ? me.self().str("name") : r.str("topic");
                b.self().put("id", b.id).put("name", topic).put("meet_topic", topic).put("owner", me.id)
                        .put("created_time", now).put("updated_time", now).put("meet_session_key", Meets.sessionKey(c))
                        .put("meet_original_board_id", r.str("original_board_id"));
                Boards.addMember(c, b, me, Boards.OWNER);
                Meets.addTags(c, b, r.data);
                Meets.meetBoard(c, b, me);
            }
            Store.Item s = b.self();
            if (!Store.asBool(s.props.get("is_meet_started")) || Store.asBool(s.props.get("is_meet_ended"))) {
                s.put("is_meet_started", true).put("is_meet_ended", false).put("meet_start_time", System.currentTimeMillis())
                        .put("meet_end_time", null).put("is_locked", false).put("is_flexible", r.opt("is_flexible"))
                        .put("topic", s.str("name")).put("recording_status", 0).put("host_roster", null)
                        .put("presenter_roster", null).put("page_share_is_started", false)
                        // The org's telephony bridge (its dial-in numbers, an admin's setting) opens a
                        // phone conference for the session: {"numbers": [{number, location, is_default}]};
                        // with no bridge, the setting is empty.
                        .put("telephone_conf", Session.org(c).props.getOrDefault("telephone_conf", ""));
                originFeed(c, b, 802);
            }
            Store.Item roster = join(c, b, me, null, null);
            if (s.str("host_roster") == null || roster(b, s.str("host_roster")) == null) {
                s.put("host_roster", roster.id).put("presenter_roster", roster.id);
                event(c, b, "MEET_HOST_CHANGED");
            }
            meetChanged(c, b);
            r.done(Core.obj("board_id", b.id, "meet_key", s.str("meet_session_key")));
        });
        // Whether the signed-in user has joined a meet (the ring screens): the state now, then
        // each change (joined, meet ended).
        c.handlers.put("SUBSCRIBE_MEET_JOIN_STATUS", r -> {
            Store.Obj b = byKey(c, r.str("meet_key"));
            if (b == null) {
                r.refuse(404, "meet not found");
                return;
            }
            c.push(r.keep("MEET_JOIN", b.id, null, null), joinStatus(c, b));
        });
        // The same state read once, for a meet of an account (account_id) signed in on this device:
        // {board_id, meet_status, aosm_status (the RSVP), aosm_status_updated_time}.
        c.handlers.put("QUERY_MEET_STATUS_BY_ACCOUNT", r -> {
            String account = r.str("account_id");
            if (c.userId == null || account != null && !account.equals(c.userId)) {
                r.fail(404, "account not signed in");
                return;
            }
            Store.Obj b = byKey(c, r.str("meet_key"));
            if (b == null) {
                r.fail(404, "meet not found");
                return;
            }
            JSONObject status = joinStatus(c, b).getJSONArray("event").getJSONObject(0);
            Store.Item ub = Meets.meetOf(c.store.obj(c.userId), b.id);
            r.done(Core.obj("board_id", b.id, "meet_status", status.get("name"), "aosm_status", status.opt("rsvp_status"),
                    "aosm_status_updated_time", ub == null ? null : ub.props.get("updated_time")));
        });
        // A guest, with no account signed in on this device: the server makes an anonymous user for
        // the device's session, which goes online as that user (meetings are joined online only).
        c.handlers.put("GET_ANOYMOUS_USER", r -> {
            Store.Obj me = c.store.obj(c.userId);
            if (me == null) {
                me = c.store.create(c.store.newId("U"), "user");
                me.self().put("id", me.id).put("user_id", me.id).put("unique_id", me.id).put("is_anonymous", true)
                        .put("created_time", System.currentTimeMillis());
                c.userId = me.id;
                for (Core.Sub s : c.subs("USER_STATE")) {
                    c.push(s, Session.userState(c));
                }
            }
            r.done(Core.obj("user_id", me.id));
        });
        c.handlers.put("JOIN_MEET", r -> {
            Store.Obj b = byKey(c, r.str("meet_key"));
            if (b == null) {
                r.fail(404, "meet not found");
                return;
            }
            Store.Item s = b.self();
            Store.Obj me = c.store.obj(c.userId);
            if (Store.asBool(s.props.get("is_password_protected")) && Boards.member(b, c.userId) == null
                    && !String.valueOf(s.str("password")).equals(r.str("password"))) {
                r.fail(403, "wrong meeting password");
                return;
            }
            if (!Store.asBool(s.props.get("is_meet_started")) || Store.asBool(s.props.get("is_meet_ended"))) {
                r.fail(404, "the meeting has not started");
                return;
            }
            if (Store.asBool(s.props.get("is_locked")) && (me == null || Boards.member(b, me.id) == null)) {
                r.fail(403, "the meeting is locked");
                return;
            }
            if (me != null && anonymous(me)) {
                // A guest is in the meeting (under the name and email given, if any), not a member of its board.
                if (r.str("my_roster_name") != null) {
                    me.self().put("name", r.str("my_roster_name")).put("email", r.str("my_roster_email"));
                }
            } else if (me != null && Boards.member(b, me.id) == null) {
                Boards.addMember(c, b, me, Boards.EDITOR);
                Meets.meetBoard(c, b, me);
            }
            join(c, b, me, r.str("my_roster_name"), r.str("my_roster_email"));
            meetChanged(c, b);
            r.done(Core.obj("board_id", b.id, "meet_key", s.str("meet_session_key")));
        });
        // Someone knocks on a meet with a waiting room (BinderInteractor.createWaitingRoomUserWithSessionCode by
        // meet_key, updateTitle by the meet's board id): a
        // roster of theirs waits for the host (waiting_user_status 10, JoinStatus.pending) under the
        // name and email given; the host's UPDATE_BOARD {rosters, join_status} answers (setJoinStatus).
        c.handlers.put("CREATE_WAITING_ROOM_USER", r -> {
            Store.Obj b = r.str("meet_key") != null ? byKey(c, r.str("meet_key")) : c.store.obj(r.objectId);
            Store.Obj me = c.store.obj(c.userId);
            if (b == null || me == null) {
                r.fail(404, "meet not found");
                return;
            }
            if (!Store.asBool(b.self().props.get("enable_waiting_room"))) {
                r.fail(400, "the meeting has no waiting room");
                return;
            }
            if (mine(c, b) == null) {
                Store.Item roster = c.store.addItem(b, "rosters", c.store.newId("R"));
                for (String k : new String[]{"name", "first_name", "last_name", "email", "unique_id", "org_id"}) {
                    roster.put(k, me.self().props.get(k));
                }
                roster.put("id", roster.id).put("user_id", me.id).put("waiting_user_status", 10);
                if (r.str("name") != null) {
                    roster.put("name", r.str("name")).put("first_name", null).put("last_name", null);
                }
                if (r.str("email") != null) {
                    roster.put("email", r.str("email"));
                }
                c.changed(b, roster, "ADD");
            }
            r.done(null);
        });
        c.handlers.put("USER_QUERY_USERBOARD_BY_MEET_KEY", r -> {
            Store.Obj me = c.store.obj(r.objectId);
            Store.Obj b = byKey(c, r.str("meet_key"));
            Store.Item ub = me == null || b == null ? null : Meets.meetOf(me, b.id);
            if (ub == null && b != null && me != null) {
                // A guest, or a signed-in user who is not invited, reads the meet by its key (a
                // link): its own user board of the meet (the app then decides: private, password,
                // waiting room; MeetingLinkUtils.doHandleMeetingBinder2). The signed-in user's is
                // not among the meetings they are in until they join (JOIN_MEET makes them a member).
                ub = anonymous(me) ? Meets.meetBoard(c, b, me) : Meets.meetBoard(c, b, me, "link_meets");
            }
            if (ub == null) {
                r.fail(404, "meet not found");
                return;
            }
            r.done(Core.obj("id", ub.id, "board_id", b.id));
        });
        c.handlers.put("LEAVE_MEET", r -> {
            Store.Obj b = byKey(c, r.str("meet_key"));
            Store.Item mine = b == null ? null : mine(c, b);
            if (mine == null) {
                r.fail(404, "not in this meeting");
                return;
            }
            c.store.removeItem(b, mine.id);
            c.changed(b, mine, "DELETE");
            // Its id is still read on the DELETE (onRosterLeft), as a denied roster's is (setJoinStatus).
            c.store.addItem(b, "left_rosters", mine.id).props.putAll(mine.props);
            if (mine.id.equals(b.self().str("host_roster"))) {
                Store.Item next = b.list("rosters").isEmpty() ? null : b.list("rosters").get(0);
                b.self().put("host_roster", next == null ? null : next.id);
                event(c, b, "MEET_HOST_CHANGED");
            }
            meetChanged(c, b);
            r.done(null);
        });
        c.handlers.put("END_MEET", r -> {
            Store.Obj b = byKey(c, r.str("meet_key"));
            if (b == null || mine(c, b) == null) {
                r.fail(404, "not in this meeting");
                return;
            }
            end(c, b);
            r.done(null);
        });
        c.handlers.put("MEET_LOCK", r -> hostSets(c, r, "is_locked", true, "MEET_LOCK_STATUS_CHANGED"));
        c.handlers.put("MEET_UNLOCK", r -> hostSets(c, r, "is_locked", false, "MEET_LOCK_STATUS_CHANGED"));
        c.handlers.put("SET_HOST", r -> {
            Store.Obj b = c.store.obj(r.objectId);
            if (b == null || roster(b, r.str("roster_id")) == null) {
                r.fail(404, "roster not found");
                return;
            }
            b.self().put("host_roster", r.str("roster_id"));
            event(c, b, "MEET_HOST_CHANGED");
            r.done(null);
        });
        c.handlers.put("RECLAIM_HOST", r -> {
            Store.Obj b = c.store.obj(r.objectId);
            Store.Item mine = b == null ? null : mine(c, b);
            if (mine == null || !c.userId.equals(b.self().str("owner"))) {
                r.fail(403, "only the meet's owner takes the host back");
                return;
            }
            b.self().put("host_roster", mine.id);
            event(c, b, "MEET_HOST_CHANGED");
            r.done(null);
        });
        c.handlers.put("SET_PRESENTER", r -> {
            Store.Obj b = c.store.obj(r.objectId);
            if (b == null || roster(b, r.str("roster_id")) == null) {
                r.fail(404, "roster not found");
                return;
            }
            b.self().put("presenter_roster", r.str("roster_id"));
            event(c, b, "MEET_PRESENTER_CHANGED");
            r.done(null);
        });
        c.handlers.put("REMOVE_ROSTER", r -> {
            Store.Obj b = c.store.obj(r.objectId);
            Store.Item roster = b == null ? null : roster(b, r.str("roster_id"));
            if (roster == null) {
                r.fail(404, "roster not found");
                return;
            }
            c.store.removeItem(b, roster.id);
            c.changed(b, roster, "DELETE");
            c.store.addItem(b, "left_rosters", roster.id).props.putAll(roster.props);
            r.done(null);
        });
        c.handlers.put("MUTE_V2", r -> mute(c, r, true, false));
        c.handlers.put("UNMUTE_V2", r -> mute(c, r, false, false));
        c.handlers.put("MUTE_ALL_V2", r -> mute(c, r, true, true));
        c.handlers.put("SET_RECORDING_STATE", r -> {
            Store.Obj b = c.store.obj(r.objectId);
            if (b == null || mine(c, b) == null) {
                r.fail(404, "not in this meeting");
                return;
            }
            b.self().put("recording_status", r.opt("state"));
            Recordings.stateChanged(b, r.data.optInt("state"));
            for (Core.Sub s : c.subs("BOARD")) {
                if (b.id.equals(s.objectId)) {
                    c.push(s, Core.obj("event", new JSONArray().put(Core.obj("name", "MEET_RECORDING_UPDATE",
                            "status", r.opt("state")))));
                }
            }
            r.done(null);
        });
        c.handlers.put("SWITCH_PAGE", r -> {
            Store.Obj b = c.store.obj(r.objectId);
            Store.Item mine = b == null ? null : mine(c, b);
            if (mine == null) {
                r.fail(404, "not in this meeting");
                return;
            }
            b.self().put("page_share_is_started", true).put("page_share_sharing_page", r.str("page_id"))
                    .put("page_share_actor_id", mine.id);
            event(c, b, "MEET_PAGE_SHARING_SWITCHED");
            r.done(null);
        });
        c.handlers.put("STOP_PAGE_SHARING", r -> hostSets(c, r, "page_share_is_started", false,
                "MEET_PAGE_SHARING_STOPPED"));
        c.handlers.put("VIDEO_UPDATE_STATUS", r -> {
            Store.Obj b = c.store.obj(r.objectId);
            if (b == null) {
                r.fail(404, "meet not found");
                return;
            }
            for (Core.Sub s : c.subs("BOARD")) {
                if (b.id.equals(s.objectId)) {
                    c.push(s, Core.obj("event", new JSONArray().put(Core.obj("name", "MEET_VIDEO_STATUS_UPDATE",
                            "page_id", r.str("page_id"), "status", r.opt("state"), "timestamp", r.opt("timestamp")))));
                }
            }
            r.done(null);
        });
        c.handlers.put("MEET_INVITE_IN_MEET", c.handlers.get("MEET_INVITE"));
        c.handlers.put("GET_MEET_RECORDING_PUBLIC_URL", r -> {
            Store.Obj b = c.store.obj(r.objectId);
            String url = b == null ? null : Recordings.url(b);
            if (url == null) {
                r.fail(404, "this meeting has no recording");
            } else {
                r.done(Core.obj("url", url));
            }
        });
        Core.Handler noted = r -> r.done(null);
        c.handlers.put("POST_LOG", noted);
        c.handlers.put("RESET_MEET_LOG_SEND_STATUS", noted);
    }

    static Store.Obj byKey(Core c, String key) {
        if (key == null) {
            return null;
        }
        for (Store.Obj b : c.store.all("board")) {
            if (key.equals(b.self().str("meet_session_key"))) {
                return b;
            }
        }
        return null;
    }

    /** The meet ends for everyone in it. */
    static void end(Core c, Store.Obj b) {
        for (Store.Item roster : b.list("rosters")) {
            c.store.removeItem(b, roster.id);
            c.changed(b, roster, "DELETE");
        }
        b.self().put("is_meet_ended", true).put("meet_end_time", System.currentTimeMillis())
                .put("host_roster", null).put("presenter_roster", null).put("page_share_is_started", false);
        Recordings.meetEnded(c, b);
        originFeed(c, b, 803);
        event(c, b, "MEET_ENDED");
        meetChanged(c, b);
    }

    static Store.Item roster(Store.Obj board, String rosterId) {
        Store.Item i = rosterId == null ? null : board.item(rosterId);
        return i != null && "rosters".equals(i.list) ? i : null;
    }

    /** The signed-in user's roster in the session, if the user is in it. */
    static Store.Item mine(Core c, Store.Obj board) {
        for (Store.Item roster : board.list("rosters")) {
            if (c.userId != null && c.userId.equals(roster.str("user_id"))) {
                return roster;
            }
        }
        return null;
    }

    /** Puts a user (or, with no user, a guest by name and email) in the session's rosters. */
    /**
     * The screen share service tells the meet that a presenter's share started or stopped
     * (standin.shadows.ShadowMXDSProviderImpl): the shared screen is a freeform page (type 80) of
     * the meet, shared while it runs (MEET_DS_CONF_STARTED / _ENDED, MEET_DS_STATUS_UPDATED 10: the
     * share's page, 0: stopped).
     */
    static void desktopShare(Core c, String confId, String rosterId, boolean started) {
        Store.Obj b = confId == null ? null : c.store.obj(confId);
        if (b == null) {
            return;
        }
        Store.Item s = b.self();
        String pageId = s.str("page_share_sharing_page");
        if (started) {
            // The page is its file's first page, as every page of a board (the chat leaves such files out).
            long now = System.currentTimeMillis();
            Store.Item file = c.store.addItem(b, "files", c.store.newId("I"));
            Store.Item page = c.store.addItem(b, "pages", c.store.newId("P"));
            page.put("id", page.id).put("page_type", 80).put("created_time", now)
                    .put("file", file.id).put("parent", file.id).put("sequence", 1);
            file.put("first_page", page.id).put("page_count", 1).put("board_id", b.id)
                    .put("created_time", now).put("updated_time", now);
            c.changed(b, page, "ADD");
            c.changed(b, file, "ADD");
            pageId = page.id;
            s.put("page_share_is_started", true).put("page_share_sharing_page", page.id).put("page_share_actor_id", rosterId)
                    .put("desktop_share_is_in_progress", true);
        } else {
            s.put("page_share_is_started", false).put("desktop_share_is_in_progress", false);
        }
        // The conference starts, then its page is shown (status 10); at the end the page goes
        // (status 0) and the conference ends.
        JSONArray events = new JSONArray();
        if (started) {
            events.put(Core.obj("name", "MEET_DS_CONF_STARTED"))
                    .put(Core.obj("name", "MEET_DS_STATUS_UPDATED", "status", 10, "page_id", pageId));
        } else {
            events.put(Core.obj("name", "MEET_DS_STATUS_UPDATED", "status", 0, "page_id", pageId))
                    .put(Core.obj("name", "MEET_DS_CONF_ENDED"));
        }
        for (int k = 0; k < events.length(); k++) {
            for (Core.Sub sub : c.subs("BOARD")) {
                if (b.id.equals(sub.objectId)) {
                    c.push(sub, Core.obj("event", new JSONArray().put(events.opt(k))));
                }
            }
        }
    }

    /**
     * The meet's audio service tells the meet what a participant's device did with its audio
     * (standin.shadows.ShadowAudioControllerImpl, or another party's device through Core.audio):
     * joined it, muted or not, or left it. The participant's roster carries it (is_in_voip_session,
     * is_voip_muted), which the session's subscribers hear as a roster update.
     */
    static void audio(Core c, String confId, String rosterId, boolean joined, boolean muted) {
        Store.Obj b = confId == null ? null : c.store.obj(confId);
        Store.Item roster = b == null ? null : roster(b, rosterId);
        if (roster != null) {
            roster.put("is_in_voip_session", joined).put("is_voip_muted", joined && muted);
            c.changed(b, roster, "UPDATE");
        }
    }

    static void video(Core c, String confId, String rosterId, boolean joined) {
        Store.Obj b = confId == null ? null : c.store.obj(confId);
        Store.Item roster = b == null ? null : roster(b, rosterId);
        if (roster != null) {
            roster.put("is_in_video_session", joined);
            c.changed(b, roster, "UPDATE");
        }
    }

    /** A guest's user, made by GET_ANOYMOUS_USER. */
    static boolean anonymous(Store.Obj user) {
        return Store.asBool(user.self().props.get("is_anonymous"));
    }

    /**
     * The host lets people in from the waiting room (UPDATE_BOARD {rosters, join_status}, sent by
     * LiveMeetingViewModel): approved (20) and blocked (40) are kept on their rosters; a denied
     * roster (30) leaves the meet (the guest's waiting room finds no roster of theirs).
     */
    static void setJoinStatus(Core c, Store.Obj b, Core.Req r) throws JSONException {
        Store.Item mine = mine(c, b);
        if (mine == null || !mine.id.equals(b.self().str("host_roster"))) {
            r.fail(403, "only the host can do this");
            return;
        }
        JSONArray ids = r.data.optJSONArray("rosters");
        for (int k = 0; ids != null && k < ids.length(); k++) {
            Store.Item roster = roster(b, ids.getString(k));
            if (roster == null) {
                continue;
            }
            if (r.data.getInt("join_status") == 30) {
                c.store.removeItem(b, roster.id);
                c.changed(b, roster, "DELETE");
                // The core still answers for a roster it has just said is gone (the app reads its id
                // on the DELETE, LiveSessionInteractorImpl.onRosterLeft); it is in the rosters no more.
                c.store.addItem(b, "left_rosters", roster.id).props.putAll(roster.props);
            } else {
                roster.put("waiting_user_status", r.data.getInt("join_status"));
                c.changed(b, roster, "UPDATE");
            }
        }
        r.done(null);
    }

    private static Store.Item join(Core c, Store.Obj board, Store.Obj user, String name, String email) {
        Store.Item roster = user == null ? null : mine(c, board);
        if (roster != null && Store.asLong(roster.props.get("invite_response")) == 2) {
            return roster;
        }
        // Who was let in from the waiting room joins on the roster they waited on.
        boolean admitted = roster != null;
        if (!admitted) {
            roster = c.store.addItem(board, "rosters", c.store.newId("R"));
            roster.put("id", roster.id);
        }
        if (user != null) {
            Store.Item u = user.self();
            for (String k : new String[]{"name", "first_name", "last_name", "email", "unique_id", "org_id",
                    "phone_number"}) {
                roster.put(k, u.props.get(k));
            }
            roster.put("user_id", user.id);
        } else {
            roster.put("name", name).put("email", email);
        }
        // invite_response 2: joined (SessionRoster.InviteState), as against invited and not answered.
        roster.put("isonline", true).put("invite_response", 2).put("participant_number", board.list("rosters").size())
                .put("ssrc", board.list("rosters").size()).put("is_in_voip_session", false)
                .put("is_in_video_session", false).put("waiting_user_status", 0);
        c.changed(board, roster, admitted ? "UPDATE" : "ADD");
        joinStatusChanged(c, board);
        return roster;
    }

    /** The signed-in user's join state of a meet, as SUBSCRIBE_MEET_JOIN_STATUS tells it. */
    static JSONObject joinStatus(Core c, Store.Obj board) {
        Store.Obj me = c.store.obj(c.userId);
        Store.Item ub = me == null ? null : Meets.meetOf(me, board.id);
        String name = Store.asBool(board.self().props.get("is_meet_ended")) ? "MEET_ENDED"
                : mine(c, board) != null ? "MEET_STATUS_USER_DID_JOINED" : "MEET_STATUS_USER_NOT_JOINED";
        Object rsvp = ub == null ? 0 : ub.props.get("rsvp_status");
        return Core.obj("event", new JSONArray().put(Core.obj("name", name, "rsvp_status", rsvp)));
    }

    static void joinStatusChanged(Core c, Store.Obj board) {
        for (Core.Sub s : c.subs("MEET_JOIN")) {
            if (board.id.equals(s.objectId)) {
                c.push(s, joinStatus(c, board));
            }
        }
    }

    /** The host changes one of the session's flags, which its subscribers hear as an event. */
    private static void hostSets(Core c, Core.Req r, String name, Object value, String event) throws JSONException {
        Store.Obj b = c.store.obj(r.objectId);
        Store.Item mine = b == null ? null : mine(c, b);
        if (mine == null || !mine.id.equals(b.self().str("host_roster"))) {
            r.fail(403, "only the host can do this");
            return;
        }
        b.self().put(name, value);
        event(c, b, event);
        r.done(null);
    }

    private static void mute(Core c, Core.Req r, boolean muted, boolean everyone) throws JSONException {
        Store.Obj b = c.store.obj(r.objectId);
        Store.Item mine = b == null ? null : mine(c, b);
        if (mine == null) {
            r.fail(404, "not in this meeting");
            return;
        }
        JSONArray ids = r.data.optJSONArray("roster_ids");
        for (Store.Item roster : b.list("rosters")) {
            boolean named = ids != null && Session.contains(ids, roster.id);
            if (everyone ? roster != mine : named) {
                roster.put("is_voip_muted", muted);
                c.changed(b, roster, "UPDATE");
                if (roster != mine) {
                    event(c, b, muted ? "MEET_AUDIO_MUTED_BY_HOST" : "MEET_AUDIO_UNMUTED_BY_HOST");
                }
            }
        }
        r.done(null);
    }

    /** Tells the meet board's subscribers that one thing happened in the session. */
    static void event(Core c, Store.Obj board, String name) {
        for (Core.Sub s : c.subs("BOARD")) {
            if (board.id.equals(s.objectId)) {
                c.push(s, Core.obj("event", new JSONArray().put(Core.obj("name", name))));
            }
        }
        if ("MEET_ENDED".equals(name)) {
            joinStatusChanged(c, board);
        }
    }

    /** The meet's start (802) or end (803) in the chat of the conversation it was started from, if any. */
    private static void originFeed(Core c, Store.Obj meet, int type) {
        Store.Item s = meet.self();
        Store.Obj origin = s.str("meet_original_board_id") == null ? null : c.store.obj(s.str("meet_original_board_id"));
        if (origin != null) {
            Boards.addFeed(c, origin, c.userId, type, "is_meet_feed", true, "meet_topic", s.str("name"),
                    "meet_started_time", s.props.get("meet_start_time"), "meet_ended_time", s.props.get("meet_end_time"));
        }
    }

    /** The members' user boards of the meet follow its started / ended state. */
    private static void meetChanged(Core c, Store.Obj board) {
        Store.Item s = board.self();
        for (Store.Item m : board.list("users")) {
            Store.Obj u = c.store.obj(m.str("user_id"));
            Store.Item ub = u == null ? null : Meets.meetOf(u, board.id);
            if (ub != null) {
                ub.put("is_meet_started", s.props.get("is_meet_started")).put("is_meet_ended", s.props.get("is_meet_ended"))
                        .put("meet_start_time", s.props.get("meet_start_time")).put("meet_end_time", s.props.get("meet_end_time"))
                        .put("is_host_joined", s.str("host_roster") != null);
                c.changed(u, ub, "UPDATE");
            }
        }
    }

    /**
     * The session properties that depend on who asks: the signed-in user's roster, whether that
     * user hosts or presents, and that user's user board of the meet. Null when the name is none
     * of them.
     */
    static Object userRelative(Core c, Store.Obj o, Store.Item i, String name) {
        if (o == null || !"board".equals(o.type) || i == null) {
            return null;
        }
        Store.Item s = o.self();
        if (i.id.isEmpty()) {
            Store.Item mine = mine(c, o);
            switch (name) {
                case "myself_roster":
                    return mine == null ? null : mine.id;
                case "is_host":
                    return mine != null && mine.id.equals(s.str("host_roster"));
                case "is_presenter":
                    return mine != null && mine.id.equals(s.str("presenter_roster"));
                case "self_board_user":
                    Store.Item member = Boards.member(o, c.userId);
                    return member == null ? null : member.id;
                case "user_board":
                    Store.Obj me = c.store.obj(c.userId);
                    Store.Item ub = me == null ? null : Meets.meetOf(me, o.id);
                    return ub == null ? null : ub.id;
                case "meet_key":
                    // The board's meet by its key (MeetEntity), the one its user boards hold.
                    return s.props.get("meet_session_key");
                case "desktop_share_conf_id":
                case "audio_conf_id":
                case "video_conf_id":
                    // The meet's screen share, audio and video conferences (ScreenShareProviderImpl,
                    // AudioProviderImpl, VideoProviderImp): the board's own.
                    return o.id;
                case "audio_conf_server_url":
                case "video_conf_server_url":
                    // The audio and video services of the org's server; no media flows here.
                    return "https://" + c.domain + (name.startsWith("audio") ? "/audio" : "/video");
                default:
                    return null;
            }
        }
        if ("rosters".equals(i.list)) {
            if ("is_host".equals(name)) {
                return i.id.equals(s.str("host_roster"));
            }
            if ("is_presenter".equals(name)) {
                return i.id.equals(s.str("presenter_roster"));
            }
        }
        return null;
    }
}
