package com.belrazo.binder.ui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.belrazo.mepwl.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.binder.UserBindersInteractorImpl;
import app.chat.TestAccount;
import app.model.UserBinder;
import flow.Invitees;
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
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "t11-test"));
        UserBinder workspace = TestAccount.newWorkspace("Harbor Deal");
        String board = workspace.getBoardId();
        Invitees colleagues = new Invitees();
        colleagues.setEmails(Arrays.asList("sam.lee@example.com", "kai.ito@example.com"));
        List<Void> invited = new ArrayList<>();
        new UserBindersInteractorImpl().inviteMembers(workspace, colleagues, 200, null, false, false, TestAccount.collect(invited));
        TestAccount.idle();
        String buttons = "[{\"id\":\"Button2\",\"style\":\"branding\",\"text\":\"Approve\","
                + "\"feed_msg\":\"Approved\",\"type\":\"ACTION_TYPE_APPROVE\"}]";
        Core.get().sendAs("dana.reyes@example.com", "{\"type\":\"CREATE_TRANSACTION\",\"request_id\":\"t11\",\"object_id\":\""
                + board + "\",\"data\":{\"type\":10,\"title\":\"Sign off budget\",\"sub_title\":\"\",\"status\":10,"
                + "\"steps\":[{\"assignee_user_id\":\"" + Core.get().userId("sam.lee@example.com")
                + "\",\"order_number\":100,\"type\":0,\"actions\":" + JSONObject.quote(buttons) + "}]}}");
        TestAccount.idle();

        host.waitFor(1);
        host.tap("Harbor Deal");
        host.waitFor(1);
        host.tap(host.texts().stream().filter(t -> t.startsWith("Sign off budget")).findFirst().get());
        host.waitFor(1);
        Activity details = host.top();
        // Sam's step row has a menu: Reassign opens the member picker.
        host.tap("iv_right");
        host.tap(details.getString(R.string.Reassign));
        host.waitFor(1);
        assertEquals("ReassignMemberActivity", host.top().getClass().getSimpleName());
        host.tap("kai.ito@example.com");
        host.tap(details.getString(R.string.Reassign));
        host.waitFor(1);

        assertEquals(details, host.top());
        assertTrue(host.texts().toString(), host.texts().contains("kai.ito@example.com"));
        assertTrue(host.texts().toString(), host.texts().contains(details.getString(R.string.Reassigned)));
        String action = Core.get().arrayValue(board, "", "transactions")[0];
        String step = Core.get().arrayValue(board, action, "steps")[0];
        String assignee = Core.get().stringValue(board, step, "assignee");
        assertEquals(Core.get().userId("kai.ito@example.com"), Core.get().stringValue(board, assignee, "user_id"));
    }
}
