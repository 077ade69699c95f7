package app.call.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.mepsdk.R;

import standin.Host;

/**
 * The same start-now with Microsoft Teams: Teams makes the meeting, the server holds it as a Teams
 * meet, and the phone's browser opens the meeting's join link.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TeamsMeetNowTest {

    @Test
    public void teamsMeetingStartsNow() {
        Host host = ZoomMeetNowTest.startNowWith("m12-teams-now-test", R.string.MS_Team_Meeting, 3);
        assertEquals(ZoomMeetNowTest.vendorMeeting().self().str("join_url"), host.top().getIntent().getDataString());
    }
}
