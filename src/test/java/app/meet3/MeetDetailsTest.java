package app.meet3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.meetinglink.MeetingLinks;
import app.model.UserBinder;
import com.belrazo.mepsdk.R;
import standin.Host;

/**
 * S03: a meeting of the calendar opens its details: topic and the join link with its meeting number, and
 * Edit, as it is one's own; Start opens it with its audio joined.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MeetDetailsTest {

    @Test
    public void calendarMeetingOpensItsDetails() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "s03-test"));
        long start = System.currentTimeMillis() + 3600_000L;
        UserBinder meet = MeetingLinks.scheduleMeet(host, "Design review", start, false, null);
        host.tap("Calendar");
        host.tap("Design review");
        assertEquals("MXStackActivity", host.top().getClass().getSimpleName());
        assertTrue(host.texts().toString(), host.texts().contains("Design review"));
        String key = meet.getMeetSessionKey();
        assertTrue(host.texts().toString(), host.texts().stream().anyMatch(t -> t.endsWith("sessioncode=" + key)));
        // One's own meeting offers Edit.
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.Edit)));
        // Start (early: confirmed): the meeting opens with its audio joined (Mute or Unmute, not Join audio).
        host.tap(host.top().getString(com.belrazo.mepwl.R.string.Start));
        host.tap(host.top().getString(com.belrazo.mepwl.R.string.Start));
        assertEquals("LiveMeetActivity", host.top().getClass().getSimpleName());
        assertFalse(host.texts().toString(), host.texts().contains(host.top().getString(com.belrazo.mepsdk.R.string.Meet_join_audio)));
    }
}
