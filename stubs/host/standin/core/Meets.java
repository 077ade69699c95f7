package standin.core;

import org.dmfs.rfc5545.DateTime;
import org.dmfs.rfc5545.recur.InvalidRecurrenceRuleException;
import org.dmfs.rfc5545.recur.RecurrenceRule;
import org.dmfs.rfc5545.recur.RecurrenceRuleIterator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

/**
 * Stand-in core, part 4: scheduled meetings (request types sent by app.binder.UserMeetsInteractor).
 * A meet is a board of its own whose members each hold a user board for it in their "meets" list;
 * that user board carries the meet's schedule (meet_topic, scheduled_start_time...) the way
 * app.model.UserBinder reads it. A meet scheduled or edited with a time zone has its session (the owner's
 * member) say enable_timezone, by which the edit page reads the zone back.
 * <p>
 * UPDATE_RSVP_STATUS keeps an invitee's answer (10 accepted, 20 declined) on the meet and its member,
 * and MEET_INVITE with set_rsvp_accepted makes the invitee accepted. The owner deleting a meet
 * (DELETE_USERBOARD) deletes the meeting. A user's scheduled_boards subscription hears his meets' changes too
 * (Core.changed). A repeating series is its own original: its original_session_key is its meeting number, which
 * the meets made of its single occurrences (original_meet_id) carry too, so QUERY_MEET_BY_ORIGINAL_SESSION_KEY
 * finds the series with them. The series' user board stands for the occurrence the calendar lists: it is its own
 * original_recurrent_meet_userboard (the series whose exdate a single occurrence's edit or delete extends), as it is
 * of the user boards of the meets made of its occurrences, and it stands at the first occurrence its exdate leaves out.
 * UPDATE_MEET's session_canceled_timestamp (an occurrence's start) deletes the meet made of that occurrence.
 * A meet with members besides its owner has_participants (its owner's details warn of none until then).
 */
final class Meets {

    /** What SCHEDULE_MEET / UPDATE_MEET send, and the user board property each is read back from. */
    private static final String[][] FIELDS = {
            {"topic", "meet_topic"}, {"agenda", "meet_agenda"}, {"timezone", "meet_timezone"},
            {"scheduled_start_time", "scheduled_start_time"}, {"scheduled_end_time", "scheduled_end_time"},
            {"rrule", "rrule"}, {"exdate", "exdate"}, {"reminder_interval", "meet_reminder_interval"},
            {"is_private", "is_private"}, {"is_password_protected", "is_password_protected"},
            {"password", "password"}, {"enable_waiting_room", "enable_waiting_room"},
            {"waiting_room_audience", "waiting_room_audience"}, {"location", "location"},
            {"auto_recording", "auto_recording"}, {"host_video_on", "host_video_on"},
            {"participant_video_on", "participant_video_on"},
            {"mute_participants_upon_entry", "mute_participants_upon_entry"},
            {"vendor_service_type", "vendor_service_type"}, {"vendor_start_meet_url", "vendor_start_meet_url"},
            {"vendor_join_meet_url", "vendor_join_meet_url"}, {"vendor_meet_id", "vendor_meet_id"},
            {"vendor_service_owner", "vendor_service_owner"}, {"vendor_occurrence_id", "vendor_occurrence_id"},
            {"original_board_id", "meet_original_board_id"}};

    private static final Random random = new Random();

    private Meets() {
    }

    static void install(Core c) {
        c.handlers.put("SCHEDULE_MEET", r -> {
            Store.Obj me = c.store.obj(c.userId);
            if (me == null) {
                r.fail(401, "not signed in");
                return;
            }
            Store.Obj b = schedule(c, me, r.data);
            r.done(Core.obj("id", meetOf(me, b.id).id, "board_id", b.id));
        });
        c.handlers.put("UPDATE_MEET", r -> {
            Store.Obj b = c.store.obj(r.objectId);
            if (b == null || Boards.member(b, c.userId) == null) {
                r.fail(404, "meet not found");
                return;
            }
            apply(b.self(), r.data);
            zone(b, r.data);
            if (r.str("topic") != null) {
                b.self().put("name", r.str("topic"));
            }
            for (Store.Item m : b.list("users")) {
                Store.Obj u = c.store.obj(m.str("user_id"));
                Store.Item ub = u == null ? null : meetOf(u, b.id);
                if (ub != null) {
                    copy(b, u, ub);
                    c.changed(u, ub, "UPDATE");
                }
            }
            Boards.boardChanged(c, b);
            // The occurrence cancelled (session_canceled_timestamp, its start): the meet made of it goes too.
            long canceled = r.data.optLong("session_canceled_timestamp");
            for (Store.Obj o : canceled == 0 ? List.<Store.Obj>of() : c.store.all("board")) {
                if (o != b && !Store.asBool(o.self().props.get("is_deleted"))
                        && b.self().str("meet_session_key").equals(o.self().str("original_session_key"))
                        && Store.asLong(o.self().props.get("scheduled_start_time")) == canceled) {
                    delete(c, o);
                }
            }
            r.done(null);
        });
        c.handlers.put("MEET_INVITE", r -> {
            Store.Obj b = c.store.obj(r.objectId);
            if (b == null || Boards.member(b, c.userId) == null) {
                r.fail(404, "meet not found");
                return;
            }
            boolean accepted = r.data.optBoolean("set_rsvp_accepted");
            JSONArray ids = r.data.optJSONArray("user_ids");
            for (int k = 0; ids != null && k < ids.length(); k++) {
                Store.Obj u = c.store.obj(ids.getString(k));
                if (u != null) {
                    invite(c, b, u, accepted);
                }
            }
            JSONArray emails = r.data.optJSONArray("emails");
            for (int k = 0; emails != null && k < emails.length(); k++) {
                invite(c, b, Boards.userByEmail(c, emails.getString(k)), accepted);
            }
            r.done(null);
        });
        // The signed-in user's own user board of a meet: its reminder, dismissal, answer, removal.
        c.handlers.put("CREATE_MEET_REMINDER", r -> updateOwn(c, r, "user_reminder_interval",
                r.opt("reminder_interval"), "has_user_reminder_interval"));
        c.handlers.put("DISMISS_MEET", r -> updateOwn(c, r, "dismissed_time",
                r.data.optLong("dismissed_time") == 0 ? System.currentTimeMillis() : r.opt("dismissed_time"), null));
        c.handlers.put("UPDATE_RSVP_STATUS", r -> {
            Store.Obj me = c.store.obj(c.userId);
            Store.Obj b = c.store.obj(r.objectId);
            Store.Item ub = me == null || b == null ? null : meetOf(me, b.id);
            if (r.data.optBoolean("is_aosm")) {
                // The answer of this device's user for the meet running now (ring / AOSM).
                ub = me == null ? null : runningMeet(c, me);
            }
            if (ub == null) {
                r.fail(404, "meet not found");
                return;
            }
            ub.put("rsvp_status", r.opt("rsvp_status")).put("rsvp_status_ignore_dismiss", r.opt("rsvp_status"));
            c.changed(me, ub, "UPDATE");
            // the answer is also the member's on the meet's board (the host's participant list reads it)
            Store.Obj meet = c.store.obj(ub.str("board_id"));
            Store.Item m = meet == null ? null : Boards.member(meet, me.id);
            if (m != null) {
                m.put("rsvp_status", r.opt("rsvp_status"));
                c.changed(meet, m, "UPDATE");
                Boards.boardChanged(c, meet);
            }
            r.done(null);
        });
        c.handlers.put("DELETE_USERBOARD", r -> {
            Store.Obj me = c.store.obj(c.userId);
            // (no userboard_id: not the user's own item, which item(null) is)
            Store.Item ub = me == null || r.str("userboard_id") == null ? null : me.item(r.str("userboard_id"));
            if (ub == null && me != null && r.str("board_id") != null) {
                ub = meetOf(me, r.str("board_id"));
                if (ub == null) {
                    for (Store.Item i : me.list("boards")) {
                        if (r.str("board_id").equals(i.str("board_id"))) {
                            ub = i;
                        }
                    }
                }
            }
            if (ub == null) {
                r.fail(404, "user board not found");
                return;
            }
            Store.Obj b = c.store.obj(ub.str("board_id"));
            if (b != null && b.self().str("meet_session_key") != null && me.id.equals(b.self().str("owner"))) {
                delete(c, b);
                r.done(null);
                return;
            }
            Store.Item m = b == null ? null : Boards.member(b, me.id);
            if (m != null) {
                c.store.removeItem(b, m.id);
                b.self().put("total_members", b.list("users").size());
                Boards.boardChanged(c, b);
            }
            c.store.removeItem(me, ub.id);
            c.changed(me, ub, "DELETE");
            r.done(null);
        });
        c.handlers.put("QUERY_MEET_BY_ORIGINAL_SESSION_KEY", r -> {
            Store.Obj me = c.store.obj(r.objectId);
            JSONArray meets = new JSONArray();
            for (Store.Item ub : me == null ? List.<Store.Item>of() : me.list("meets")) {
                if (r.str("original_session_key") != null
                        && r.str("original_session_key").equals(ub.str("original_session_key"))) {
                    meets.put(Core.obj("userboard_id", ub.id));
                }
            }
            r.done(Core.obj("meets", meets));
        });
        c.handlers.put("USER_LOAD_DURATION_MEETINGS", r -> {
            Store.Obj me = c.store.obj(r.objectId);
            if (me == null) {
                r.fail(404, "object not found");
                return;
            }
            JSONArray meets = inRange(me, r.data.optLong("from_timestamp"), r.data.optLong("to_timestamp"),
                    r.str("original_board_id"));
            r.done(Core.obj("meets", meets, "scheduled_boards", new JSONArray(), "MEET_STATE_UPTODATE", true));
        });
        // The meets list, optionally for a time window (options from_timestamp / to_timestamp).
        Core.Handler lists = c.handlers.get("RETRIEVE_LIST");
        c.handlers.put("RETRIEVE_LIST", r -> {
            Store.Obj me = c.store.obj(r.objectId);
            String property = r.str("property");
            if (me == null || !("meets".equals(property) || "scheduled_boards".equals(property))) {
                lists.handle(r);
                return;
            }
            if (r.subscribe()) {
                c.subs.put(r.id, new Core.Sub(r.id, r.handle, "LIST", me.id, property, null));
            }
            JSONArray rows = "meets".equals(property)
                    ? inRange(me, r.options.optLong("from_timestamp"), r.options.optLong("to_timestamp"), null)
                    : new JSONArray();
            r.now(Core.obj(property, rows, "MEET_STATE_UPTODATE", true));
        });
    }

    /** The owner deletes the meeting itself (as DELETE_BOARD a workspace): it leaves every member's meetings. */
    private static void delete(Core c, Store.Obj b) {
        b.self().put("is_deleted", true);
        for (Store.Item m : b.list("users")) {
            Store.Obj u = c.store.obj(m.str("user_id"));
            Store.Item theirs = u == null ? null : meetOf(u, b.id);
            if (theirs != null) {
                c.store.removeItem(u, theirs.id);
                c.changed(u, theirs, "DELETE");
            }
        }
        for (Core.Sub s : c.subs("BOARD")) {
            if (b.id.equals(s.objectId)) {
                c.push(s, Core.obj("is_deleted", true));
            }
        }
    }

    /** A meet of the host's (SCHEDULE_MEET's data: topic, times, options, tags). */
    static Store.Obj schedule(Core c, Store.Obj host, JSONObject data) throws JSONException {
        Store.Obj b = c.store.create(c.store.newId("B"), "board");
        long now = System.currentTimeMillis();
        b.self().put("id", b.id).put("name", data.optString("topic", null)).put("owner", host.id).put("created_time", now)
                .put("updated_time", now).put("meet_session_key", sessionKey(c))
                .put("original_session_key", data.optString("original_meet_id", null));
        apply(b.self(), data);
        addTags(c, b, data);
        Boards.addMember(c, b, host, Boards.OWNER);
        zone(b, data);
        meetBoard(c, b, host);
        return b;
    }

    /** A meet given a time zone keeps it: its session (its owner's member, UserBinder.getSession) says enable_timezone. */
    private static void zone(Store.Obj b, JSONObject data) {
        Store.Item session = Boards.member(b, b.self().str("owner"));
        if (session != null && !data.optString("timezone").isEmpty()) {
            session.put("enable_timezone", true);
        }
    }

    /** A nine-digit meeting number no other meet has. */
    static String sessionKey(Core c) {
        while (true) {
            String key = String.valueOf(100000000 + random.nextInt(900000000));
            boolean used = false;
            for (Store.Obj b : c.store.all("board")) {
                used |= key.equals(b.self().str("meet_session_key"));
            }
            if (!used) {
                return key;
            }
        }
    }

    /** The meet's options sent as tags ({key, value}: API_host_video_on, API_MXCallFlag...): the board's "tags" list. */
    static void addTags(Core c, Store.Obj board, JSONObject data) throws JSONException {
        JSONArray tags = data.optJSONArray("tags");
        for (int k = 0; tags != null && k < tags.length(); k++) {
            c.store.addItem(board, "tags", c.store.newId("TG")).put("key", tags.getJSONObject(k).optString("key"))
                    .put("value", tags.getJSONObject(k).optString("value"));
        }
    }

    private static void apply(Store.Item board, JSONObject data) {
        for (String[] f : FIELDS) {
            if (data.has(f[0])) {
                board.put(f[1], data.opt(f[0]));
            }
        }
        board.put("is_recurring_meet", board.str("rrule") != null && !board.str("rrule").isEmpty());
        String original = board.str("original_session_key");
        if (Store.asBool(board.props.get("is_recurring_meet")) && (original == null || original.isEmpty())) {
            board.put("original_session_key", board.str("meet_session_key"));
        }
        board.put("has_meet_reminder_interval", board.props.containsKey("meet_reminder_interval"));
    }

    /** Copies the meet's schedule onto a member's user board of it. */
    private static void copy(Store.Obj board, Store.Obj user, Store.Item ub) {
        Store.Item b = board.self();
        for (String[] f : FIELDS) {
            ub.put(f[1], b.props.get(f[1]));
        }
        for (String k : new String[]{"is_recurring_meet", "has_meet_reminder_interval", "meet_session_key",
                "original_session_key", "is_meet_started", "is_meet_ended", "meet_start_time", "meet_end_time",
                "is_host_joined", "total_members"}) {
            ub.put(k, b.props.get(k));
        }
        ub.put("name", b.str("name")).put("updated_time", b.props.get("updated_time"));
        ub.put("has_participants", board.list("users").size() > 1);
        ub.put("original_recurrent_meet_userboard", Store.asBool(b.props.get("is_recurring_meet")) ? ub.id
                : series(user, b.str("original_session_key")));
        occurrence(ub);
    }

    /** The user's user board of the repeating series of that meeting number (the original of a meet made of its occurrence). */
    private static String series(Store.Obj user, String key) {
        for (Store.Item ub : user.list("meets")) {
            if (key != null && key.equals(ub.str("meet_session_key")) && Store.asBool(ub.props.get("is_recurring_meet"))) {
                return ub.id;
            }
        }
        return null;
    }

    /** A repeating series' user board stands at its first occurrence that its exdate (yyyyMMddTHHmmss in its zone) leaves out. */
    private static void occurrence(Store.Item ub) {
        String exdate = ub.str("exdate");
        if (!Store.asBool(ub.props.get("is_recurring_meet")) || exdate == null || exdate.isEmpty()) {
            return;
        }
        long start = Store.asLong(ub.props.get("scheduled_start_time"));
        long length = Store.asLong(ub.props.get("scheduled_end_time")) - start;
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone(ub.str("meet_timezone")));
        try {
            RecurrenceRuleIterator it = new RecurrenceRule(ub.str("rrule")).iterator(new DateTime(day.getTimeZone(), start));
            for (int k = 0; k < 1000 && it.hasNext(); k++) {
                long t = it.nextMillis();
                if (!exdate.contains(day.format(new Date(t)))) {
                    ub.put("scheduled_start_time", t).put("scheduled_end_time", t + length);
                    return;
                }
            }
        } catch (InvalidRecurrenceRuleException e) {
            // a rule that cannot be read: the series stands at its start
        }
    }

    /** The user's user board of a meet, in the user's "meets" list. */
    static Store.Item meetBoard(Core c, Store.Obj board, Store.Obj user) {
        return meetBoard(c, board, user, "meets");
    }

    /** A user board of the meet in that list of the user's ("meets": the meetings the user is in). */
    static Store.Item meetBoard(Core c, Store.Obj board, Store.Obj user, String list) {
        Store.Item ub = c.store.addItem(user, list, c.store.newId("UB"));
        Store.Item m = Boards.member(board, user.id);
        ub.put("board_id", board.id).put("inner_board_id", board.id).put("real_board_id", board.id)
                .put("is_meet", true).put("created_time", board.self().props.get("created_time"))
                .put("access_type", m == null ? null : m.props.get("access_type"))
                .put("is_owner", user.id.equals(board.self().str("owner")))
                .put("status", m == null ? null : m.props.get("status")).put("rsvp_status", 0);
        copy(board, user, ub);
        c.changed(user, ub, "ADD");
        return ub;
    }

    static void invite(Core c, Store.Obj board, Store.Obj user, boolean accepted) {
        if (Boards.member(board, user.id) != null) {
            return;
        }
        Boards.addMember(c, board, user, Boards.EDITOR).put("status", accepted ? 0 : 10);
        Store.Item ub = meetBoard(c, board, user);
        if (accepted) {
            ub.put("rsvp_status", 10); // accepted (20 is declined)
            c.changed(user, ub, "UPDATE");
        }
        for (Store.Item m : board.list("users")) {
            Store.Obj o = c.store.obj(m.str("user_id"));
            Store.Item other = o == null || o.id.equals(user.id) ? null : meetOf(o, board.id);
            if (other != null && !Store.asBool(other.props.get("has_participants"))) {
                other.put("has_participants", true);
                c.changed(o, other, "UPDATE");
            }
        }
    }

    static Store.Item meetOf(Store.Obj user, String boardId) {
        for (Store.Item ub : user.list("meets")) {
            if (boardId.equals(ub.str("board_id"))) {
                return ub;
            }
        }
        return null;
    }

    /** The user's meet whose live session runs now, if any. */
    static Store.Item runningMeet(Core c, Store.Obj user) {
        for (Store.Item ub : user.list("meets")) {
            Store.Obj b = c.store.obj(ub.str("board_id"));
            if (b != null && Store.asBool(b.self().props.get("is_meet_started"))
                    && !Store.asBool(b.self().props.get("is_meet_ended"))) {
                return ub;
            }
        }
        return null;
    }

    private static void updateOwn(Core c, Core.Req r, String name, Object value, String flag) {
        Store.Obj me = c.store.obj(c.userId);
        Store.Item ub = me == null || r.str("board_id") == null ? null : meetOf(me, r.str("board_id"));
        if (ub == null) {
            r.fail(404, "meet not found");
            return;
        }
        ub.put(name, value);
        if (flag != null) {
            ub.put(flag, true);
        }
        c.changed(me, ub, "UPDATE");
        r.done(null);
    }

    /** The user's meets that overlap [from, to] (all of them when no window is given). */
    private static JSONArray inRange(Store.Obj user, long from, long to, String originalBoardId) throws JSONException {
        JSONArray rows = new JSONArray();
        for (Store.Item ub : user.list("meets")) {
            // An instant meet has no schedule: it stands in the calendar from its start.
            long start = Store.asLong(ub.props.get(ub.props.get("scheduled_start_time") != null
                    ? "scheduled_start_time" : "meet_start_time"));
            long end = Math.max(start, Store.asLong(ub.props.get("scheduled_end_time")));
            boolean window = from <= 0 || to <= 0 || (start <= to && end >= from)
                    || Store.asBool(ub.props.get("is_recurring_meet"));
            boolean origin = originalBoardId == null || originalBoardId.isEmpty()
                    || originalBoardId.equals(ub.str("meet_original_board_id"));
            if (window && origin) {
                rows.put(Lists.row(ub));
            }
        }
        return rows;
    }
}
