package app.overview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.R;

import standin.Host;
import standin.core.Core;

/**
 * A colleague asks the user for an approval in each of two workspaces they share. Her Overview tab lists both
 * among her actions; its "View all" opens all her actions across her workspaces, and tapping one opens it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MyActionsOverviewTest {

    private static final String SAM = "sam.ortiz@example.com";
    private static final String DANA = "dana.reyes@example.com";

    @Test
    public void listsMyActionsOfTwoWorkspacesAndOpensOne() throws Exception {
        // The org pays (status 100, a subscription in force): the free tier's overview has no actions.
        Core core = Core.get();
        core.setOrgProperty("subscription_status", 100);
        // Her colleague Sam asks her for an approval in each of two workspaces he shares with her.
        asksDana(core, "Harbor Deal", "Sign off budget", 10);
        asksDana(core, "Bay Bridge Loan", "Approve the appraisal", 10);
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "t06-test"));

        host.tap("Overview");
        List<String> texts = host.texts();
        assertTrue(texts.toString(), texts.contains("Sign off budget") && texts.contains("Approve the appraisal"));
        openAllMyActions(host);
        assertTrue(host.texts().toString(), host.texts().contains("Sign off budget"));

        // The other one is further down her turn's list (the tap scrolls to it).
        host.tap("Approve the appraisal");
        host.waitFor(1);
        assertEquals(host.texts().toString(), "MXStackActivity", host.top().getClass().getSimpleName());
        assertTrue(host.texts().toString(), host.texts().contains("Approve the appraisal"));
    }

    @Test
    public void filtersMyActionsByTypeAndListsTheCompleted() throws Exception {
        Core core = Core.get();
        core.setOrgProperty("subscription_status", 100);
        asksDana(core, "Harbor Deal", "Sign off budget", 10);
        asksDana(core, "Bay Bridge Loan", "Read the appraisal", 20);
        // She has already approved the lease.
        String board = asksDana(core, "Pier Lease", "Approve the lease", 10);
        String action = core.arrayValue(board, "", "transactions")[0];
        core.sendAs(DANA, "{\"type\":\"SUBMIT_TRANSCATION_STEP\",\"request_id\":\"t06-s\",\"object_id\":\"" + board
                + "\",\"item_id\":\"" + action + "\",\"data\":{\"step_id\":\"" + core.arrayValue(board, action, "steps")[0]
                + "\",\"btn_id\":\"Button2\"}}");
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "t06-filter-test"));
        host.tap("Overview");
        openAllMyActions(host);
        List<String> texts = host.texts();
        assertTrue(texts.toString(), texts.contains("Sign off budget") && !texts.contains("Approve the lease"));

        // The list's foot opens the completed ones.
        host.tap(host.top().getString(R.string.View_Completed));
        host.waitFor(1);
        texts = host.texts();
        assertTrue(texts.toString(), texts.contains("Approve the lease") && !texts.contains("Sign off budget")
                && !texts.contains(host.top().getString(R.string.All_completed_actions_will_appear_here)));
        assertTrue(texts.toString(), texts.contains(host.top().getString(R.string.Completed)));
        host.back();

        // She filters her actions to acknowledgements.
        host.tap(host.top().getString(R.string.Filters));
        host.tap(host.top().getString(R.string.Acknowledge));
        host.tap("overview_actions_filter_apply");
        host.waitFor(1);
        texts = host.texts();
        assertTrue(texts.toString(), texts.contains("Read the appraisal") && !texts.contains("Sign off budget"));
    }

    /** Her colleague Sam makes a workspace and invites her; answers the workspace. */
    static String samsWorkspaceWithDana(Core core, String workspace) throws Exception {
        core.addOrgMember(SAM, "Sam Ortiz");
        String answer = core.sendAs(SAM, "{\"type\":\"CREATE_BOARD\",\"request_id\":\"t06\",\"data\":{\"name\":\""
                + workspace + "\"}}");
        String board = new JSONObject(answer.substring(answer.indexOf('{'))).getJSONObject("data").getString("board_id");
        core.sendAs(SAM, "{\"type\":\"BOARD_INVITE\",\"request_id\":\"t06-i\",\"object_id\":\"" + board
                + "\",\"data\":{\"user_ids\":[\"" + core.userId(DANA) + "\"],\"access_type\":200}}");
        return board;
    }

    /** Sam asks her, in a new workspace of his, for an action of the type given; answers the workspace. */
    private static String asksDana(Core core, String workspace, String title, int type) throws Exception {
        String board = samsWorkspaceWithDana(core, workspace);
        core.sendAs(SAM, "{\"type\":\"CREATE_TRANSACTION\",\"request_id\":\"t06-t\",\"object_id\":\"" + board
                + "\",\"data\":{\"type\":" + type + ",\"title\":\"" + title + "\",\"steps\":[{\"assignee_user_id\":\""
                + core.userId(DANA) + "\",\"order_number\":100,\"type\":0,\"actions\":" + JSONObject.quote(
                "[{\"id\":\"Button2\",\"text\":\"Approve\",\"type\":\"ACTION_TYPE_APPROVE\"}]") + "}]}}");
        return board;
    }

    /** On her Overview tab, the Actions "View all" opens all her actions. */
    private static void openAllMyActions(Host host) {
        host.top().findViewById(R.id.overview_actions_recyclerview).findViewById(R.id.tv_overview_home_header_view_all).performClick();
        host.waitFor(1);
        assertEquals("OverviewActivity", host.top().getClass().getSimpleName());
        // She closes the overview's guide, which heads the list.
        ((RecyclerView) host.top().findViewById(R.id.recyclerview_actions)).getChildAt(0).findViewById(R.id.iv_close).performClick();
        host.settle();
    }
}
