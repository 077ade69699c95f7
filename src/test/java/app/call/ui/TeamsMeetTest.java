package app.call.ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.mepsdk.R;

/**
 * M12: with Microsoft Teams among the org's meeting services, the user picks it on the schedule
 * screen, connects a Microsoft account (the OAuth page of the central auth service) and schedules;
 * the meeting is made with Teams and its join link shows in the meeting's details.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TeamsMeetTest {

    @Test
    public void teamsMeetingIsScheduledWithTheConnectedAccount() throws InterruptedException {
        ZoomMeetTest.scheduleWith("m12-teams-test", R.string.MS_Team_Meeting, 3, "subject",
                R.string.Meeting_via_Microsoft_Teams);
    }
}
