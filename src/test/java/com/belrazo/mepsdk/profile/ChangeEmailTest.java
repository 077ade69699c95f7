package com.belrazo.mepsdk.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.mepwl.login.CodeBoxes;

import standin.Host;
import standin.core.Core;

/** R04: a client changes the email from the own profile with the code sent to the new address. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ChangeEmailTest {

    @Test
    public void newEmailVerifiedByCodeIsKeptAndShown() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "r04-test"),
                "stubs/host/standin/client-login.steps");
        host.tap("btn_profile");
        host.tap("iv_email_ed");
        host.type("edit_profile_email", "leo.m@example.org");
        host.tap("btn_edit_email_continue");

        String code = Core.get().sentCode("leo.m@example.org");
        CodeBoxes.enter(host, code);
        host.waitFor(2);
        assertEquals(host.texts().toString(), "ProfileDetailsActivity", host.top().getClass().getSimpleName());
        assertEquals("leo.m@example.org", Core.get().stringValue(Core.get().signedInUser(), "", "email"));
        assertTrue(host.texts().toString(), host.texts().contains("leo.m@example.org"));
    }
}
