package com.belrazo.mepsdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.mepwl.R;

import standin.Host;
import standin.core.Core;

/**
 * The org's idle timeout (an admin's setting, 20 s here) ends the session of a user who does nothing:
 * the session-timed-out dialog on the login landing, and Yes leads to signing in again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SessionTimeoutTest {

    @Test
    public void idleSessionEndsWithTheTimedOutDialog() {
        Core.get().setOrgTag("Session_Timeout_Interval", 20);
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "a15-test"));
        assertEquals("MainActivity", host.top().getClass().getSimpleName());

        // The app looks every 30 s: the idle session ends 20 to 50 s after its last use.
        host.waitFor(50);
        assertEquals("OnBoardingActivity", host.top().getClass().getSimpleName());
        assertTrue(host.texts().toString(), host.texts().contains(
                host.top().getString(R.string.session_timed_out_title, "Harbor Point Advisors")));
        assertNull(Core.get().signedInUser());
        // Yes: the login page again, for the same account, and its password signs in anew.
        host.tap(host.top().getString(R.string.Yes));
        assertTrue(host.texts().toString(), host.texts().contains("[dana.reyes@example.com]"));
        host.type("login_password", "Harbor-Lights-42");
        host.tap("login_button");
        host.waitFor(2);
        assertEquals(host.texts().toString(), "MainActivity", host.top().getClass().getSimpleName());
        assertNotNull(Core.get().signedInUser());
    }
}
