package com.belrazo.binder.ui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.belrazo.mepwl.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Host;
import standin.core.Core;

/**
 * In a flow workspace of hers, the current step runs an approval for Leo that Nina, another
 * member of the org, is to prepare first; from its details Dana hands the preparation to herself
 * (the preparer's row: Reassign): the action's editor is now Dana.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ChangePreparerTest {

    @Test
    public void handsThePreparationToAnotherMember() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "t03-preparer"));
        String nina = Core.get().addOrgMember("nina.holt@example.com", "Nina Holt");
        String leo = Core.get().userId("leo.marsh@example.com");
        // The approval for Leo waits for its preparer, Nina.
        String board = CompleteFlowActionTest.openFirstStep(host, CompleteFlowActionTest.approval("Collect documents", leo,
                "\"enable_preparation\":true,\"editor_user_id\":\"" + nina + "\","), "Collect documents");
        Activity details = host.top();
        assertTrue(host.texts().toString(), host.texts().contains(details.getString(R.string.Will_be_prepared_by)));
        assertTrue(host.texts().toString(), host.texts().contains("Nina Holt"));

        // The preparer's row menu > Reassign: she picks herself.
        ReassignActionTest.reassignTo(host, "dana.reyes@example.com");
        host.waitFor(1);
        assertTrue(host.texts().toString(), host.texts().contains("Dana Reyes"));
        assertFalse(host.texts().toString(), host.texts().contains("Nina Holt"));
        String flow = Core.get().arrayValue(board, "", "workflows")[0];
        String step = Core.get().arrayValue(board, flow, "steps")[0];
        String action = Core.get().stringValue(board, step, "base_object");
        String editor = Core.get().stringValue(board, action, "editor");
        assertEquals(Core.get().signedInUser(), Core.get().stringValue(board, editor, "user_id"));
    }
}
