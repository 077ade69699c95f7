package app.call.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.mepsdk.R;

import standin.Host;
import standin.core.Core;
import standin.core.Integrations;

/**
 * M12: a meeting held with Zoom is changed and then deleted from its details; Zoom's meeting changes
 * with it and is removed with it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ZoomMeetEditTest {

    @Test
    public void zoomMeetingIsRenamedThenDeleted() throws InterruptedException {
        // The org lets its members edit the meetings they schedule (an admin's setting).
        Core.get().setOrgProperty("can_schedule_meet", true);
        Host host = ZoomMeetTest.scheduleWith("m12-edit-test", R.string.Zoom_Meeting, 1, "topic", R.string.Meeting_via_Zoom);
        editAndDelete(host, "topic");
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
