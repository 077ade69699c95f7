package com.belrazo.binder.ui.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.mepsdk.R;
import standin.Host;
import standin.core.Core;

/** M05: the host shares a new whiteboard in a meeting, from Share's content entries. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShareWhiteboardTest {

    @Test
    public void aWhiteboardIsSharedInTheMeeting() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "m05-wb-test"));
        host.tap("fab_home");
        host.tap("layout_start_meeting");
        host.tap("btn_menu");

        host.tap("btn_meet_share");
        host.tap(host.top().getString(R.string.meet_share_content));
        host.waitFor(1);
        host.tap(host.top().getString(R.string.Whiteboard));
        host.waitFor(2);

        // The meeting's server made a whiteboard file in the meet and shares its page.
        String board = LiveMeetManager.getInstance().getMeetObject().getBoardId();
        assertTrue(Core.get().boolValue(board, "", "page_share_is_started"));
        String page = Core.get().stringValue(board, "", "page_share_sharing_page");
        assertEquals(0, Core.get().intValue(board, page, "page_type"));
        String file = Core.get().stringValue(board, page, "file");
        assertEquals(host.top().getString(R.string.Whiteboard), Core.get().stringValue(board, file, "name"));
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.Meet_stop_share)));
    }
}
