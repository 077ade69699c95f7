package boardsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Host;

/** P02: the home menu's "invite internal user" shows the user's internal invite link. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class InviteFragmentTest {

    @Test
    public void inviteInternalShowsTheInternalInviteLink() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "p02-test"));
        host.tap("fab_home");
        host.tap("fab_invite_internal");
        assertEquals("MXStackActivity", host.top().getClass().getSimpleName());
        String link = inviteLink(host);
        assertNotNull(host.texts().toString(), link);
        assertTrue(link, link.endsWith("&internal=1"));
    }

    private static String inviteLink(Host host) {
        for (String text : host.texts()) {
            if (text.contains("/groupjoin?token=")) {
                return text;
            }
        }
        return null;
    }
}
