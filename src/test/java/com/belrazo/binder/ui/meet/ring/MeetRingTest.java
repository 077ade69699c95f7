package com.belrazo.binder.ui.meet.ring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.notification.MEPNotificationActivity;
import standin.Host;
import standin.core.Core;

/** A contact calls the user; the ring shows who calls, and Accept joins the call. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MeetRingTest {

    @Test
    public void anIncomingCallRingsAndIsAnswered() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "m08-test"));
        String dana = Core.get().signedInUser();
        // Leo, on his own device, calls Dana: a call meeting started with her invited to it.
        String leo = "leo.marsh@example.com";
        String answer = Core.get().sendAs(leo, "{\"type\":\"START_MEET\",\"request_id\":\"call\",\"data\":{"
                + "\"topic\":\"Leo Marsh\",\"is_flexible\":true,\"tags\":[{\"key\":\"API_MXCallFlag\",\"value\":\"true\"}]}}");
        JSONObject call = new JSONObject(answer).getJSONObject("data");
        Core.get().sendAs(leo, "{\"type\":\"MEET_INVITE_IN_MEET\",\"request_id\":\"invite\",\"object_id\":\""
                + call.getString("board_id") + "\",\"data\":{\"user_ids\":[\"" + dana + "\"]}}");

        // The server's push (meet invitation, MIA) reaches Dana's phone and she opens it.
        RuntimeEnvironment.getApplication().startActivity(new Intent(RuntimeEnvironment.getApplication(),
                MEPNotificationActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("action_loc_key", "MIA").putExtra("session_key", call.getString("meet_key"))
                .putExtra("user_id", dana));
        host.settle();
        assertEquals("MeetRingActivity", host.top().getClass().getSimpleName());
        assertTrue(host.texts().toString(), host.texts().contains("Leo Marsh"));

        host.tap("btn_accept");
        host.waitFor(1);
        assertEquals("LiveMeetActivity", host.top().getClass().getSimpleName());
        // Dana is in the call's session on the server.
        String board = call.getString("board_id");
        boolean joined = false;
        for (String roster : Core.get().arrayValue(board, "", "rosters")) {
            joined |= dana.equals(Core.get().stringValue(board, roster, "user_id"));
        }
        assertTrue(joined);
    }
}
