package app.meetinglink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.task.DeviceHelper;
import com.belrazo.mepsdk.R;
import standin.Host;
import standin.core.Core;

/** A signed-in user who is not invited opens the link of a meeting with a waiting room and waits there. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OutsiderWaitingRoomTest {

    private static final String HOST = "mira.chen@example.com";

    @Test
    public void outsiderWaitsUntilTheHostAdmitsThem() throws Exception {
        Host host = MeetingLinks.signedIn("m07-outsider-test");
        Core.get().addOrgMember(HOST, "Mira Chen");
        // Mira, on her own device, schedules a meeting with a waiting room and starts it.
        long start = System.currentTimeMillis();
        String board = new JSONObject(Core.get().sendAs(HOST, "{\"type\":\"SCHEDULE_MEET\",\"request_id\":\"s\","
                + "\"data\":{\"topic\":\"Open house\",\"scheduled_start_time\":" + start + ",\"scheduled_end_time\":"
                + (start + 1800_000L) + ",\"enable_waiting_room\":true,\"waiting_room_audience\":0}}"))
                .getJSONObject("data").getString("board_id");
        String key = new JSONObject(Core.get().sendAs(HOST, "{\"type\":\"START_MEET\",\"request_id\":\"st\","
                + "\"data\":{\"board_id\":\"" + board + "\"}}")).getJSONObject("data").getString("meet_key");
        host.top().getApplicationContext().startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(DeviceHelper.buildMeetLinkOnDomain(key, false)))
                .addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.waitFor(1);

        // The user waits: the waiting room shows, and the meeting holds the user's roster waiting for the host.
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.Waiting_Room)));
        String me = Core.get().signedInUser();
        assertEquals(10, Core.get().intValue(board, rosterOf(board, me), "waiting_user_status"));

        // Mira admits the user; the user's next look at the waiting room takes them into the meeting.
        Core.get().sendAs(HOST, "{\"type\":\"UPDATE_BOARD\",\"request_id\":\"a\",\"object_id\":\"" + board
                + "\",\"data\":{\"rosters\":[\"" + rosterOf(board, me) + "\"],\"join_status\":20}}");
        host.waitFor(3);
        assertEquals("LiveMeetActivity", host.top().getClass().getSimpleName());
    }

    /** The roster of the meeting that is that user's. */
    private static String rosterOf(String board, String userId) {
        for (String roster : Core.get().arrayValue(board, "", "rosters")) {
            if (userId.equals(Core.get().stringValue(board, roster, "user_id"))) {
                return roster;
            }
        }
        throw new AssertionError("no roster of " + userId);
    }
}
