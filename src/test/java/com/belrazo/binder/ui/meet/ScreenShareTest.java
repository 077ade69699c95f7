package com.belrazo.binder.ui.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.mepsdk.R;
import standin.Host;
import standin.core.Core;

/** The host shares the device's screen in a meeting; the meeting shares it as its page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreenShareTest {

    @Test
    public void theScreenIsSharedInTheMeeting() {
        Host host = LiveMeetTest.startMeetNow("m05-test");
        assertEquals("LiveMeetActivity", host.top().getClass().getSimpleName());

        host.tap("btn_meet_share");
        host.tap(host.top().getString(R.string.meet_share_screen));
        host.waitFor(1);
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.Meet_stop_share)));
        // The meeting's server shares the screen as a freeform page of the meet.
        String board = LiveMeetManager.getInstance().getMeetObject().getBoardId();
        assertTrue(Core.get().boolValue(board, "", "page_share_is_started"));
        String page = Core.get().stringValue(board, "", "page_share_sharing_page");
        assertEquals(80, Core.get().intValue(board, page, "page_type"));
    }
}
