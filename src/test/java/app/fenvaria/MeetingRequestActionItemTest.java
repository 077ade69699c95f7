package app.fenvaria;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.mepsdk.R;
import standin.Host;

/**
 * The participant's dashboard: Dana sends Leo a meeting request (MeetingRequestTest's opening);
 * Leo logs in: his dashboard's action-items card counts it, and its list shows the request.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MeetingRequestActionItemTest {

    @Test
    public void theRequestIsOneOfLeosActionItems() throws Exception {
        MeetingRequestTest.leoIsFreeForHalfAnHour();
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "s05-action-item-test"));
        MeetingRequestTest.requestOpened(host);
        MeetingRequestTest.sent(host);
        MeetingRequestSlotTest.leoLogsIn(host);

        String one = host.top().getResources().getQuantityString(R.plurals.x_Action_Items, 1, 1);
        assertTrue(host.texts().toString(), host.texts().contains(one));
        host.tap(one);
        host.waitFor(1);
        assertTrue(host.texts().toString(), host.texts().contains("Budget review call")); // the request Dana sent him
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.Meeting_Request_assigned_to_you)));
    }
}
