package app.meet3;

import org.json.JSONObject;

import com.belrazo.mepsdk.R;

import standin.Host;
import standin.core.Core;

/** The opening steps the meeting invitee's tests share: a colleague's started meeting, accepted from the calendar. */
public final class MirasMeeting {

    /** Mira, the colleague (an org member) who holds the meeting. */
    public static final String MIRA = "mira.chen@example.com";

    private MirasMeeting() {
    }

    /**
     * Mira schedules "Pier budget" (now, half an hour), invites Dana (the signed-in user) and starts it; Dana opens it
     * from her calendar and accepts. Returns the meeting's board id.
     */
    public static String accepted(Host host, Core core) throws Exception {
        String dana = core.signedInUser();
        core.addOrgMember(MIRA, "Mira Chen");
        long start = System.currentTimeMillis();
        String board = new JSONObject(core.sendAs(MIRA, "{\"type\":\"SCHEDULE_MEET\",\"request_id\":\"s\",\"data\":{"
                + "\"topic\":\"Pier budget\",\"scheduled_start_time\":" + start + ",\"scheduled_end_time\":"
                + (start + 1800_000L) + "}}")).getJSONObject("data").getString("board_id");
        core.sendAs(MIRA, "{\"type\":\"MEET_INVITE\",\"request_id\":\"i\",\"object_id\":\"" + board
                + "\",\"data\":{\"user_ids\":[\"" + dana + "\"]}}");
        core.sendAs(MIRA, "{\"type\":\"START_MEET\",\"request_id\":\"st\",\"data\":{\"board_id\":\"" + board + "\"}}");
        host.tap("Calendar");
        host.tap("Pier budget");
        host.tap(host.top().getString(R.string.Accept));
        return board;
    }
}
