package contacts;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrazo.mepsdk.R;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Host;
import standin.core.Core;

/**
 * A team's shared workspaces: an admin makes the team "Advisory"; on her desktop Dana makes
 * the workspace "Advisory desk" with the team as a member, and "Harbor notes" without it. The
 * team's profile > Shared workspaces (RETRIEVE_SHARED_BOARDS of the team) lists the first only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TeamSharedWorkspacesTest {

    @Test
    public void theTeamsSharedWorkspacesAreListed() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "p06-shared"));
        Core core = Core.get();
        String team = core.addTeam("Advisory", "dana.reyes@example.com", "leo.marsh@example.com");
        core.sendAs("dana.reyes@example.com", "{\"type\":\"CREATE_BOARD\",\"request_id\":\"w1\","
                + "\"data\":{\"name\":\"Advisory desk\",\"teams\":[\"" + team + "\"]}}");
        core.sendAs("dana.reyes@example.com", "{\"type\":\"CREATE_BOARD\",\"request_id\":\"w2\","
                + "\"data\":{\"name\":\"Harbor notes\"}}");
        host.settle();
        host.tap(host.top().getString(R.string.Account));
        host.tap("profile_contacts_group");
        host.tap("Advisory");
        host.tap("btn_view_shared_workspaces");
        host.waitFor(1);

        List<String> texts = host.texts();
        assertTrue(texts.toString(), texts.contains("Advisory desk"));
        assertFalse(texts.toString(), texts.contains("Harbor notes"));
    }
}
