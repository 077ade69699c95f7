package com.belrazo.mepsdk.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.chat.TestAccount;
import com.belrazo.binder.ui.chat.ChatSteps;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Host;
import standin.core.Core;

/** The timeline lists the user's workspaces, searches them by title and filters them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TimelineTest {

    @Test
    public void timelineListsANewConversationAndSearchFindsItByTitle() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "b02-test"));
        String empty = host.top().getString(com.belrazo.mepsdk.R.string.No_Conversations);
        assertTrue(host.texts().toString(), host.texts().contains(empty));
        ChatSteps.newConversation(host, "Harbor launch plan");
        host.waitFor(2);
        // Back from the new workspace (its pages, then the screen) to the main window.
        for (int i = 0; i < 3 && !"MainActivity".equals(host.top().getClass().getSimpleName()); i++) {
            host.back();
        }
        assertEquals("MainActivity", host.top().getClass().getSimpleName());
        // Home -> Calendar -> Home makes the Home page anew: its title still stands once (beside the tab's name)
        androidx.viewpager.widget.ViewPager pager = host.top().findViewById(com.belrazo.mepsdk.R.id.main_pager);
        pager.setCurrentItem(2, false);
        host.settle();
        pager.setCurrentItem(0, false);
        host.settle();
        assertEquals(host.texts().toString(), 2, java.util.Collections.frequency(host.texts(), host.top().getString(com.belrazo.mepsdk.R.string.Home)));

        assertTrue(host.texts().toString(), host.texts().contains("Harbor launch plan"));
        assertFalse(host.texts().toString(), host.texts().contains(empty));
        // Rows as high as what they show: with two more conversations, all three names show on the first screen.
        String pier = TestAccount.newWorkspaceWith("Pier budget", "leo.marsh@example.com").getBoardId();
        for (int i = 1; i <= 3; i++) { // Leo writes three messages there
            Core.get().sendAs("leo.marsh@example.com", "{\"type\":\"CREATE_COMMENT\",\"request_id\":\"p" + i
                    + "\",\"object_id\":\"" + pier + "\",\"data\":{\"text\":\"Quote " + i + " is in\"}}");
        }
        TestAccount.newWorkspace("Dock schedule");
        host.settle();
        for (String name : new String[] {"Harbor launch plan", "Pier budget", "Dock schedule"}) {
            assertTrue(name + " " + host.texts(), shownWhole(host.top().getWindow().getDecorView(), name));
        }
        // She reads Pier budget: its unread count (3) is cleared.
        assertEquals(3, unread(pier));
        host.tap("Pier budget");
        assertTrue(host.texts().toString(), host.texts().contains("Quote 3 is in"));
        host.back();
        assertEquals(0, unread(pier));
        // Leo asks her for files there: its row tells it in plain words, with no marker before the title.
        Core.get().sendAs("leo.marsh@example.com", "{\"type\":\"CREATE_TRANSACTION\",\"request_id\":\"p4\",\"object_id\":\""
                + pier + "\",\"data\":{\"type\":30,\"title\":\"Hull survey\",\"status\":10,\"steps\":[{\"assignee_user_id\":\""
                + Core.get().signedInUser() + "\",\"order_number\":100,\"type\":0}]}}");
        host.waitFor(1);
        assertTrue(host.texts().toString(), host.texts().contains("Hull survey assigned to You"));
        host.type("search_src_text", "Quarterly");
        host.waitFor(1);
        assertFalse(host.texts().toString(), host.texts().contains("Harbor launch plan"));
        host.type("search_src_text", "Harbor");
        host.waitFor(1);
        assertTrue(host.texts().toString(), host.texts().contains("Harbor launch plan"));
        // The filter sheet's Unread, applied, leaves out the conversation she has read.
        host.tap("timeline_search_filter_icon");
        host.tap(host.top().getString(com.belrazo.mepsdk.R.string.Unread));
        host.tap("btn_apply");
        assertFalse(host.texts().toString(), host.texts().contains("Harbor launch plan"));
    }

    /** The signed-in user's stored count of unread feeds of that workspace. */
    private static int unread(String board) {
        String user = Core.get().signedInUser();
        for (String ub : Core.get().arrayValue(user, "", "boards")) {
            if (board.equals(Core.get().stringValue(user, ub, "board_id"))) {
                return Core.get().intValue(user, ub, "feed_unread_count");
            }
        }
        return -1;
    }

    /** Whether a view showing that text lies whole on the screen as it stands, without scrolling. */
    private static boolean shownWhole(View v, String text) {
        Rect shown = new Rect();
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v.getGlobalVisibleRect(shown) && shown.height() == v.getHeight()
                    && shown.bottom <= v.getResources().getDisplayMetrics().heightPixels;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shownWhole(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
