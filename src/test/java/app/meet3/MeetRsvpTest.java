package app.meet3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.mepsdk.R;

import standin.Host;
import standin.core.Core;

/**
 * Mira, a colleague, invites Dana to her meeting and starts it. Dana opens it from the
 * calendar and accepts: the server holds her answer as accepted (10), the details say so and
 * offer Join. She then declines from the RSVP menu: declined (20), no Join.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MeetRsvpTest {

    @Test
    public void inviteeAcceptsThenDeclines() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "s03-rsvp-test"));
        Core core = Core.get();
        String dana = core.signedInUser();
        MirasMeeting.accepted(host, core);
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
