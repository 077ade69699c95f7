package com.belrazo.mepsdk.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import app.model.UserBinder;

import com.belrazo.binder.ui.chat.ChatSteps;
import com.belrazo.binder.ui.pageview.ViewFinder;
import com.belrazo.mepsdk.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Host;
import standin.core.Core;

/**
 * From the timeline's menu the user opens the archived list, picks a conversation to archive;
 * it then stands in the archived list and no more in the timeline, and the server holds it archived.
 * A member's new message brings it back to the timeline, as the archive dialog tells.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ArchiveConversationsTest {

    @Test
    public void archivedConversationLeavesTheTimelineForTheArchivedList() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "b03-test"));
        UserBinder chat = ChatSteps.newConversationOnTimeline(host, "Harbor launch plan");
        assertTrue(host.texts().toString(), host.texts().contains("Harbor launch plan"));
        String sam = Core.get().addOrgMember("sam.ortiz@example.com", "Sam Ortiz");
        Core.get().sendAs("dana.reyes@example.com", "{\"type\":\"BOARD_INVITE\",\"request_id\":\"b03i\",\"object_id\":\""
                + chat.getBoardId() + "\",\"data\":{\"user_ids\":[\"" + sam + "\"],\"access_type\":200}}");

        host.tap("tv_name");
        host.tap(host.top().getString(R.string.Archive));
        Activity archived = host.top();
        assertEquals("ArchivedConversationsActivity", archived.getClass().getSimpleName());
        assertTrue(host.texts().toString(), host.texts().contains(archived.getString(R.string.No_Archived_Conversations)));
        assertFalse(host.texts().toString(), host.texts().contains(archived.getString(R.string.app_name)));
        host.tap("menu_archive");
        assertFalse(host.texts().toString(), host.texts().contains(archived.getString(R.string.app_name)));
        // The picker's row: the cover beside the name and last activity, the box at its end.
        View row = ViewFinder.rowOf(archived.getWindow().getDecorView(), "Harbor launch plan");
        assertTrue(String.valueOf(row), row != null && row.getHeight() <= 72 * archived.getResources().getDisplayMetrics().density);
        // Its cover (MXCoverView's grid: her avatar and a placeholder) sets them side by side.
        View first = row.findViewById(R.id.avatar1);
        View second = row.findViewById(R.id.avatar2);
        assertTrue(first.getTop() + " " + second.getTop(), first.getTop() == second.getTop() && second.getLeft() >= first.getRight());
        host.tap("Harbor launch plan");
        host.tap("btn_menu");
        host.tap(archived.getString(R.string.Archive));

        assertEquals(archived, host.top());
        assertTrue(host.texts().toString(), host.texts().contains("Harbor launch plan"));
        assertFalse(host.texts().toString(), host.texts().contains(archived.getString(R.string.No_Archived_Conversations)));
        assertTrue(Core.get().boolValue(chat.getObjectId(), chat.getId(), "is_archive"));
        host.back();
        assertEquals("MainActivity", host.top().getClass().getSimpleName());
        assertFalse(host.texts().toString(), host.texts().contains("Harbor launch plan"));

        Core.get().sendAs("sam.ortiz@example.com", "{\"type\":\"CREATE_COMMENT\",\"request_id\":\"b03c\",\"object_id\":\""
                + chat.getBoardId() + "\",\"data\":{\"text\":\"The launch moves to Friday\"}}");
        host.settle();
        assertTrue(host.texts().toString(), host.texts().contains("Harbor launch plan"));
        assertFalse(Core.get().boolValue(chat.getObjectId(), chat.getId(), "is_archive"));
    }
}
