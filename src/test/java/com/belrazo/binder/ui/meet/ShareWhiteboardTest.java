/*
 * Starts a meeting with LiveMeetTest.startMeetNow, then shares a new whiteboard through Share, its
 * content entry and the Whiteboard entry. The result is checked in two places. On the server, read
 * through Core by the meet's board id, it checks the sharing flag, the shared page, that page's
 * type, its file and the file's name. On screen, it checks the Stop share label and the pager's
 * current page, so the server and the panel must agree on the same page id.
 */
package com.belrazo.binder.ui.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.binder.ui.pager.BinderPager;
import com.belrazo.binder.ui.pager.CorePagerAdapter;
import com.belrazo.mepsdk.R;
import standin.Host;
import standin.core.Core;

/** The host shares a new whiteboard in a meeting, from Share's content entries, and sees it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShareWhiteboardTest {

    @Test
    public void aWhiteboardIsSharedInTheMeeting() {
        // startMeetNow signs in under its own build-dir folder and leaves the live meeting on top
        // with its menu already tapped.
        Host host = LiveMeetTest.startMeetNow("m05-wb-test");

        host.tap("btn_meet_share");
        host.tap(host.top().getString(R.string.meet_share_content));
        // Gives the content sheet time to appear before its Whiteboard entry is looked up by text.
        host.waitFor(1);
        host.tap(host.top().getString(R.string.Whiteboard));
        // Longer wait, since the file has to be created and shared before the server state is
        // read.
        host.waitFor(2);

        // The meeting's server made a whiteboard file in the meet and shares its page.
        String board = LiveMeetManager.getInstance().getMeetObject().getBoardId();
        assertTrue(Core.get().boolValue(board, "", "page_share_is_started"));
        String page = Core.get().stringValue(board, "", "page_share_sharing_page");
        // ScreenShareTest expects 80 here, so this value tells the whiteboard page apart from a
        // shared screen.
        assertEquals(0, Core.get().intValue(board, page, "page_type"));
        String file = Core.get().stringValue(board, page, "file");
        // The page refers to its file by id, and the file's name must equal the same localized
        // label that was tapped.
        assertEquals(host.top().getString(R.string.Whiteboard), Core.get().stringValue(board, file, "name"));
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.Meet_stop_share)));

        // The meeting panel shows the shared page.
        BinderPager pager = host.top().findViewById(R.id.fl_pager_holder).findViewById(R.id.pager);
        // The adapter maps the pager's current index to a page, whose id must be the server's
        // shared page.
        assertEquals(page, ((CorePagerAdapter) pager.getAdapter()).getPage(pager.getCurrentItem()).getId());
    }
}
