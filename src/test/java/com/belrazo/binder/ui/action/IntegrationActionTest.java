package com.belrazo.binder.ui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.chat.TestAccount;
import standin.Host;
import standin.core.Core;

/**
 * T10, the assignee's side: Leo, a member of her workspace, sends her an action of an integration app (its step's
 * button given by the app); she opens it from the chat and presses the button: the app's server (the org's web server,
 * invocations) does the step, and the action is completed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class IntegrationActionTest {

    @Test
    public void completesAnIntegrationActionAssignedToHer() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "t10-invoke"));
        String me = Core.get().signedInUser();
        String board = TestAccount.newWorkspaceWith("Harbor Deal", "leo.marsh@example.com").getBoardId();
        String leo = Core.get().userId("leo.marsh@example.com");
        String integration = new JSONObject().put("integration", new JSONObject().put("app_id", "crm-app")
                .put("app_name", "CRM").put("creator_user_id", leo).put("creator_user_name", "Leo Marsh")).toString();
        String button = "[{\"id\":\"Button1\",\"style\":\"branding\",\"text\":\"Create account\","
                + "\"payload\":\"{\\\"record\\\":\\\"account\\\"}\",\"feed_msg\":\"Account created\"}]";
        Core.get().sendAs("leo.marsh@example.com", "{\"type\":\"CREATE_TRANSACTION\",\"request_id\":\"t10\",\"object_id\":\""
                + board + "\",\"data\":{\"type\":78,\"sub_type\":\"Integration\",\"title\":\"Open the account\",\"sub_title\":\"\","
                + "\"status\":10,\"custom_data\":" + JSONObject.quote(integration) + ",\"steps\":[{\"assignee_user_id\":\"" + me
                + "\",\"order_number\":100,\"type\":0,\"actions\":" + JSONObject.quote(button) + "}]}}");
        TestAccount.idle();

        host.waitFor(1);
        host.tap("Harbor Deal");
        host.waitFor(1);
        host.tap("Open the account");
        host.waitFor(1);
        assertEquals("MXStackActivity", host.top().getClass().getSimpleName());
        host.tap("Create account");
        host.waitFor(2);

        String action = Core.get().arrayValue(board, "", "transactions")[0];
        String step = Core.get().arrayValue(board, action, "steps")[0];
        assertEquals("Button1", Core.get().stringValue(board, step, "click_btn_id"));
        assertEquals(20, Core.get().intValue(board, step, "status"));
        assertEquals(30, Core.get().intValue(board, action, "status"));
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(com.belrazo.mepwl.R.string.Completed)));
    }
}
