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

/**
 * A member @mentions the client in a shared workspace; the client's mentions list (the dashboard's
 * mentions button) shows the message and where it was said and jumps to it; Dismiss All clears it on the server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MentionsListTest {

    @Test
    public void aMentionIsListedAndDismissed() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "b05-test"),
                "stubs/host/standin/client-login.steps");
        // Dana, on her own device, writes to the client in the workspace, mentioning him.
        String client = MentionSteps.mentionedInNewWorkspace("Kick-off", "@Leo Marsh please send the signed lease");

        assertEquals(1, Core.get().arrayValue(client, "", "mentionmes").length);
        host.tap("btn_entry_mentions");
        assertEquals("MXStackActivity", host.top().getClass().getSimpleName());
        assertTrue(host.texts().toString(), host.texts().contains("@Leo Marsh please send the signed lease"));
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.in_x, "Kick-off")));
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.Mentions)));

        // The mention's message line jumps to the message, in its workspace's chat (the list closes).
        host.tap("@Leo Marsh please send the signed lease");
        host.waitFor(1);
        assertEquals("ChatActivity", host.top().getClass().getSimpleName());
        assertTrue(host.texts().toString(), host.texts().contains("@Leo Marsh please send the signed lease"));
        for (int i = 0; i < 3 && !"DashboardActivity".equals(host.top().getClass().getSimpleName()); i++) {
            host.back();
        }
        host.tap("btn_entry_mentions");
        host.tap(host.top().getString(R.string.Dismiss_All));
        host.tap(host.top().getString(R.string.Dismiss_All));
        assertFalse(host.texts().toString(), host.texts().contains("@Leo Marsh please send the signed lease"));
        assertEquals(0, Core.get().arrayValue(client, "", "mentionmes").length);
    }
}
