package contacts;

import static org.junit.Assert.assertEquals;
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
 * View a team: an admin makes a team of the org with the user and a colleague; the user's
 * contacts list the team, and its profile lists both members. A colleague's profile lists his team.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TeamProfileTest {

    @Test
    public void theTeamProfileListsItsMembers() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "p06-team"));
        Core.get().addTeam("Advisory", "dana.reyes@example.com", "leo.marsh@example.com");
        Core.get().addOrgMember("nora.quinn@example.com", "Nora Quinn");
        Core.get().addTeam("Harbor desk", "dana.reyes@example.com", "nora.quinn@example.com");
        host.settle();
        host.tap(host.top().getString(R.string.Account));
        host.tap("profile_contacts_group");
        host.tap("Advisory");

        assertEquals("TeamProfileDetailsActivity", host.top().getClass().getSimpleName());
        List<String> texts = host.texts();
        assertTrue(texts.toString(), texts.contains(host.top().getString(R.string.Members_x, 2)));
        assertTrue(texts.toString(), texts.contains("Dana Reyes") && texts.contains("Leo Marsh"));
        // The rows follow their count, with no blank between.
        int[] count = new int[2];
        int[] row = new int[2];
        android.view.View countView = host.top().findViewById(R.id.tv_member_count);
        countView.getLocationOnScreen(count);
        com.belrazo.binder.ui.pageview.ViewFinder.rowOf(host.top().getWindow().getDecorView(), "Leo Marsh").getLocationOnScreen(row);
        assertTrue(count[1] + " " + row[1], row[1] - count[1] - countView.getHeight() <= 64 * host.top().getResources().getDisplayMetrics().density);
        // A colleague's profile lists the team he is in among his internal teams.
        host.back();
        host.tap("Harbor desk");
        host.tap("Nora Quinn");
        assertTrue(host.texts().toString(), host.texts().contains("Harbor desk")
                && !host.texts().contains(host.top().getString(R.string.no_internal_teams)));
    }
}
