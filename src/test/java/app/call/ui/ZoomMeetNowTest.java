package app.call.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.quicklink.QuickLinkTest;

import standin.Host;
import standin.core.Core;
import standin.core.Integrations;
import standin.core.Store;

/**
 * With Zoom among the org's meeting services, the user starts a meeting now with Zoom (the home
 * button's Start meeting, Zoom, connect the account, Start): Zoom makes the meeting, the server holds it
 * as a Zoom meet, and the phone's browser opens Zoom's start link.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ZoomMeetNowTest {

    @Test
    public void zoomMeetingStartsNow() {
        Host host = startNowWith("m12-now-test", R.string.Zoom_Meeting, 1);
        Store.Obj meeting = vendorMeeting();
        assertEquals(meeting.self().str("start_url"), host.top().getIntent().getDataString());
    }

    /**
     * With a browser on the phone, starts a meeting now with the service of that label, connecting
     * its account on the way; the server holds the meet with that vendor type, and the browser is on top.
     */
    static Host startNowWith(String out, int service, int vendorType) {
        Core core = Core.get();
        core.setOrgTag("Session_Service_Types", "SERVICE_DEFAULT,SERVICE_ZOOM,SERVICE_MSTEAM");
        QuickLinkTest.installAppFor("https");
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), out));
        host.tap("fab_home");
        host.tap("layout_start_meeting");
        host.tap("rl_meet_type_select_item");
        host.tap(host.top().getString(service));
        host.tap("btn_connect");
        host.tap("btn_menu");

        assertEquals(vendorType, core.intValue(meetBoard(), "", "vendor_service_type"));
        assertEquals(QuickLinkTest.OtherApp.class, host.top().getClass());
        return host;
    }

    /** The signed-in user's (only) meet board. */
    private static String meetBoard() {
        Core core = Core.get();
        String me = core.signedInUser();
        return core.stringValue(me, core.arrayValue(me, "", "meets")[0], "board_id");
    }

    /** The vendor's meeting the signed-in user's meet names. */
    static Store.Obj vendorMeeting() {
        Store.Obj meeting = Integrations.meeting(Core.get().stringValue(meetBoard(), "", "vendor_meet_id"));
        assertNotNull(meeting);
        return meeting;
    }
}
