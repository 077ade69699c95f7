package com.belrazo.mepsdk.account;

import static org.junit.Assert.assertEquals;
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
 * The org's admin signs Dana out of her devices (her account suspended): the app leaves her portal for the login
 * landing and tells her that her account was logged out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SignedOutByAdminTest {

    @Test
    public void adminSignOutShowsTheLoggedOutDialog() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "a15-signed-out"));
        Core.get().endSessions("dana.reyes@example.com");
        host.settle();

        assertEquals(host.texts().toString(), "OnBoardingActivity", host.top().getClass().getSimpleName());
        assertTrue(host.texts().toString(), host.texts().contains(
                host.top().getString(R.string.Please_log_in_to_continue_Contact_Support_if_you_feel_this_is_in_error)));
    }
}
