package ixvalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.mepsdk.R;
import standin.Host;
import standin.core.Core;

/** In a meeting, the user picks Dial in on their own row of the people list: the dial-in page shows the meeting's number. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DialInTest {

    @Test
    public void dialInShowsTheMeetingsPhoneNumber() {
        // The org's admin: Dana's meetings may be joined by phone, through the org's telephony bridge (one number).
        Core.get().setUserCap("dana.reyes@example.com", "allow_meet_telephony", true);
        Core.get().setOrgProperty("telephone_conf",
                "{\"numbers\":[{\"number\":\"+1 555 0100\",\"location\":\"Denver\",\"is_default\":true}]}");
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "m10-test"));
        host.tap("fab_home");
        host.tap("layout_start_meeting");
        host.tap("btn_menu");
        host.tap("btn_meet_people");
        String me = host.top().getString(R.string.x_Me, "Dana Reyes");
        host.hold(me);
        host.tap(host.top().getString(R.string.Dial_in));

        assertTrue(host.top().getClass().getSimpleName() + " " + host.texts(), host.texts().contains("+1 555 0100"));
        assertTrue(host.texts().contains("Denver"));
        // Opening the page raises no meeting error (Error 1030: ...).
        assertTrue(host.texts().toString(), host.texts().stream().noneMatch(t -> t.startsWith("(toast)")));
        // The meeting's number, in groups of three, to key in after the call connects.
        String id = LiveMeetManager.getInstance().getMeetId().replaceAll("(.{3})", "$1 ").trim();
        assertTrue(host.texts().toString(), host.texts().contains(id));
        // Each number is told by its label before it.
        List<String> texts = host.texts();
        assertEquals(texts.toString(), texts.indexOf(host.top().getString(R.string.Meeting_ID)) + 1, texts.indexOf(id));
        assertEquals(texts.toString(), texts.indexOf(host.top().getString(R.string.Participant_ID)) + 1,
                texts.indexOf(String.valueOf(LiveMeetManager.getInstance().getMyRoster().getParticipantNumber())));
    }
}
