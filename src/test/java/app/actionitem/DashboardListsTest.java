package app.actionitem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.belrazo.mepsdk.R;

import java.io.File;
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
 * B09: Dana (the org's internal user, on the web) has made four client projects for Leo. His
 * dashboard shows the first three under "Your projects"; "View More" opens the list of all of them.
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
}
