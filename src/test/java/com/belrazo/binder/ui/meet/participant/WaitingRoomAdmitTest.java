package com.belrazo.binder.ui.meet.participant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.meetinglink.MeetingLinks;
import app.model.UserBinder;
import app.task.DeviceHelper;
import com.belrazo.mepwl.R;
import standin.Host;
import standin.core.Core;

/** The host of a meeting with a waiting room sees who is waiting, admits one and removes another. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WaitingRoomAdmitTest {

    /** A guest's device knocks on the meeting with that key, under their name and email. */
    private static void knock(String email, String name, String key) {
        Core.get().sendAs(email, "{\"type\":\"CREATE_WAITING_ROOM_USER\",\"request_id\":\"k\",\"data\":{\"meet_key\":\""
                + key + "\",\"name\":\"" + name + "\",\"email\":\"" + email + "\"}}");
    }

    private static String rosterOf(String board, String email) {
        String user = Core.get().userId(email);
        return Arrays.stream(Core.get().arrayValue(board, "", "rosters"))
                .filter(r -> user.equals(Core.get().stringValue(board, r, "user_id"))).findFirst().orElse(null);
    }

    @Test
    public void hostAdmitsOneGuestAndRemovesAnother() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "m07-host-test"));
        // Dana's meeting lets guests in through a waiting room; she starts it from its link.
        long start = System.currentTimeMillis();
        UserBinder meet = MeetingLinks.scheduleMeet(host, "Open house", start, true, null);
        String key = meet.getMeetSessionKey();
        String board = meet.getBoardId();
        host.top().getApplicationContext().startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(DeviceHelper.buildMeetLinkOnDomain(key, false)))
                .addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.settle();
        knock("sam.porter@example.org", "Sam Porter", key);
        host.tap("btn_meet_people");
        String waitingRoom = host.top().getString(R.string.Waiting_Room);
        assertTrue(host.texts().toString(), host.texts().contains(waitingRoom) && host.texts().contains("Sam Porter"));

        host.tap(host.top().getString(R.string.meeting_waiting_room_admit));
        // The server holds Sam as admitted (JoinStatus.approved); no one waits any more.
        assertEquals(20, Core.get().intValue(board, rosterOf(board, "sam.porter@example.org"), "waiting_user_status"));
        assertFalse(host.texts().toString(), host.texts().contains(waitingRoom));

        knock("lee.quinn@example.org", "Lee Quinn", key);
        host.settle();
        assertTrue(host.texts().toString(), host.texts().contains("Lee Quinn"));
        host.tap(host.top().getString(R.string.Remove));
        host.tap(host.top().getString(R.string.Remove));
        // Denied: Lee's roster has left the meeting (Lee's waiting room tells Lee so).
        assertEquals(null, rosterOf(board, "lee.quinn@example.org"));
        assertFalse(host.texts().toString(), host.texts().contains("Lee Quinn"));
    }
}
