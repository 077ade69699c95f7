/*
 * Robolectric UI tests that sign a client in, give him mentions through the shared helper, dismiss
 * one from the mentions list by long-pressing its row and choosing Dismiss, then check both the
 * visible texts and the core's mentionmes array for that client. The second test first opens one
 * mention and backs out to the dashboard before holding the other row, so the entry dismissed must
 * be the held row and not the one opened last.
 */
package app.mentions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.mepsdk.R;

import standin.Host;
import standin.core.Core;

/** The client dismisses one mention from his mentions list (long press on its message, Dismiss); the server drops it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DismissMentionTest {

    @Test
    public void oneMentionIsDismissed() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "b05-dismiss-test"),
                "stubs/host/standin/client-login.steps");
        // The helper returns the client's user id, which is the object whose mentionmes array the
        // final assert reads.
        String client = MentionSteps.mentionedInNewWorkspace("Lease", "@Leo Marsh the keys are at the front desk");

        host.tap("btn_entry_mentions");
        assertTrue(host.texts().toString(), host.texts().contains("@Leo Marsh the keys are at the front desk"));
        // hold long-presses the row found by its message text, which brings up the menu holding
        // Dismiss; the label is read from resources on the top activity, so the tap matches the
        // running locale.
        host.hold("@Leo Marsh the keys are at the front desk");
        host.tap(host.top().getString(R.string.Dismiss));

        assertFalse(host.texts().toString(), host.texts().contains("@Leo Marsh the keys are at the front desk"));
        // Dismissing the only mention must leave the array empty, not just hide the row from the
        // list.
        assertEquals(0, Core.get().arrayValue(client, "", "mentionmes").length);
    }

    @Test
    public void theHeldMentionIsDismissedAfterAnotherWasOpened() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "b05-dismiss-held-test"),
                "stubs/host/standin/client-login.steps");
        // Registers the second sender as an org member before the helper uses that email to invite
        // him and post as him.
        Core.get().addOrgMember("sam.ortiz@example.com", "Sam Ortiz");
        String client = MentionSteps.mentionedInNewWorkspace("Lease", "@Leo Marsh the keys are at the front desk");
        MentionSteps.mentionedInNewWorkspace("Parking", "@Leo Marsh your spot is B4", "sam.ortiz@example.com");

        // He opens Dana's mention (the lower row), comes back, and holds Sam's row (the top one) by its name line.
        host.tap("btn_entry_mentions");
        host.tap("@Leo Marsh the keys are at the front desk");
        host.waitFor(1);
        // Backs out at most three times, stopping as soon as the dashboard is on top, so the chat
        // and list stacked over it are closed without looping forever; if the dashboard is never
        // reached, the next tap runs on whatever is on top.
        for (int i = 0; i < 3 && !"DashboardActivity".equals(host.top().getClass().getSimpleName()); i++) {
            host.back();
        }
        host.tap("btn_entry_mentions");
        // The newer mention is held by its sender's name line rather than its text, so the hold
        // lands on a part of the row other than the message.
        host.hold("Sam Ortiz");
        host.tap(host.top().getString(R.string.Dismiss));

        assertFalse(host.texts().toString(), host.texts().contains("@Leo Marsh your spot is B4"));
        assertTrue(host.texts().toString(), host.texts().contains("@Leo Marsh the keys are at the front desk"));
        // Exactly one entry must remain, and its name must be the first workspace's, which shows
        // the held row was the one removed.
        String[] left = Core.get().arrayValue(client, "", "mentionmes");
        assertEquals(1, left.length);
        assertEquals("Lease", Core.get().stringValue(left[0], "", "name"));
    }
}
