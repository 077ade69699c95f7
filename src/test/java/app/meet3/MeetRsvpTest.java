package app.meet3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.mepsdk.R;

import standin.Host;
import standin.core.Core;

/**
 * S03: Mira, a colleague, invites Dana to her meeting and starts it. Dana opens it from the
 * calendar and accepts: the server holds her answer as accepted (10), the details say so and
 * offer Join. She then declines from the RSVP menu: declined (20), no Join.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MeetRsvpTest {

    private static final String MIRA = "mira.chen@example.com";

    @Test
    public void inviteeAcceptsThenDeclines() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "s03-rsvp-test"));
        Core core = Core.get();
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
        String myMeet = core.arrayValue(dana, "", "meets")[0];
        assertEquals(10, core.intValue(dana, myMeet, "rsvp_status"));
        List<String> texts = host.texts();
        assertTrue(texts.toString(), texts.contains(host.top().getString(R.string.Invitation_Accepted)));
        assertTrue(texts.toString(), texts.contains(host.top().getString(R.string.Join)));

        host.tap(host.top().getString(R.string.Invitation_Accepted));
        host.tap(host.top().getString(R.string.Decline_Invitation));
        assertEquals(20, core.intValue(dana, myMeet, "rsvp_status"));
        texts = host.texts();
        assertTrue(texts.toString(), texts.contains(host.top().getString(R.string.Invitation_Declined)));
        assertFalse(texts.toString(), texts.contains(host.top().getString(R.string.Join)));
    }
}
