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
 * T06: a colleague asks the user for an approval in each of two workspaces they share. Her Overview tab lists both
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
        core.addOrgMember(SAM, "Sam Ortiz");
        for (String[] action : new String[][]{{"Harbor Deal", "Sign off budget"}, {"Bay Bridge Loan", "Approve the appraisal"}}) {
            String answer = core.sendAs(SAM, "{\"type\":\"CREATE_BOARD\",\"request_id\":\"t06\",\"data\":{\"name\":\""
                    + action[0] + "\"}}");
            String board = new JSONObject(answer.substring(answer.indexOf('{'))).getJSONObject("data").getString("board_id");
            core.sendAs(SAM, "{\"type\":\"BOARD_INVITE\",\"request_id\":\"t06-i\",\"object_id\":\"" + board
                    + "\",\"data\":{\"user_ids\":[\"" + core.userId(DANA) + "\"],\"access_type\":200}}");
            core.sendAs(SAM, "{\"type\":\"CREATE_TRANSACTION\",\"request_id\":\"t06-t\",\"object_id\":\"" + board
                    + "\",\"data\":{\"type\":10,\"title\":\"" + action[1] + "\",\"steps\":[{\"assignee_user_id\":\""
                    + core.userId(DANA) + "\",\"order_number\":100,\"type\":0}]}}");
        }
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "t06-test"));

        host.tap("Overview");
        List<String> texts = host.texts();
        assertTrue(texts.toString(), texts.contains("Sign off budget") && texts.contains("Approve the appraisal"));

        host.top().findViewById(R.id.overview_actions_recyclerview).findViewById(R.id.tv_overview_home_header_view_all).performClick();
        host.waitFor(1);
        assertEquals("OverviewActivity", host.top().getClass().getSimpleName());
        // She closes the overview's guide, which heads the list.
        ((RecyclerView) host.top().findViewById(R.id.recyclerview_actions)).getChildAt(0).findViewById(R.id.iv_close).performClick();
        host.settle();
        assertTrue(host.texts().toString(), host.texts().contains("Sign off budget"));

        // The other one is further down her turn's list (the tap scrolls to it).
        host.tap("Approve the appraisal");
        host.waitFor(1);
        assertEquals(host.texts().toString(), "MXStackActivity", host.top().getClass().getSimpleName());
        assertTrue(host.texts().toString(), host.texts().contains("Approve the appraisal"));
    }
}
