package com.belrazo.mepwl.integration;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Host;
import standin.core.Core;

/**
 * A login link of the app's own scheme opened while another user (Dana) is signed in on the phone: the link
 * goes to the add-account pages (AddAccountActivity), whose login page takes it over and signs the client in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SchemeLoginSwitchTest {

    @Test
    public void schemeLoginLinkSignsTheOtherUserIn() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "n02-scheme-switch"));

        SchemeLoginLinkTest.openLoginLink(host, "leo.marsh@example.com");

        assertEquals(host.texts().toString(), "DashboardActivity", host.top().getClass().getSimpleName());
        assertEquals(Core.get().userId("leo.marsh@example.com"), Core.get().signedInUser());
    }
}
