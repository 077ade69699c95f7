package com.belrazo.binder.ui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.belrazo.mepwl.R;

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
 * In a flow workspace of hers, the current step runs an approval she gave Leo; she marks it
 * completed from its details herself: the action is completed and the flow moves on to its next step.
 * A decision she completes so with the option she picks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CompleteFlowActionTest {

    static String approval(String title, String assignee) {
        return approval(title, assignee, "");
    }

    /** The same, with more fields of the action given first (e.g. its preparer). */
    static String approval(String title, String assignee, String fields) {
        return "{\"type\":40,\"transaction\":{" + fields + "\"title\":\"" + title + "\",\"type\":10,\"sub_title\":\"\",\"steps\":[{"
                + "\"assignee_user_id\":\"" + assignee + "\",\"order_number\":100,\"type\":0,\"actions\":" + JSONObject.quote(
                "[{\"id\":\"Button2\",\"style\":\"branding\",\"text\":\"Approve\",\"feed_msg\":\"Approved\","
                        + "\"type\":\"ACTION_TYPE_APPROVE\"}]") + "}]}}";
    }

    /**
     * Dana's flow workspace "Acme Onboarding" runs the given first step, then Leo's approval; the user opens the
     * first step's action (its title) from the workspace's Actions tab. Returns the workspace's board id.
     */
    static String openFirstStep(Host host, String firstStep, String title) throws Exception {
        String leo = Core.get().userId("leo.marsh@example.com");
        String answer = Core.get().sendAs("dana.reyes@example.com", "{\"type\":\"CREATE_BOARD\",\"request_id\":\"t03\","
                + "\"data\":{\"name\":\"Acme Onboarding\",\"type\":100,\"workflows\":[{\"name\":\"Acme Onboarding\",\"steps\":["
                + firstStep + "," + approval("Approve the plan", leo) + "]}]}}");
        String board = new JSONObject(answer).getJSONObject("data").getString("board_id");
        host.waitFor(1);
        host.tap("Acme Onboarding");
        host.waitFor(1);
        host.tap(host.top().getString(R.string.Actions));
        host.waitFor(1);
        host.tap(title);
        host.waitFor(1);
        return board;
    }

    @Test
    public void marksTheCurrentStepsActionCompleted() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "t03-complete"));
        // The org reaches its clients through WhatsApp (an admin's setting): its members may complete a step for its assignee.
        Core.get().addOrgIntegration("WHATSAPP");
        String leo = Core.get().userId("leo.marsh@example.com");
        String board = openFirstStep(host, approval("Collect documents", leo), "Collect documents");
        Activity details = host.top();
        assertTrue(host.texts().toString(), host.texts().contains("Leo Marsh"));

        host.tap("More options");
        host.tap(details.getString(R.string.Mark_As_Completed));
        host.waitFor(1);

        String flow = Core.get().arrayValue(board, "", "workflows")[0];
        String[] steps = Core.get().arrayValue(board, flow, "steps");
        String action = Core.get().stringValue(board, steps[0], "base_object");
        assertEquals(30, Core.get().intValue(board, action, "status"));
        assertEquals(20, Core.get().intValue(board, steps[0], "status"));
        assertEquals(10, Core.get().intValue(board, steps[1], "status"));
        // Completed, it can no longer be marked so; she can reopen it instead.
        host.tap("More options");
        assertFalse(host.texts().toString(), host.texts().contains(details.getString(R.string.Mark_As_Completed)));
        assertTrue(host.texts().toString(), host.texts().contains(details.getString(R.string.Reopen)));
    }

    /** The current step runs a decision (type 80) of Leo's: she completes it for him with the option she picks. */
    @Test
    public void completesADecisionWithTheOptionSheChose() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "t03-decision"));
        Core.get().addOrgIntegration("WHATSAPP");
        String leo = Core.get().userId("leo.marsh@example.com");
        String decision = "{\"type\":40,\"transaction\":{\"title\":\"Pick a supplier\",\"type\":80,\"sub_title\":\"\",\"steps\":[{"
                + "\"assignee_user_id\":\"" + leo + "\",\"order_number\":100,\"type\":0,\"actions\":" + JSONObject.quote(
                "[{\"id\":\"Button1\",\"text\":\"Acme\",\"feed_msg\":\"Acme\"},{\"id\":\"Button2\",\"text\":\"Birch\",\"feed_msg\":\"Birch\"}]")
                + "}]}}";
        String board = openFirstStep(host, decision, "Pick a supplier");
        Activity details = host.top();

        host.tap("More options");
        host.tap(details.getString(R.string.Mark_As_Completed));
        assertTrue(host.texts().toString(), host.texts().contains(details.getString(R.string.Select_x_option, "Acme")));
        host.tap(details.getString(R.string.Select_x_option, "Birch"));
        host.tap(details.getString(R.string.Confirm));
        host.waitFor(1);

        // The details show the decision completed with Birch; the stand-in's action holds it, and the flow moved on.
        assertTrue(host.texts().toString(), host.texts().contains("Birch"));
        assertFalse(host.texts().toString(), host.texts().contains("Acme"));
        String flow = Core.get().arrayValue(board, "", "workflows")[0];
        String[] steps = Core.get().arrayValue(board, flow, "steps");
        String action = Core.get().stringValue(board, steps[0], "base_object");
        assertEquals(30, Core.get().intValue(board, action, "status"));
        assertEquals("Button2", Core.get().stringValue(board, action, "custom_result"));
        assertEquals(10, Core.get().intValue(board, steps[1], "status"));
    }
}
