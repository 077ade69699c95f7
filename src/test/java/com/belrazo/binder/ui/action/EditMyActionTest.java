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

/** The user edits the content of an approval she sent Leo: from its details she gives it a new title. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EditMyActionTest {

    @Test
    public void editsTheTitleOfAnActionSheSent() {
        Host host = ManageMyActionTest.openApprovalSentTo("t03-edit", "leo.marsh@example.com", false);
        Activity details = host.top();
        host.tap("More options");
        host.tap(details.getString(R.string.edit_content));
        // Leo may already be acting on it: she is warned before the editor opens.
        assertTrue(host.texts().toString(), host.texts().contains(details.getString(R.string.Action_in_progress)));
        host.tap(details.getString(R.string.Edit));
        assertEquals("NewActionActivity", host.top().getClass().getSimpleName());
        host.type("et_action_name", "Sign off Q3 budget");
        host.tap(details.getString(R.string.Next));
        host.tap(details.getString(R.string.Save));
        host.waitFor(1);

        String action = Core.get().arrayValue(ManageMyActionTest.board, "", "transactions")[0];
        assertEquals("Sign off Q3 budget", Core.get().stringValue(ManageMyActionTest.board, action, "title"));
        assertEquals(details, host.top());
        assertTrue(host.texts().toString(), host.texts().contains("Sign off Q3 budget"));
    }
}
