package standin.core;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in core, part 19: the server's service desk. The org admin sets up the org's service-request
 * channels ("sr_channels" of the org object, each with a name and a channel number, its sequence)
 * outside the app ({@link Core#addServiceRequestChannel}). A client's ACD_SR_CREATE_REQUEST
 * (app.binder.UserBindersInteractorImpl.createRequest: name, description, routing_channel, is_sr)
 * opens a new request on a channel: a board of its own (is_sr, routing_channel, description) owned
 * by the client, open (acd_sr_status 10), filed in the client's "sr_boards" list, which
 * app.collab.BoardSync lists and keeps open for changes. The answer is that user board's id.
 * The org's live-chat channels are its "routing_channels" ({@link Core#addLiveChatChannel}); the same
 * request with is_acd (support.LiveChatHelper) opens a client's live chat on one: a board (is_acd,
 * routing_channel, waiting for an agent: routing_status 10) filed in the client's "acd_boards"
 * (app.collab.AcdManager).
 * The org's office hours are the admin's setting "office_hour" of the org (a JSON object:
 * "weekdays", each with its day_of_week's name, is_close, start_time and end_time as HH:mm, and
 * "special_days" by date, yyyy-MM-dd; in the org's "timezone", else UTC), set with
 * {@link Core#setOrgProperty}: READ_OFFICE_HOUR answers the org's routing status now, 60 while the
 * office is closed (0 while open or with no hours set), and a live chat opened while it is closed
 * is filed closed for the office (routing_status 60).
 */
final class ServiceRequests {

    /**
     * acd_sr_status of a request nobody has closed yet (SearchPresenter: 10 and 20 are open); a live
     * chat's routing_status while it waits for an agent (AcdStatusController: 10 and 20 are open).
     */
    static final int OPEN = 10;

    /** routing_status of the org, and of a live chat, while the office is closed (AcdStatusController, LiveChatManager). */
    static final int OFFICE_CLOSED = 60;

    private ServiceRequests() {
    }

    static void install(Core c) {
        c.handlers.put("ACD_SR_CREATE_REQUEST", r -> {
            Store.Obj me = c.store.obj(c.userId);
            if (me == null) {
                r.fail(401, "not signed in");
                return;
            }
            boolean acd = r.data.optBoolean("is_acd");
            if (acd == r.data.optBoolean("is_sr") || r.str("template_board_id") != null || r.str("board_id") != null) {
                r.fail(400, "only a new service request or live chat is served");
                return;
            }
            long channel = r.data.optLong("routing_channel", -1);
            Store.Item ch = null;
            for (Store.Item i : Lists.items(c.store.obj(c.orgId), acd ? "routing_channels" : "sr_channels", null)) {
                if (Store.asLong(i.props.get("sequence")) == channel && !Store.asBool(i.props.get("is_deleted"))) {
                    ch = i;
                }
            }
            if (ch == null) {
                r.fail(404, "no such channel");
                return;
            }
            long now = System.currentTimeMillis();
            Store.Obj b = c.store.create(c.store.newId("B"), "board");
            String name = r.str("name") == null || r.str("name").isEmpty() ? ch.str("name") : r.str("name");
            b.self().put("id", b.id).put("name", name).put("description", r.str("description"))
                    .put(acd ? "is_acd" : "is_sr", true).put("routing_channel", channel)
                    .put(acd ? "routing_status" : "acd_sr_status", acd ? routingStatus(c) : OPEN)
                    .put("owner", me.id).put("created_time", now).put("updated_time", now);
            Boards.addMember(c, b, me, Boards.OWNER);
            Boards.addFeed(c, b, me.id, Boards.FEED_BOARD_CREATED);
            Store.Item ub = c.store.addItem(me, acd ? "acd_boards" : "sr_boards", c.store.newId("UB"));
            ub.put("board_id", b.id).put("inner_board_id", b.id).put("real_board_id", b.id)
                    .put("name", name).put(acd ? "is_acd" : "is_sr", true).put("routing_channel", channel)
                    .put(acd ? "routing_status" : "acd_sr_status", acd ? routingStatus(c) : OPEN).put("created_time", now).put("updated_time", now)
                    .put("last_feed_timestamp", now).put("access_type", Boards.OWNER).put("is_owner", true).put("status", 0)
                    .put("feed_unread_count", 0).put("total_members", b.self().props.get("total_members"));
            c.changed(me, ub, "ADD");
            r.done(Core.obj("id", ub.id, "board_id", b.id));
        });
        c.handlers.put("READ_OFFICE_HOUR", r -> r.done(Core.obj("status", String.valueOf(officeClosed(c) ? OFFICE_CLOSED : 0))));
    }

    /** A new live chat waits for an agent, unless the office is closed. */
    private static int routingStatus(Core c) throws JSONException {
        return officeClosed(c) ? OFFICE_CLOSED : OPEN;
    }

    /** Whether now falls outside the org's office hours: a closed special day, or the weekday's closed or not yet/no longer open. */
    private static boolean officeClosed(Core c) throws JSONException {
        String hours = Session.org(c).str("office_hour");
        if (hours == null || hours.isEmpty()) {
            return false;
        }
        String zone = Session.org(c).str("timezone");
        ZonedDateTime now = ZonedDateTime.now(zone == null || zone.isEmpty() ? ZoneId.of("UTC") : ZoneId.of(zone));
        JSONObject json = new JSONObject(hours);
        JSONObject day = null;
        JSONArray special = json.optJSONArray("special_days");
        for (int i = 0; special != null && i < special.length(); i++) {
            if (now.toLocalDate().toString().equals(special.getJSONObject(i).optString("date"))) {
                day = special.getJSONObject(i);
            }
        }
        JSONArray weekdays = json.optJSONArray("weekdays");
        for (int i = 0; day == null && weekdays != null && i < weekdays.length(); i++) {
            if (DayOfWeek.valueOf(weekdays.getJSONObject(i).optString("day_of_week").toUpperCase()) == now.getDayOfWeek()) {
                day = weekdays.getJSONObject(i);
            }
        }
        if (day == null || day.optBoolean("is_close")) {
            return true;
        }
        LocalTime time = now.toLocalTime();
        return time.isBefore(LocalTime.parse(day.optString("start_time"))) || !time.isBefore(LocalTime.parse(day.optString("end_time")));
    }
}
