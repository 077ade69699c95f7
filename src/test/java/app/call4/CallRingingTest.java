package app.call4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.notification.MEPNotificationActivity;
import standin.Host;
import standin.core.Core;

/**
 * A colleague calls the user; the call's ring shows him, and Decline marks her call log declined
 * and closes the ring (his hanging up before she answers closes it too);
 * Accept joins the call, which is connected with her audio joined; his hanging up then closes her call screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CallRingingTest {

    @Test
    public void anIncomingCallRingsAndIsDeclined() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "m08-call-test"));
        String log = leoCallsAndHerPhoneRings(host);
        assertTrue(host.texts().toString(), host.texts().contains("Leo Marsh"));
        // Decline and Accept are buttons a finger can take, side by side.
        android.view.View decline = host.top().findViewById(R.id.dialpad_floating_action_button);
        android.view.View accept = host.top().findViewById(R.id.dialpad_floating_action_button2);
        assertTrue(decline.getHeight() + " px", decline.getHeight() >= 48 * host.top().getResources().getDisplayMetrics().density);
        assertEquals(decline.getTop(), accept.getTop());

        host.tap(host.top().getString(R.string.Decline));
        // Her call log on the server keeps her answer: declined; the ring is gone.
        assertEquals(220, Core.get().intValue(Core.get().signedInUser(), log, "status"));
        assertEquals("MainActivity", host.top().getClass().getSimpleName());

        // He calls again and hangs up before she answers (his device ends the call's meet): her
        // call log is cancelled and her ring closes.
        log = leoCallsAndHerPhoneRings(host);
        String board = Core.get().stringValue(Core.get().signedInUser(), log, "board_id");
        Core.get().sendAs("leo.marsh@example.com", "{\"type\":\"END_MEET\",\"request_id\":\"end\",\"data\":{\"meet_key\":\""
                + Core.get().stringValue(board, "", "meet_session_key") + "\"}}");
        host.waitFor(2);
        assertEquals(200, Core.get().intValue(Core.get().signedInUser(), log, "status"));
        assertEquals("MainActivity", host.top().getClass().getSimpleName());
    }

    @Test
    public void anAcceptedCallIsConnected() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "m08-call-accept-test"));
        String log = leoCallsAndHerPhoneRings(host);

        host.tap(host.top().getString(R.string.Accept));
        host.waitFor(2);
        // Her call screen shows the call connected: its duration in place of "Calling".
        assertEquals("LiveMeetActivity", host.top().getClass().getSimpleName());
        List<String> texts = host.texts();
        assertFalse(texts.toString(), texts.contains(host.top().getString(R.string.Calling_)));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.matches("\\d\\d:\\d\\d")));
        // Her audio is joined on entry: Mute or Unmute, not Join audio.
        assertFalse(texts.toString(), texts.contains(host.top().getString(R.string.Meet_join_audio)));
        assertTrue(texts.toString(), texts.contains(host.top().getString(R.string.Mute))
                || texts.contains(host.top().getString(R.string.Unmute)));
        // She joined the call's meeting: the server connected the call on both sides.
        String dana = Core.get().signedInUser();
        String leo = Core.get().userId("leo.marsh@example.com");
        assertEquals(130, Core.get().intValue(dana, log, "status"));
        String leos = Core.get().arrayValue(leo, "", "call_logs")[0];
        assertEquals(Core.get().stringValue(dana, log, "call_id"), Core.get().stringValue(leo, leos, "call_id"));
        assertEquals(130, Core.get().intValue(leo, leos, "status"));

        // He hangs up (his device leaves the call's meet): the call is over and her call screen closes.
        String board = Core.get().stringValue(dana, log, "board_id");
        Core.get().sendAs("leo.marsh@example.com", "{\"type\":\"LEAVE_MEET\",\"request_id\":\"leave\",\"data\":{"
                + "\"meet_key\":\"" + Core.get().stringValue(board, "", "meet_session_key") + "\"}}");
        host.waitFor(2);
        assertEquals("MainActivity", host.top().getClass().getSimpleName());
    }

    @Test
    public void aClientCallsFromHisDashboard() throws Exception {
        app.fenvaria.MeetingRequestTest.leoIsDanasContact();
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "m08-client-call-test"),
                "stubs/host/standin/client-login.steps");
        // His dashboard's team card calls Dana: his call screen opens (the dashboard's pulse for the ongoing call,
        // which restarts itself, runs on below it).
        host.tap("btn_item_team_member_call");
        assertEquals("LiveMeetActivity", host.top().getClass().getSimpleName());
        // He hangs up: his dashboard is back (and no call is left over for the next test).
        host.tap("btn_meet_leave");
        host.tap(host.top().getString(R.string.Meet_leave_meeting));
        assertEquals("DashboardActivity", host.top().getClass().getSimpleName());
    }

    /**
     * Leo, on his own device, calls the signed-in Dana (a call meeting started with her invited to it); the
     * server's push reaches her phone and she opens it: the call rings. Her call log's id.
     */
    private static String leoCallsAndHerPhoneRings(Host host) throws Exception {
        // The device plays sounds (the ringtone: a short clip).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        String dana = Core.get().signedInUser();
        String leo = "leo.marsh@example.com";
        Core.get().addOrgMember(leo, "Leo Marsh");
        String answer = Core.get().sendAs(leo, "{\"type\":\"START_MEET\",\"request_id\":\"call\",\"data\":{"
                + "\"topic\":\"Leo Marsh\",\"is_flexible\":true,\"tags\":[{\"key\":\"API_MXCallFlag\",\"value\":\"true\"}]}}");
        String board = new JSONObject(answer).getJSONObject("data").getString("board_id");
        Core.get().sendAs(leo, "{\"type\":\"MEET_INVITE_IN_MEET\",\"request_id\":\"invite\",\"object_id\":\""
                + board + "\",\"data\":{\"user_ids\":[\"" + dana + "\"]}}");
        String[] logs = Core.get().arrayValue(dana, "", "call_logs");
        String log = logs[logs.length - 1];

        // The server's push (a call arrived, ACA, naming her call log's call) reaches her phone and she opens it.
        JSONObject push = new JSONObject().put("call_logs", new JSONArray().put(new JSONObject()
                .put("call_id", Core.get().stringValue(dana, log, "call_id"))));
        RuntimeEnvironment.getApplication().startActivity(new Intent(RuntimeEnvironment.getApplication(),
                MEPNotificationActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("action_loc_key", "ACA")
                .putExtra("request", new JSONObject().put("object", new JSONObject().put("user", push)).toString()));
        host.settle();
        assertEquals("CallRingingActivity", host.top().getClass().getSimpleName());
        return log;
    }
}
