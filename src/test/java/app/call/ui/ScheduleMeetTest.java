package app.call.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.time.LocalTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Host;

/** S02: schedule a meeting from the home menu; the calendar then lists what the backend stored. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScheduleMeetTest {

    @Test
    public void scheduledMeetingShowsInTheCalendar() throws InterruptedException {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "s02-test"));
        // The scheduler proposes the current minute and refuses a start in the past: begin early
        // in a minute, so that the proposal is still valid when Schedule is tapped.
        while (LocalTime.now().getSecond() > 40) {
            Thread.sleep(500);
        }
        host.tap("fab_home");
        host.tap("layout_schedule_meeting");
        assertEquals("MXStackActivity", host.top().getClass().getSimpleName());
        host.type("et_meet_title", "Quarterly review");
        // Its repeat page is titled Repeat.
        host.tap("layout_repeat");
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(com.belrazo.mepwl.R.string.Repeat)));
        host.back();
        host.tap("btn_menu");
        assertEquals("MainActivity", host.top().getClass().getSimpleName());

        host.tap("Calendar");
        assertTrue(host.texts().toString(), host.texts().contains("Quarterly review"));
        String host1 = host.top().getString(com.belrazo.mepwl.R.string.Hosted_by, "Dana Reyes");
        assertTrue(host.texts().toString(), host.texts().contains(host1));
    }
}
