package com.belrazo.mepwl.anonymous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.task.DeviceHelper;
import standin.Host;
import standin.core.Core;

/** Someone without an account opens a meeting link, gives a name (the page asks for one) and email, and joins as a guest. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GuestJoinTest {

    @Test
    public void aGuestJoinsByTheLink() throws Exception {
        Host host = Host.launch(new File(System.getProperty("build.dir", "target"), "a19-test"));
        host.tap("Agree");
        host.tap("Ok");
        // Dana, on her own device, starts a meeting; its link reaches the guest.
        String answer = Core.get().sendAs("dana.reyes@example.com",
                "{\"type\":\"START_MEET\",\"request_id\":\"start\",\"data\":{\"topic\":\"Open house\"}}");
        JSONObject meet = new JSONObject(answer).getJSONObject("data");
        Uri link = Uri.parse(DeviceHelper.buildMeetLinkOnDomain(meet.getString("meet_key"), false));
        host.top().getApplicationContext().startActivity(new Intent(Intent.ACTION_VIEW, link)
                .addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.settle();
        assertEquals("PreJoinMeetingActivity", host.top().getClass().getSimpleName());

        // No name given: the page asks for one and joins no one.
        host.tap("btn_join");
        assertEquals("PreJoinMeetingActivity", host.top().getClass().getSimpleName());
        assertTrue(host.texts().toString(), host.texts().contains("Name can't be empty"));
        host.type("et_name", "Sam Porter");
        host.type("et_email", "sam.porter@example.org");
        host.tap("btn_join");
        host.waitFor(1);
        assertEquals("LiveMeetActivity", host.top().getClass().getSimpleName());
        // The guest, the anonymous user the server made for this device, is in the meeting's session.
        String guest = Core.get().signedInUser();
        String board = meet.getString("board_id");
        List<String> users = new ArrayList<>();
        for (String roster : Core.get().arrayValue(board, "", "rosters")) {
            users.add(Core.get().stringValue(board, roster, "user_id") + " " + Core.get().stringValue(board, roster, "name"));
        }
        // Under the name the guest gave: the host's roster shows it.
        assertTrue(users.toString(), Core.get().boolValue(guest, "", "is_anonymous") && users.contains(guest + " Sam Porter"));
    }
}
