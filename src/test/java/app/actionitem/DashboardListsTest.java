package app.actionitem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.image.DateTextFormatter;

import com.belrazo.binder.ui.pageview.ViewFinder;
import com.belrazo.mepsdk.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Host;
import standin.core.Core;

/**
 * Dana (the org's internal user, on the web) has made four client projects for Leo. His
 * dashboard shows the first three under "Your projects"; "View More" opens the list of all of them.
 * A flow workspace she starts with him shows in his flows card; an action she gives him, in his action items card.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DashboardListsTest {

    private static final String[] PROJECTS = {"Harbor Deal", "Acme Onboarding", "Bay Bridge Loan", "Dune Estate"};

    @Test
    public void opensAllProjectsFromTheDashboard() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "b09-test"),
                "stubs/host/standin/client-login.steps");
        String leo = Core.get().signedInUser();
        for (String name : PROJECTS) {
            String answer = Core.get().sendAs("dana.reyes@example.com", "{\"type\":\"CREATE_BOARD\",\"request_id\":\"b09\","
                    + "\"data\":{\"name\":\"" + name + "\",\"type\":100,\"board_type\":700}}");
            String board = new JSONObject(answer).getJSONObject("data").getString("board_id");
            Core.get().sendAs("dana.reyes@example.com", "{\"type\":\"BOARD_INVITE\",\"request_id\":\"b09-i\",\"object_id\":\""
                    + board + "\",\"data\":{\"user_ids\":[\"" + leo + "\"],\"access_type\":200}}");
        }
        host.waitFor(2);
        Activity dashboard = host.top();
        assertTrue(host.texts().toString(), host.texts().contains(dashboard.getString(R.string.View_More)));

        host.tap(dashboard.getString(R.string.View_More));
        host.waitFor(1);
        assertEquals("MXStackActivity", host.top().getClass().getSimpleName());
        List<String> texts = host.texts();
        for (String name : PROJECTS) {
            assertTrue(texts.toString(), texts.contains(name));
        }
        assertFalse(texts.toString(), texts.stream().anyMatch(t -> t.contains("1970")));
    }

    /** Dana starts a flow workspace with Leo in it: his dashboard's flows card shows it. */
    @Test
    public void showsTheFlowWorkspaceInTheFlowsCard() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "b09-flows-test"),
                "stubs/host/standin/client-login.steps");
        String answer = Core.get().sendAs("dana.reyes@example.com", "{\"type\":\"CREATE_BOARD\",\"request_id\":\"b09-f\","
                + "\"data\":{\"name\":\"Loan Intake\",\"type\":100,\"board_type\":100,\"workflows\":[{\"name\":\"Loan Intake\"}]}}");
        String board = new JSONObject(answer).getJSONObject("data").getString("board_id");
        Core.get().sendAs("dana.reyes@example.com", "{\"type\":\"BOARD_INVITE\",\"request_id\":\"b09-fi\",\"object_id\":\""
                + board + "\",\"data\":{\"user_ids\":[\"" + Core.get().signedInUser() + "\"],\"access_type\":200}}");
        host.waitFor(2);
        List<String> card = new ArrayList<>();
        textsIn(host.top().findViewById(R.id.rv_your_flow_list), card);
        assertTrue(host.texts().toString(), card.contains("Loan Intake"));
        // Its row is the cover beside its texts, the unread badge as wide as its number.
        View row = ViewFinder.rowOf(host.top().getWindow().getDecorView(), "Loan Intake");
        View badge = row.findViewById(R.id.tv_flow_unread_badge);
        assertTrue(badge.getWidth() + " px", badge.getWidth() <= 48 * host.top().getResources().getDisplayMetrics().density);
    }

    /** Dana gives Leo an action in their workspace: his dashboard's action items card counts it; its list shows when and where. */
    @Test
    public void countsTheActionGivenToTheUser() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "b09-actions-test"),
                "stubs/host/standin/client-login.steps");
        String leo = Core.get().signedInUser();
        String answer = Core.get().sendAs("dana.reyes@example.com", "{\"type\":\"CREATE_BOARD\",\"request_id\":\"b09-a\","
                + "\"data\":{\"name\":\"Harbor Deal\",\"type\":100}}");
        String board = new JSONObject(answer).getJSONObject("data").getString("board_id");
        Core.get().sendAs("dana.reyes@example.com", "{\"type\":\"BOARD_INVITE\",\"request_id\":\"b09-ai\",\"object_id\":\""
                + board + "\",\"data\":{\"user_ids\":[\"" + leo + "\"],\"access_type\":200}}");
        long given = System.currentTimeMillis();
        Core.get().sendAs("dana.reyes@example.com", "{\"type\":\"CREATE_TRANSACTION\",\"request_id\":\"b09-at\",\"object_id\":\""
                + board + "\",\"data\":{\"title\":\"Sign the term sheet\",\"type\":10,\"steps\":[{\"assignee_user_id\":\""
                + leo + "\",\"order_number\":100,\"type\":0}]}}");
        host.waitFor(2);
        Activity dashboard = host.top();
        String one = dashboard.getResources().getQuantityString(R.plurals.x_Action_Items, 1, 1);
        assertTrue(host.texts().toString(), host.texts().contains(one));
        host.tap(one);
        host.waitFor(1);
        List<String> texts = host.texts();
        assertTrue(texts.toString(), texts.contains(host.top().getString(R.string.dashboard_action_items)));
        assertTrue(texts.toString(), texts.contains("Sign the term sheet") && (texts.contains(DateTextFormatter.formatTime(given))
                || texts.contains(DateTextFormatter.formatTime(System.currentTimeMillis()))));
        // Its row names the workspace it is in.
        assertTrue(texts.toString(), texts.contains("・" + host.top().getString(R.string.dot_In_x, "Harbor Deal")));
        // The row is its icon beside its texts, as high as they are.
        View row = ViewFinder.rowOf(host.top().getWindow().getDecorView(), "Sign the term sheet");
        assertTrue(String.valueOf(row), row != null && row.getHeight() <= 96 * host.top().getResources().getDisplayMetrics().density);
        // It opens (its workspace, type 100, has its flow's workflow).
        host.tap("Sign the term sheet");
        host.waitFor(1);
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.In_Progress)));
    }

    private static void textsIn(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                textsIn(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
