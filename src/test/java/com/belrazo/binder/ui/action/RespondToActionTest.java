package com.belrazo.binder.ui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

/**
 * T02: a member of her workspace asks the user for an approval; she opens its card in the chat,
 * sees her step waiting and approves it: the step is done and the approval completed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RespondToActionTest {

    @Test
    public void approvesAnActionAssignedToHer() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "t02-test"));
        String me = Core.get().signedInUser();
        UserBinder workspace = TestAccount.newWorkspace("Harbor Deal");
        String board = workspace.getBoardId();
        Invitees leo = new Invitees();
        leo.setEmails(Collections.singletonList("leo.marsh@example.com"));
        List<Void> invited = new ArrayList<>();
        new UserBindersInteractorImpl().inviteMembers(workspace, leo, 200, null, false, false, TestAccount.collect(invited));
        TestAccount.idle();
        // Leo, on his own device, sends her an approval as the app's approval form makes one.
        String buttons = "[{\"id\":\"Button1\",\"style\":\"normal\",\"text\":\"Decline\",\"feed_msg\":\"Declined\","
                + "\"type\":\"ACTION_TYPE_DECLINE\"},{\"id\":\"Button2\",\"style\":\"branding\",\"text\":\"Approve\","
                + "\"feed_msg\":\"Approved\",\"type\":\"ACTION_TYPE_APPROVE\"}]";
        Core.get().sendAs("leo.marsh@example.com", "{\"type\":\"CREATE_TRANSACTION\",\"request_id\":\"t02\",\"object_id\":\""
                + board + "\",\"data\":{\"type\":10,\"title\":\"Sign off budget\",\"sub_title\":\"\",\"status\":10,"
                + "\"steps\":[{\"assignee_user_id\":\"" + me + "\",\"order_number\":100,\"type\":0,\"actions\":"
                + JSONObject.quote(buttons) + "}]}}");
        TestAccount.idle();

        host.waitFor(1);
        host.tap("Harbor Deal");
        host.waitFor(1);
        host.tap("Sign off budget");
        host.waitFor(1);
        Activity details = host.top();
        assertEquals("MXStackActivity", details.getClass().getSimpleName());
        assertTrue(host.texts().toString(), host.texts().contains("Dana Reyes"));
        host.tap(details.getString(R.string.Approve));
        host.waitFor(1);

        assertTrue(host.texts().toString(), host.texts().contains(details.getString(R.string.Approved)));
        assertFalse(host.texts().contains(details.getString(R.string.Approve)));
        String action = Core.get().arrayValue(board, "", "transactions")[0];
        String step = Core.get().arrayValue(board, action, "steps")[0];
        assertEquals("Button2", Core.get().stringValue(board, step, "click_btn_id"));
        assertEquals(20, Core.get().intValue(board, step, "status"));
        assertEquals(30, Core.get().intValue(board, action, "status"));
    }
}
