package com.belrazo.mepsdk.waiting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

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

/** A guest opens the link of a meeting with a waiting room, waits there, and is in once the host admits them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WaitingRoomTest {

    private static final String HOST = "dana.reyes@example.com";

    @Test
    public void guestWaitsUntilTheHostAdmitsThem() throws Exception {
        Host host = Host.launch(new File(System.getProperty("build.dir", "target"), "m07-guest-test"));
        host.tap("Agree");
        host.tap("Ok");
        // Dana, on her own device, schedules a meeting whose guests wait to be admitted, and starts it.
        long start = System.currentTimeMillis();
        JSONObject meet = new JSONObject(Core.get().sendAs(HOST, "{\"type\":\"SCHEDULE_MEET\",\"request_id\":\"s\","
                + "\"data\":{\"topic\":\"Open house\",\"scheduled_start_time\":" + start + ",\"scheduled_end_time\":"
                + (start + 1800_000L) + ",\"enable_waiting_room\":true,\"waiting_room_audience\":0}}")).getJSONObject("data");
        String board = meet.getString("board_id");
        String key = new JSONObject(Core.get().sendAs(HOST, "{\"type\":\"START_MEET\",\"request_id\":\"st\","
                + "\"data\":{\"board_id\":\"" + board + "\"}}")).getJSONObject("data").getString("meet_key");
        host.top().getApplicationContext().startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(DeviceHelper.buildMeetLinkOnDomain(key, false)))
                .addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.settle();
        host.type("et_name", "Sam Porter");
        host.type("et_email", "sam.porter@example.org");
        host.tap("btn_join");
        host.waitFor(1);

        // Sam waits: the waiting room shows, and the meeting holds Sam's roster waiting for the host.
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.Waiting_Room)));
        String guest = Core.get().signedInUser();
        String roster = rosterOf(board, guest);
        assertEquals(10, Core.get().intValue(board, roster, "waiting_user_status"));
        host.waitFor(3);
        assertTrue(host.texts().contains(host.top().getString(R.string.Waiting_Room)));

        // Dana admits Sam from her participant list; Sam's next look at the waiting room takes them in.
        Core.get().sendAs(HOST, "{\"type\":\"UPDATE_BOARD\",\"request_id\":\"a\",\"object_id\":\"" + board
                + "\",\"data\":{\"rosters\":[\"" + roster + "\"],\"join_status\":20}}");
        host.waitFor(3);
        assertEquals("LiveMeetActivity", host.top().getClass().getSimpleName());
        assertEquals(2, Core.get().intValue(board, rosterOf(board, guest), "invite_response"));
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
