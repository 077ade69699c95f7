package com.belrazo.binder.ui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.belrazo.mepwl.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.chat.TestAccount;
import app.model.UserBinder;
import standin.Host;
import standin.core.Core;

/**
 * The user opens an approval she sent to a member and manages it: deletes it (EditMyActionTest
 * and ReopenMyActionTest edit and reopen it, from the same start).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ManageMyActionTest {

    static String board;

    /**
     * She sends a member of her workspace an approval (which the member has approved, if so said) and
     * opens it from her chat line about it; the other members given join the workspace too.
     */
    static Host openApprovalSentTo(String name, String email, boolean approved, String... otherMembers) {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), name));
        List<String> emails = new ArrayList<>(Collections.singletonList(email));
        emails.addAll(Arrays.asList(otherMembers));
        UserBinder workspace = TestAccount.newWorkspaceWith("Harbor Deal", emails.toArray(new String[0]));
        board = workspace.getBoardId();
        String buttons = "[{\"id\":\"Button2\",\"style\":\"branding\",\"text\":\"Approve\","
                + "\"feed_msg\":\"Approved\",\"type\":\"ACTION_TYPE_APPROVE\"}]";
        Core.get().sendAs("dana.reyes@example.com", "{\"type\":\"CREATE_TRANSACTION\",\"request_id\":\"t03\",\"object_id\":\""
                + board + "\",\"data\":{\"type\":10,\"title\":\"Sign off budget\",\"sub_title\":\"\",\"status\":10,"
                + "\"steps\":[{\"assignee_user_id\":\"" + Core.get().userId(email)
                + "\",\"order_number\":100,\"type\":0,\"actions\":" + JSONObject.quote(buttons) + "}]}}");
        TestAccount.idle();
        if (approved) {
            String action = Core.get().arrayValue(board, "", "transactions")[0];
            Core.get().sendAs(email, "{\"type\":\"SUBMIT_TRANSCATION_STEP\",\"request_id\":\"t03a\",\"object_id\":\"" + board
                    + "\",\"item_id\":\"" + action + "\",\"data\":{\"step_id\":\""
                    + Core.get().arrayValue(board, action, "steps")[0] + "\",\"btn_id\":\"Button2\"}}");
            TestAccount.idle();
        }

        openFromChat(host, "Harbor Deal", "Sign off budget");
        return host;
    }

    /** In the workspace's chat an action shows as a line of its activity ("... assigned to ..."); she taps it to its details. */
    static void openFromChat(Host host, String workspace, String title) {
        host.waitFor(1);
        host.tap(workspace);
        host.waitFor(1);
        host.tap(host.texts().stream().filter(t -> t.startsWith(title)).findFirst().get());
        host.waitFor(1);
        assertEquals("MXStackActivity", host.top().getClass().getSimpleName());
    }

    @Test
    public void deletesAnActionSheSent() {
        Host host = openApprovalSentTo("t03-test", "leo.marsh@example.com", false);
        Activity details = host.top();
        assertTrue(host.texts().toString(), host.texts().contains("Leo Marsh"));
        host.tap("More options");
        host.tap(details.getString(R.string.Delete));
        assertTrue(host.texts().toString(), host.texts().contains(details.getString(R.string.Delete_x, "Sign off budget")));
        host.tap(details.getString(R.string.Delete));
        host.waitFor(1);

        // The details close by themselves: back in the chat, which tells of the deletion; the workspace holds no action any more.
        assertEquals("ChatActivity", host.top().getClass().getSimpleName());
        String deleted = details.getString(R.string.user_deleted_action, details.getString(R.string.You), "Sign off budget");
        assertTrue(host.texts().toString(), host.texts().stream().anyMatch(t -> t.startsWith(deleted)));
        assertEquals(0, Core.get().arrayValue(board, "", "transactions").length);
    }
}
