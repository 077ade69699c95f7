package com.belrazo.binder.ui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.belrazo.mepwl.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Host;
import standin.core.Core;

/**
 * T11: the user sent Sam an approval; from its details she reassigns Sam's step to Kai, another
 * member of the workspace, through the member picker: the step is Kai's now.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReassignActionTest {

    @Test
    public void reassignsAStepToAnotherMember() {
        Host host = ManageMyActionTest.openApprovalSentTo("t11-test", "sam.lee@example.com", false, "kai.ito@example.com");
        String board = ManageMyActionTest.board;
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
