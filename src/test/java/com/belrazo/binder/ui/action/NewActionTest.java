package com.belrazo.binder.ui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.belrazo.binder.ui.chat.ChatSteps;
import com.belrazo.mepwl.R;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Host;
import standin.core.Core;

/**
 * The workspace chat's add panel offers Approval; its form takes a title, the assignees screen
 * the member picked, the preview shows the approval with her step, and Send posts it to the workspace,
 * whose chat row names its title and its assignee. The workspace's Actions tab, seen before, then lists it
 * (she approves it there, and the chat's newest row tells of its completion), and an e-sign file she makes
 * (on her other device) while the workspace stays open.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NewActionTest {

    @Test
    public void sendsAnApprovalFromTheChat() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "t01-test"));
        Activity chat = ChatSteps.newConversation(host, "Harbor Deal");
        host.tap(chat.getString(R.string.Actions));
        host.tap(chat.getString(R.string.Chat));
        host.tap("iv_addbutton");
        host.tap(chat.getString(R.string.Approval));
        assertEquals("NewActionActivity", host.top().getClass().getSimpleName());
        assertTrue(host.texts().contains(chat.getString(R.string.add_approval_details)));
        assertFalse(host.texts().toString(), host.texts().contains(host.top().getString(R.string.app_name)));
        host.type("et_action_name", "Sign off budget");
        host.tap(chat.getString(R.string.Next));
        assertTrue(host.texts().contains(chat.getString(R.string.Who_needs_to_approve)));

        host.tap("action_assignees_add");
        assertEquals("ReassignMemberActivity", host.top().getClass().getSimpleName());
        assertFalse(host.texts().toString(), host.texts().contains(host.top().getString(R.string.app_name)));
        assertTrue(host.texts().toString(), host.texts().contains("Select Assignee"));
        host.tap("Dana Reyes");
        assertEquals("NewActionActivity", host.top().getClass().getSimpleName());
        assertTrue(host.texts().contains("Dana Reyes"));
        host.tap(chat.getString(R.string.Next));
        assertTrue(host.texts().contains(chat.getString(R.string.preview_and_send)));
        host.tap(chat.getString(R.string.Send));

        assertEquals(chat, host.top());
        String assigned = chat.getString(R.string.action_assigned_to_user, "Sign off budget", chat.getString(R.string.you));
        assertTrue(host.texts().toString(), host.texts().stream().anyMatch(t -> t.startsWith(assigned)));
        String board = ChatSteps.boardOf(chat);
        String[] actions = Core.get().arrayValue(board, "", "transactions");
        assertEquals(1, actions.length);
        assertEquals("Sign off budget", Core.get().stringValue(board, actions[0], "title"));
        assertEquals(10, Core.get().intValue(board, actions[0], "type"));
        String[] steps = Core.get().arrayValue(board, actions[0], "steps");
        assertEquals(1, steps.length);
        String assignee = Core.get().stringValue(board, steps[0], "assignee");
        assertEquals(Core.get().signedInUser(), Core.get().stringValue(board, assignee, "user_id"));

        host.tap(chat.getString(R.string.Actions));
        assertTrue(host.texts().toString(), host.texts().contains("Sign off budget"));
        // She, the assignee, approves it: back in the chat, its newest line tells of the completion.
        host.tap("Sign off budget");
        host.waitFor(1);
        host.tap(chat.getString(R.string.Approve));
        host.waitFor(1);
        host.back();
        host.tap(chat.getString(R.string.Chat));
        List<String> lines = host.texts().stream().filter(t -> t.contains("Sign off budget")).collect(Collectors.toList());
        assertTrue(lines.toString(), lines.get(lines.size() - 1).startsWith(chat.getString(R.string.action_completed_, "Sign off budget")));
        host.tap(chat.getString(R.string.Actions));
        Core.get().sendAs("dana.reyes@example.com", "{\"type\":\"CREATE_FILE\",\"request_id\":\"t01f\",\"object_id\":\""
                + board + "\",\"data\":{\"name\":\"Lease.pdf\",\"type\":\"pdf\"}}");
        Core.get().sendAs("dana.reyes@example.com", "{\"type\":\"CREATE_BOARD_SIGNATURE\",\"request_id\":\"t01s\",\"object_id\":\""
                + board + "\",\"data\":{\"file_id\":\"" + Core.get().arrayValue(board, "", "files")[0] + "\"}}");
        host.waitFor(1);
        assertTrue(host.texts().toString(), host.texts().contains("Lease.pdf"));
    }
}
