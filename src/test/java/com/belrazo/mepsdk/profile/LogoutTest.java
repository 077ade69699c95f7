/*
 * Signs in, opens the Account tab and taps Log Out twice, once on the tab and once on the
 * confirmation whose question is checked in between. It then expects OnBoardingActivity on top and
 * Core to report no signed-in user.
 */
package com.belrazo.mepsdk.profile;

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

import com.belrazo.mepsdk.R;

import standin.Host;
import standin.core.Core;

/** Logging out on the Account tab ends the session and returns to the login landing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LogoutTest {

    @Test
    public void logoutEndsTheSessionAndReturnsToTheLanding() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "a16-test"));
        // Checking for a session first means the null at the end shows that the logout cleared it.
        assertNotNull(Core.get().signedInUser());
        host.tap(host.top().getString(R.string.Account));
        host.tap(host.top().getString(R.string.Log_Out));
        // The question ends with its question mark.
        assertTrue(host.texts().toString(), host.texts().contains("Are you sure you want to log out?"));
        // The confirmation's button carries the same Log Out label, so a second tap by that text
        // reaches it.
        host.tap(host.top().getString(R.string.Log_Out));  // the confirmation
        // The logout is given time to finish before the top activity and the session are checked.
        host.waitFor(1);
        assertEquals("OnBoardingActivity", host.top().getClass().getSimpleName());
        assertNull(Core.get().signedInUser());
    }
}
