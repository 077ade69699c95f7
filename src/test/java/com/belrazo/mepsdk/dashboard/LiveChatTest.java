package com.belrazo.mepsdk.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.binder.ui.chat.ChatSteps;
import com.belrazo.mepsdk.R;

import standin.Host;
import standin.core.Core;

/**
 * The org runs a live-chat channel; a client picks it on the dashboard and lands in a new live
 * chat with the business, routed through that channel; outside the office hours its banner says the
 * office is closed and offers to wait for an agent, whose form leaves a message as a service request of the channel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LiveChatTest {

    @Test
    public void pickingAChannelOpensANewLiveChat() {
        Core.get().setOrgCapability("enable_acd", true);  // the admin's console
        long channel = Core.get().addLiveChatChannel("Support desk");
        Core.get().setOrgProperty("office_hour", "{\"weekdays\":[]}");  // the office opens on no day
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "b15-test"),
                "stubs/host/standin/client-login.steps");
        assertTrue(host.texts().toString(), host.texts().contains("Support desk"));
        // The channel's row: its icon beside its title, a small unread badge and the chat icon at its end.
        View row = ((ViewGroup) host.top().findViewById(R.id.recyclerView_acd)).getChildAt(0);
        ImageView icon = row.findViewById(R.id.acd_icon);
        int[] iconAt = new int[2];
        int[] titleAt = new int[2];
        icon.getLocationOnScreen(iconAt);
        row.findViewById(R.id.acd_title).getLocationOnScreen(titleAt);
        assertTrue(iconAt[0] + icon.getWidth() + " / " + titleAt[0], titleAt[0] >= iconAt[0] + icon.getWidth());
        View badge = row.findViewById(R.id.tv_unread_count);
        assertTrue(badge.getWidth() + " px", 4 * badge.getWidth() < row.getWidth());
        assertNotNull(icon.getDrawable());
        assertNotNull(((ImageView) row.findViewById(R.id.iv_chat)).getDrawable());
        // One channel: no "more channels" card with its own unread badge under it.
        assertFalse(host.top().findViewById(R.id.tv_channel_unread_count).isShown());
        host.tap("Support desk");

        String leo = Core.get().signedInUser();
        String[] chats = Core.get().arrayValue(leo, null, "acd_boards");
        assertEquals(1, chats.length);
        String board = Core.get().stringValue(leo, chats[0], "board_id");
        assertTrue(Core.get().boolValue(board, null, "is_acd"));
        assertEquals(channel, Core.get().longValue(board, null, "routing_channel"));
        assertEquals("ChatActivity", host.top().getClass().getSimpleName());
        assertEquals(board, ChatSteps.boardOf(host.top()));
        assertEquals(60, Core.get().intValue(board, null, "routing_status"));
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.currently_closed_try_again)));
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.Wait_for_agent)));
        // The client's lines show one under another, each row as high as its text.
        host.type("et_input", "My card is blocked");
        host.tap("btn_send");
        host.type("et_input", "Please call me back");
        host.tap("btn_send");
        assertTrue(host.texts().toString(), host.texts().containsAll(java.util.Arrays.asList("My card is blocked", "Please call me back")));

        host.tap(host.top().getString(R.string.Wait_for_agent));
        host.type("et_leave_message_topic", "Card blocked");
        host.type("et_leave_message_description", "Please call me back");
        host.tap("btn_leave_message_send");
        host.waitFor(1);
        assertTrue(host.texts().toString(), host.texts().contains("(toast) " + host.top().getString(R.string.Leave_message_sent)));
        String[] boards = Core.get().arrayValue(leo, null, "boards");
        String request = Core.get().stringValue(leo, boards[boards.length - 1], "board_id");
        assertEquals(channel, Core.get().longValue(request, null, "routing_channel"));
        assertEquals("Card blocked", Core.get().stringValue(request, Core.get().arrayValue(request, "", "todos")[0], "name"));
    }
}
