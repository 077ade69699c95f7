package com.belrazo.binder.ui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.belrazo.mepwl.R;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.chat.TestAccount;
import standin.Host;
import standin.core.Core;

/**
 * The user sends Sam an approval from the chat; from its details she reassigns Sam's step to Kai, another
 * member of the workspace, through the member picker: the step is Kai's now, and the chat's line of its creation
 * still names Sam.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReassignActionTest {

    @Test
    public void reassignsAStepToAnotherMember() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "t11-test"));
        String board = TestAccount.newWorkspaceWith("Harbor Deal", "sam.lee@example.com", "kai.ito@example.com").getBoardId();
        // She sends Sam the approval from the chat's add panel (the app copies its draft into the workspace) and opens it.
        host.waitFor(1);
        host.tap("Harbor Deal");
        host.waitFor(1);
        Activity chat = host.top();
        host.tap("iv_addbutton");
        host.tap(chat.getString(R.string.Approval));
        host.type("et_action_name", "Sign off budget");
        host.tap(chat.getString(R.string.Next));
        host.tap("action_assignees_add");
        host.tap("sam.lee@example.com");
        host.tap(chat.getString(R.string.Next));
        host.tap(chat.getString(R.string.Send));
        assertEquals(chat, host.top());
        host.tap(host.texts().stream().filter(t -> t.startsWith("Sign off budget")).findFirst().get());
        host.waitFor(1);
        assertEquals("MXStackActivity", host.top().getClass().getSimpleName());
        Activity details = host.top();
        // Sam's step row has a menu: Reassign opens the member picker.
        reassignTo(host, "kai.ito@example.com");
        host.waitFor(1);

        assertEquals(details, host.top());
        // Its activity tells of it (a row of only a time before).
        assertTrue(host.texts().toString(), host.texts().contains(details.getString(R.string.Approval_assigned_to_user_, "kai.ito@example.com")));
        assertTrue(host.texts().toString(), host.texts().contains("kai.ito@example.com"));
        assertTrue(host.texts().toString(), host.texts().contains(details.getString(R.string.Reassigned)));
        String action = Core.get().arrayValue(board, "", "transactions")[0];
        String step = Core.get().arrayValue(board, action, "steps")[0];
        String assignee = Core.get().stringValue(board, step, "assignee");
        assertEquals(Core.get().userId("kai.ito@example.com"), Core.get().stringValue(board, assignee, "user_id"));
        // In the chat the action's first line still tells whom it was sent to; the reassignment's line names Kai.
        host.back();
        host.waitFor(1);
        assertEquals(chat, host.top());
        List<String> lines = host.texts().stream().filter(t -> t.startsWith("Sign off budget")).collect(Collectors.toList());
        assertEquals(lines.toString(), 2, lines.size());
        assertTrue(lines.toString(), lines.get(0).startsWith(chat.getString(R.string.action_assigned_to_user, "Sign off budget", "sam.lee@example.com")));
        assertTrue(lines.toString(), lines.get(1).startsWith(chat.getString(R.string.action_assigned_to_user, "Sign off budget", "kai.ito@example.com")));
    }

    /** The details' first row menu > Reassign opens the member picker; she picks the member of that email and Reassign. */
    public static void reassignTo(Host host, String email) {
        Activity details = host.top();
        host.tap("iv_right");
        host.tap(details.getString(R.string.Reassign));
        host.waitFor(1);
        assertEquals("ReassignMemberActivity", host.top().getClass().getSimpleName());
        host.tap(email);
        host.tap(details.getString(R.string.Reassign));
    }
}
