package com.belrazo.mepsdk.calendar;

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
import standin.Host;

/** S01: the calendar tab lists the meetings the backend holds for the signed-in user. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CalendarTest {

    @Test
    public void calendarListsTheUsersMeetings() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "s01-test"));
        long start = System.currentTimeMillis() + 3600_000L;
        UserBinder meet = MeetingLinks.scheduleMeet(host, "Budget check-in", start, false, null);
        assertTrue(meet != null);
        assertFalse(host.texts().contains("Budget check-in"));
        host.tap("Calendar");
        assertTrue(host.texts().toString(), host.texts().contains("Budget check-in"));
        String hostedBy = host.top().getString(com.belrazo.mepwl.R.string.Hosted_by, "Dana Reyes");
        assertTrue(host.texts().toString(), host.texts().contains(hostedBy));
    }
}
