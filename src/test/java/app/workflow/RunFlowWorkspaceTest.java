package app.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.belrazo.mepsdk.R;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Host;
import standin.core.Core;

/**
 * A flow workspace "Acme Onboarding" runs two approval steps, each the user's. She opens it,
 * finds the flow's first step among its actions ("Step 1 details") and approves it: the flow moves on
 * to its second step. In a flow of her own she can take a step out instead: its page closes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RunFlowWorkspaceTest {

    private static final String ADMIN = "morgan.hale@example.com";

    private static String approval(String title, String me) {
        return "{\"type\":40,\"transaction\":{\"title\":\"" + title + "\",\"type\":10,\"sub_title\":\"\",\"steps\":[{"
                + "\"assignee_user_id\":\"" + me + "\",\"order_number\":100,\"type\":0,\"actions\":" + JSONObject.quote(
                "[{\"id\":\"Button2\",\"style\":\"branding\",\"text\":\"Approve\",\"feed_msg\":\"Approved\","
                        + "\"type\":\"ACTION_TYPE_APPROVE\"}]") + "}]}}";
    }

    /** A flow workspace "Acme Onboarding" made on the given user's device, both steps the signed-in user's. */
    private static String flowWorkspace(String maker) throws Exception {
        String me = Core.get().signedInUser();
        String answer = Core.get().sendAs(maker, "{\"type\":\"CREATE_BOARD\",\"request_id\":\"t08\",\"data\":{"
                + "\"name\":\"Acme Onboarding\",\"type\":100,\"workflows\":[{\"name\":\"Acme Onboarding\",\"steps\":["
                + approval("Collect documents", me) + "," + approval("Approve the plan", me) + "]}]}}");
        return new JSONObject(answer).getJSONObject("data").getString("board_id");
    }

    /** Opens the workspace from the timeline and its first step's action from the Actions tab. */
    private static Activity openFirstStep(Host host) {
        host.waitFor(1);
        host.tap("Acme Onboarding");
        host.waitFor(1);
        Activity chat = host.top();
        host.tap(chat.getString(R.string.Actions));
        host.waitFor(1);
        assertTrue(host.texts().toString(), host.texts().contains("Collect documents"));
        host.tap("Collect documents");
        host.waitFor(1);
        assertTrue(host.texts().toString(), host.texts().contains(chat.getString(R.string.Step_Details_Step_pos, 1)));
        return host.top();
    }

    @Test
    public void approvesTheCurrentStepAndTheFlowMovesOn() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "t08-test"));
        String board = flowWorkspace(ADMIN);
        Activity details = openFirstStep(host);
        host.tap(details.getString(R.string.Approve));
        host.waitFor(1);
        assertTrue(host.texts().toString(), host.texts().contains(details.getString(R.string.Approved)));

        String flow = Core.get().arrayValue(board, "", "workflows")[0];
        String[] steps = Core.get().arrayValue(board, flow, "steps");
        assertEquals(20, Core.get().intValue(board, steps[0], "status"));
        assertEquals(10, Core.get().intValue(board, steps[1], "status"));
    }

    /** Her own flow (made on her desktop): she takes its first step out, and the second one is the current step. */
    @Test
    public void removesAStepOfHerFlow() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "t08-remove"));
        String board = flowWorkspace("dana.reyes@example.com");
        Activity details = openFirstStep(host);
        host.tap("More options");
        host.tap(details.getString(R.string.Remove_Step));
        host.tap(details.getString(R.string.Remove));
        host.waitFor(1);
        assertEquals("ChatActivity", host.top().getClass().getSimpleName());
        assertFalse(host.texts().toString(), host.texts().contains("Collect documents"));

        String flow = Core.get().arrayValue(board, "", "workflows")[0];
        String[] steps = Core.get().arrayValue(board, flow, "steps");
        assertTrue(Core.get().boolValue(board, steps[0], "is_deleted"));
        assertEquals(10, Core.get().intValue(board, steps[1], "status"));
    }
}
