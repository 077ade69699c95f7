package com.belrazo.binder.ui.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.binder.MyProfileInteractorImpl;
import standin.Host;
import standin.core.Core;

/** Meet now from the home menu, with my video on (the host ends it for all: LiveMeetEndTest). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LiveMeetTest {

    static Host startMeetNow(String folder) {
        return startMeetNow(Host.signedIn(new File(System.getProperty("build.dir", "target"), folder)));
    }

    /** From the main window, the signed-in user starts a meeting now (the home menu's Meet Now) and opens its menu. */
    static Host startMeetNow(Host host) {
        host.tap("fab_home");
        host.tap("layout_start_meeting");
        host.tap("btn_menu");
        return host;
    }

    @Test
    public void meetNowOpensTheLiveMeetingWithItsNumber() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "m01-test"));
        host.tap("fab_home");
        host.tap("layout_start_meeting");
        // The Meet Now page's invite button has its word.
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(com.belrazo.mepsdk.R.string.Invite_Participants)));
        host.tap("all_video_switch"); // Start with my video on
        host.tap("btn_menu");
        assertEquals("LiveMeetActivity", host.top().getClass().getSimpleName());
        // The host's video is on: Stop video, and the server's roster has her in the video session.
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(com.belrazo.mepsdk.R.string.Meet_stop_video)));
        assertTrue(Core.get().boolValue(LiveMeetManager.getInstance().getMeetObject().getBoardId(),
                LiveMeetManager.getInstance().getMyRoster().getRosterId(), "is_in_video_session"));
        // The meeting number the backend gave the new meet.
        String number = LiveMeetManager.getInstance().getMeetId();
        assertTrue(number, number != null && number.matches("\\d{9}"));
        assertTrue(host.texts().toString(), host.texts().contains(number));
        assertTrue(LiveMeetManager.getInstance().isHost());
        // The meet carries the topic the Meet Now page gave it ("Meet: Dana").
        String topic = host.top().getString(com.belrazo.mepsdk.R.string._Meet,
                MyProfileInteractorImpl.getInstance().getPermissions().getFirstName());
        assertEquals(topic, Core.get().stringValue(LiveMeetManager.getInstance().getMeetObject().getBoardId(), "", "topic"));
        // Back on Home, the meeting's card is titled with that topic (not the org's name)
        host.back();
        assertTrue(host.texts().toString(), host.texts().contains(topic));
    }
}
