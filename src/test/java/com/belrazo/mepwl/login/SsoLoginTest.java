package com.belrazo.mepwl.login;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Host;
import standin.core.Core;
import standin.core.Integrations;

/**
 * Log in with the company's SSO. The org has an identity provider for its employees; the launcher's page
 * offers its sign-in, the org's SSO page opens in the app, the provider (where the user is signed in) hands the
 * app an access token and the user is in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SsoLoginTest {

    @Test
    public void logsInThroughTheOrgsIdentityProvider() {
        Core.get().addIdp("Harbor Point SSO", "ROLE_TYPE_NORMAL");
        Integrations.signInAtIdp("dana.reyes@example.com");
        Host host = Host.launch(new File(System.getProperty("build.dir", "target"), "a06-test"));
        host.tap("Agree");
        host.tap("Ok");
        host.tap("btn_login_with_password_sso");
        host.waitFor(2);

        assertEquals(host.texts().toString(), "MainActivity", host.top().getClass().getSimpleName());
        assertEquals(Core.get().userId("dana.reyes@example.com"), Core.get().signedInUser());
    }
}
