package com.belrazo.binder.ui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.belrazo.mepwl.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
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

/** T03: the user reminds Sam, the assignee of an approval she sent him, from its details' step menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RemindAssigneeTest {

    @Test
    public void remindsTheAssigneeOfHerAction() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "t03-remind"));
        UserBinder workspace = TestAccount.newWorkspace("Harbor Deal");
        String board = workspace.getBoardId();
        Invitees sam = new Invitees();
        sam.setEmails(Collections.singletonList("sam.lee@example.com"));
        List<Void> invited = new ArrayList<>();
        new UserBindersInteractorImpl().inviteMembers(workspace, sam, 200, null, false, false, TestAccount.collect(invited));
        TestAccount.idle();
        String buttons = "[{\"id\":\"Button2\",\"style\":\"branding\",\"text\":\"Approve\","
                + "\"feed_msg\":\"Approved\",\"type\":\"ACTION_TYPE_APPROVE\"}]";
        Core.get().sendAs("dana.reyes@example.com", "{\"type\":\"CREATE_TRANSACTION\",\"request_id\":\"t03\",\"object_id\":\""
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
        assertEquals("MXStackActivity", details.getClass().getSimpleName());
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
