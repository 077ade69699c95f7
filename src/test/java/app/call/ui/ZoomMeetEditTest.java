package app.call.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.mepsdk.R;

import standin.Host;
import standin.core.Core;
import standin.core.Integrations;
import standin.core.Store;

/**
 * With Zoom among the org's meeting services, the user picks Zoom on the schedule screen, connects a
 * Zoom account (the OAuth page of the central auth service; the screen shows it connected) and
 * schedules; the meeting is made with Zoom and its link shows in its details. It is changed and then
 * deleted from its details; Zoom's meeting changes with it and is removed with it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ZoomMeetEditTest {

    @Test
    public void zoomMeetingIsRenamedThenDeleted() {
        Host host = scheduleWith("m12-edit-test", R.string.Zoom_Meeting, 1, "topic", R.string.Meeting_via_Zoom);
        editAndDelete(host, "topic");
    }

    /**
     * Schedules "Harbor sync" with the meeting service of the given label, connecting its account on the
     * way; the meeting is made with that service (its vendor type, its topic under topicKey) and the
     * details show the via label and the service's join link.
     */
    static Host scheduleWith(String out, int service, int vendorType, String topicKey, int via) {
        Core core = Core.get();
        core.setOrgTag("Session_Service_Types", "SERVICE_DEFAULT,SERVICE_ZOOM,SERVICE_MSTEAM");
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), out));
        host.tap("fab_home");
        host.tap("layout_schedule_meeting");
        host.type("et_meet_title", "Harbor sync");
        ScheduleMeetTest.startTomorrow(host);
        host.tap("rl_meet_type_select_item");
        host.tap(host.top().getString(service));
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.Connect)));

        host.tap("btn_connect");
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.Connected)));
        assertTrue(host.texts().toString(), host.texts().contains("dana.reyes@example.com"));

        host.tap("btn_menu");
        assertEquals("MainActivity", host.top().getClass().getSimpleName());
        String me = core.signedInUser();
        String board = core.stringValue(me, core.arrayValue(me, "", "meets")[0], "board_id");
        assertEquals(vendorType, core.intValue(board, "", "vendor_service_type"));
        Store.Obj meeting = Integrations.meeting(core.stringValue(board, "", "vendor_meet_id"));
        assertNotNull(meeting);
        assertEquals("Harbor sync", meeting.self().str(topicKey));

        host.tap("Calendar");
        host.tap("Harbor sync");
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(via)));
        assertTrue(host.texts().toString(), host.texts().contains(meeting.self().str("join_url")));
        return host;
    }

    /** From the details of the meeting "Harbor sync" held with a meeting service: rename it, then delete it. */
    static void editAndDelete(Host host, String topicKey) {
        Core core = Core.get();
        String me = core.signedInUser();
        String board = core.stringValue(me, core.arrayValue(me, "", "meets")[0], "board_id");
        String vendorId = core.stringValue(board, "", "vendor_meet_id");

        host.tap(host.top().getString(R.string.Edit));
        host.type("et_meet_title", "Harbor review");
        host.tap(host.top().getString(R.string.Save));
        assertTrue(host.texts().toString(), host.texts().contains("Harbor review"));
        assertEquals("Harbor review", Integrations.meeting(vendorId).self().str(topicKey));

        host.tap(host.top().getString(R.string.Edit));
        host.tap(host.top().getString(R.string.Delete));
        host.tap(host.top().getString(R.string.Delete));
        assertEquals("MainActivity", host.top().getClass().getSimpleName());
        assertNull(Integrations.meeting(vendorId));
        assertEquals(0, core.arrayValue(me, "", "meets").length);
    }
}
