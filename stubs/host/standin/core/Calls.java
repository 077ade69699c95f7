package standin.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in core, part 20: the users' call logs (app.model.CallLog, app.binder.CallLogInteractorImpl).
 * A call is a meet started with the tag API_MXCallFlag "true"; when its caller invites someone to it
 * (MEET_INVITE, MEET_INVITE_IN_MEET), the server rings that user, already a member of its board or not:
 * a ringing log (status 110) in the user's "call_logs" names the call (call_id), its meet (session_key,
 * board_id), when it started and the caller (peer_user_id, peer_first_name, peer_last_name).
 * RETRIEVE_LIST "call_logs" lists them (Lists); USER_UPDATE_CALL_LOG keeps the new status the user's device gives a log (call_status:
 * 220 declined, 230 ended...) with the meet it names, and tells the list's subscribers. The caller
 * keeps a log of the same call (call_id) naming the user rung. When the rung user joins the call's
 * meet (JOIN_MEET), the call is connected: both logs of the call go from ringing to 130. The server
 * ends both parties' logs: a final status one party gives its log (220 declined...) is given to the
 * other's open log of the call; when a party leaves the call's meet (LEAVE_MEET) or ends it
 * (END_MEET), its connected logs become 230 (hung up), and when it is ended its ringing ones 200 (cancelled).
 * A party who hangs up a connected call leaves the other alone in its meet, which the server then ends.
 */
final class Calls {

    private Calls() {
    }

    static void install(Core c) {
        for (String type : new String[]{"MEET_INVITE", "MEET_INVITE_IN_MEET"}) {
            Core.Handler invite = c.handlers.get(type);
            c.handlers.put(type, r -> {
                Store.Obj b = c.store.obj(r.objectId);
                invite.handle(r);
                Store.Obj caller = c.store.obj(c.userId);
                List<Store.Obj> named = Boards.invitees(c, r, false);
                if (b == null || caller == null || !isCall(b) || named == null) {
                    return;
                }
                for (Store.Item m : b.list("users")) {
                    Store.Obj u = c.store.obj(m.str("user_id"));
                    if (u != null && !u.id.equals(caller.id) && named.contains(u)) {
                        ring(c, b, caller, u);
                    }
                }
            });
        }
        Core.Handler join = c.handlers.get("JOIN_MEET");
        c.handlers.put("JOIN_MEET", r -> {
            join.handle(r);
            Store.Obj b = Sessions.byKey(c, r.str("meet_key"));
            Store.Obj me = c.store.obj(c.userId);
            if (b == null || me == null || Sessions.mine(c, b) == null || !isCall(b)) {
                return;
            }
            for (Store.Item log : me.list("call_logs")) {
                if (b.id.equals(log.str("board_id")) && ringing(log)) {
                    connect(c, me, log);
                    Store.Obj caller = c.store.obj(log.str("peer_user_id"));
                    for (Store.Item other : caller == null ? new ArrayList<Store.Item>() : caller.list("call_logs")) {
                        if (log.str("call_id").equals(other.str("call_id")) && ringing(other)) {
                            connect(c, caller, other);
                        }
                    }
                }
            }
        });
        for (String type : new String[]{"LEAVE_MEET", "END_MEET"}) {
            Core.Handler leave = c.handlers.get(type);
            c.handlers.put(type, r -> {
                Store.Obj b = Sessions.byKey(c, r.str("meet_key"));
                boolean in = b != null && Sessions.mine(c, b) != null;
                leave.handle(r);
                boolean hungUp = false;
                for (Store.Item m : in && isCall(b) ? b.list("users") : new ArrayList<Store.Item>()) {
                    Store.Obj u = c.store.obj(m.str("user_id"));
                    for (Store.Item log : u == null ? new ArrayList<Store.Item>() : u.list("call_logs")) {
                        long status = Store.asLong(log.props.get("status"));
                        if (b.id.equals(log.str("board_id")) && (status == 130 || ringing(log) && "END_MEET".equals(type))) {
                            hungUp |= status == 130;
                            log.put("status", status == 130 ? 230 : 200);
                            c.changed(u, log, "UPDATE");
                        }
                    }
                }
                // The other party, left alone in the hung-up call's meet, is out of the call: the meet ends.
                if (hungUp && "LEAVE_MEET".equals(type) && b.list("rosters").size() < 2) {
                    Sessions.end(c, b);
                }
            });
        }
        c.handlers.put("USER_UPDATE_CALL_LOG", r -> {
            Store.Obj me = c.store.obj(r.objectId);
            Store.Item log = me == null ? null : me.item(r.itemId);
            if (me == null || !me.id.equals(c.userId) || log == null || !"call_logs".equals(log.list)) {
                r.fail(404, "call log not found");
                return;
            }
            log.put("status", r.opt("call_status")).put("client_type", r.opt("call_client_type"));
            if (r.str("board_id") != null) {
                log.put("board_id", r.str("board_id"));
            }
            if (r.str("session_key") != null) {
                log.put("session_key", r.str("session_key"));
            }
            c.changed(me, log, "UPDATE");
            Store.Obj peer = c.store.obj(log.str("peer_user_id"));
            for (Store.Item other : peer == null || r.data.optInt("call_status") < 200 ? new ArrayList<Store.Item>() : peer.list("call_logs")) {
                if (log.str("call_id").equals(other.str("call_id")) && Store.asLong(other.props.get("status")) < 200) {
                    other.put("status", r.opt("call_status"));
                    c.changed(peer, other, "UPDATE");
                }
            }
            r.done(null);
        });
    }

    private static boolean isCall(Store.Obj b) {
        for (Store.Item tag : b.list("tags")) {
            if ("API_MXCallFlag".equals(tag.str("key")) && "true".equals(tag.str("value"))) {
                return true;
            }
        }
        return false;
    }

    private static boolean ringing(Store.Item log) {
        return log.props.get("status") instanceof Number && ((Number) log.props.get("status")).intValue() < 130;
    }

    private static void connect(Core c, Store.Obj user, Store.Item log) {
        log.put("status", 130);
        c.changed(user, log, "UPDATE");
    }

    /** The user is rung: a ringing log of a new call for them, and one of the same call for the caller. */
    private static void ring(Core c, Store.Obj b, Store.Obj caller, Store.Obj user) {
        String callId = c.store.newId("CALL");
        log(c, b, user, caller, callId);
        log(c, b, caller, user, callId);
    }

    private static void log(Core c, Store.Obj b, Store.Obj user, Store.Obj peer, String callId) {
        Store.Item log = c.store.addItem(user, "call_logs", c.store.newId("CL"));
        log.put("call_id", callId).put("session_key", b.self().str("meet_session_key"))
                .put("board_id", b.id).put("status", 110).put("start_time", System.currentTimeMillis())
                .put("sequence", user.list("call_logs").size()).put("peer_user_id", peer.id)
                .put("peer_first_name", peer.self().str("first_name"))
                .put("peer_last_name", peer.self().str("last_name"));
        c.changed(user, log, "ADD");
    }
}
