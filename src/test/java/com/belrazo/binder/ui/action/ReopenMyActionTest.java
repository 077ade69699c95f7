/*
 * A Robolectric UI test reopens a completed approval the signed-in user sent. It relies on
 * ManageMyActionTest twice: openApprovalSentTo opens the approval's details, and the board id is
 * then read from that class's static board field, so the helper must run first. The flow goes
 * overflow menu, Reopen, a confirming prompt, Continue into the action editor, then Next and Save.
 * It then checks the stored statuses and that the same details screen is back on top showing In
 * Progress.
 */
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

/** Leo has approved the approval she sent him; she reopens it from its details: it is his to act on again. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReopenMyActionTest {

    @Test
    public void reopensACompletedActionSheSent() {
        Host host = ManageMyActionTest.openApprovalSentTo("t03-reopen", "leo.marsh@example.com", true);
        Activity details = host.top();
        host.tap("More options");
        host.tap(details.getString(R.string.Reopen));
        assertTrue(host.texts().toString(), host.texts().contains(details.getString(R.string.Reopen_Action)));
        host.tap(details.getString(R.string.Continue));
        // Continue leaves the details for the action editor, and Next then Save finish there.
        assertEquals("NewActionActivity", host.top().getClass().getSimpleName());
        host.tap(details.getString(R.string.Next));
        host.tap(details.getString(R.string.Save));
        host.waitFor(1);

        String board = ManageMyActionTest.board;
        String action = Core.get().arrayValue(board, "", "transactions")[0];
        // Reopening is checked in stored data: the action's status must read 10 and its first
        // step's status 0.
        assertEquals(10, Core.get().intValue(board, action, "status"));
        assertEquals(0, Core.get().intValue(board, Core.get().arrayValue(board, action, "steps")[0], "status"));
        // The very same instance is expected, so saving must return to the existing details rather
        // than open new ones.
        assertEquals(details, host.top());
        assertTrue(host.texts().toString(), host.texts().contains(details.getString(R.string.In_Progress)));
    }
}
