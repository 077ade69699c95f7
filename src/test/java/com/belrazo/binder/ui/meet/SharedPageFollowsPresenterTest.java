package com.belrazo.binder.ui.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import android.view.View;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import app.meet3.MirasMeeting;
import com.belrazo.binder.ui.pager.BinderPager;
import com.belrazo.binder.ui.pager.CorePagerAdapter;
import com.belrazo.mepsdk.R;
import standin.Host;
import standin.core.Core;

/**
 * Mira presents two whiteboards in her meeting, which Dana joined from her calendar; when
 * Mira switches to the second page, Dana's meeting panel follows her to it, and lets it go when
 * Mira stops sharing. When Mira shares her screen, Dana joins it from the prompt and watches it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SharedPageFollowsPresenterTest {

    private static final String MIRA = MirasMeeting.MIRA;

    /** Dana's audio, joined on entry, is left in this test's app (not when the next test's finds the meet gone). */
    @After
    public void leaveAudio() {
        LiveMeetManager.getInstance().leaveVoip(null);
    }

    @Test
    public void theSharedPageFollowsThePresentersSwitch() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "m05-follow-test"));
        Core core = Core.get();
        String board = joinMirasMeeting(host, core);

        // Mira shares the first of two whiteboards, then switches to the second.
        String first = whiteboard(core, board, "Sketch 1");
        String second = whiteboard(core, board, "Sketch 2");
        switchPage(core, board, first);
        host.waitFor(2);
        assertEquals(first, shownPage(host));
        // Mira writes in the meeting's chat: the shared page stays.
        core.sendAs(MIRA, "{\"type\":\"CREATE_COMMENT\",\"request_id\":\"c1\",\"object_id\":\"" + board
                + "\",\"data\":{\"text\":\"Next page\"}}");
        host.waitFor(2);
        assertEquals(first, shownPage(host));
        switchPage(core, board, second);
        host.waitFor(2);
        assertEquals(second, shownPage(host));
        // Mira stops sharing: the page leaves Dana's panel.
        core.sendAs(MIRA, "{\"type\":\"STOP_PAGE_SHARING\",\"request_id\":\"s1\",\"object_id\":\"" + board + "\"}");
        host.waitFor(2);
        assertNull(host.top().findViewById(R.id.fl_pager_holder).findViewById(R.id.pager));
    }

    @Test
    public void theAttendeeWatchesThePresentersScreen() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "m05-screen-test"));
        Core core = Core.get();
        String board = joinMirasMeeting(host, core);

        // Mira shares her screen (the screen share service tells the meet); Dana joins it from the prompt.
        core.desktopShare(board, core.stringValue(board, "", "presenter_roster"), true);
        host.waitFor(2);
        host.tap(host.top().getString(R.string.Join));
        host.waitFor(2);
        // Her meet panel shows the shared screen's page, in the view the screen share engine draws in.
        assertEquals(core.stringValue(board, "", "page_share_sharing_page"), shownPage(host));
        View screen = ReflectionHelpers.getField(LiveMeetManager.getInstance().getScreenShareProvider(), "screenShareView");
        assertTrue(screen != null && screen.isAttachedToWindow());
    }

    /** Mira starts her meeting and invites Dana (the signed-in user), who accepts it in her calendar and joins. */
    private static String joinMirasMeeting(Host host, Core core) throws Exception {
        String board = MirasMeeting.accepted(host, core);
        host.tap(host.top().getString(R.string.Join));
        assertEquals("LiveMeetActivity", host.top().getClass().getSimpleName());
        return board;
    }

    private static String whiteboard(Core core, String board, String name) throws Exception {
        String file = new JSONObject(core.sendAs(MIRA, "{\"type\":\"CREATE_FILE\",\"request_id\":\"" + name
                + "\",\"object_id\":\"" + board + "\",\"data\":{\"type\":\"whiteboard\",\"width\":768,\"height\":1024,"
                + "\"name\":\"" + name + "\"}}")).getJSONObject("data").getJSONArray("file_id").getJSONObject(0)
                .getString("item_id");
        return core.stringValue(board, file, "first_page");
    }

    private static void switchPage(Core core, String board, String page) {
        core.sendAs(MIRA, "{\"type\":\"SWITCH_PAGE\",\"request_id\":\"p" + page + "\",\"object_id\":\"" + board
                + "\",\"data\":{\"page_id\":\"" + page + "\"}}");
    }

    private static String shownPage(Host host) {
        BinderPager pager = host.top().findViewById(R.id.fl_pager_holder).findViewById(R.id.pager);
        return ((CorePagerAdapter) pager.getAdapter()).getPage(pager.getCurrentItem()).getId();
    }
}
