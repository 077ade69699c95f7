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

/** The user reminds Sam, the assignee of an approval she sent him, from its details' step menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RemindAssigneeTest {

    @Test
    public void remindsTheAssigneeOfHerAction() {
        Host host = ManageMyActionTest.openApprovalSentTo("t03-remind", "sam.lee@example.com", false);
        String board = ManageMyActionTest.board;
        Activity details = host.top();
        // Sam's waiting step has a menu offering Send Reminder (a client's step offers none).
        host.tap("iv_right");
        assertTrue(host.texts().toString(), host.texts().contains(details.getString(R.string.Send_Reminder)));
        host.tap(details.getString(R.string.Send_Reminder));
        host.waitFor(1);

        assertEquals(details, host.top());
        String action = Core.get().arrayValue(board, "", "transactions")[0];
        String step = Core.get().arrayValue(board, action, "steps")[0];
        assertTrue(Core.get().longValue(board, step, "last_reminder_time") > 0);
    }
}
