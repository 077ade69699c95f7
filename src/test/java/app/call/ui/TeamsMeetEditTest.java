package app.call.ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.mepsdk.R;

import standin.Host;

/**
 * The user schedules a meeting with Microsoft Teams, connecting a Microsoft account on the way; the
 * meeting is made with Teams and its join link shows in its details. It is renamed and then deleted from
 * its details; the Teams meeting follows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TeamsMeetEditTest {

    @Test
    public void teamsMeetingIsRenamedThenDeleted() throws InterruptedException {
        Host host = ZoomMeetEditTest.scheduleWith("m12-teams-edit-test", R.string.MS_Team_Meeting, 3, "subject",
                R.string.Meeting_via_Microsoft_Teams);
        ZoomMeetEditTest.editAndDelete(host, "subject");
    }
}
