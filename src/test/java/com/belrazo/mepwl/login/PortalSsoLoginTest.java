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
 * A06 from the portal URL page: Dana sets her portal's address ("Set Server" on the start page); the org has an
 * identity provider for its employees, so the portal's SSO page offers its sign-in, and through it she is in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PortalSsoLoginTest {

    @Test
    public void logsInThroughTheIdentityProviderOfTheSetPortal() {
        Host host = Host.launch(new File(System.getProperty("build.dir", "target"), "a06-portal-sso"));
        host.tap("Agree");
        host.tap("Ok");
        host.tap("btn_start_now");
        host.tap("Agree");
        // The portal's admin connects its provider after the app started (the start page read the portal's options then).
        Core.get().addIdp("Harbor Point SSO", "ROLE_TYPE_NORMAL");
        Integrations.signInAtIdp("dana.reyes@example.com");
        host.type("login_site_name", "app.portal.example");
        host.tap("login_continue");
        host.tap("btn_employee_sso_login");
        host.waitFor(2);

        assertEquals(host.texts().toString(), "MainActivity", host.top().getClass().getSimpleName());
        assertEquals(Core.get().userId("dana.reyes@example.com"), Core.get().signedInUser());
    }
}
