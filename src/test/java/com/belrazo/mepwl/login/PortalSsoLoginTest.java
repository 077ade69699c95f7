package com.belrazo.mepwl.login;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Host;
import standin.core.Core;
import standin.core.Integrations;

/**
 * From the portal URL page: Dana sets her portal's address ("Set Server" on the start page); the org has an
 * identity provider for its employees, so the portal's SSO page offers its sign-in, and through it she is in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PortalSsoLoginTest {

    @Test
    public void logsInThroughTheIdentityProviderOfTheSetPortal() {
        // The portal's admin connects its provider after the app started (the start page read the portal's options then).
        Host host = portalSsoPage("a06-portal-sso", "dana.reyes@example.com");
        host.tap("btn_employee_sso_login");
        host.waitFor(2);

        assertEquals(host.texts().toString(), "MainActivity", host.top().getClass().getSimpleName());
        assertEquals(Core.get().userId("dana.reyes@example.com"), Core.get().signedInUser());
    }

    /**
     * The org has a provider for its clients as well (its own name): the portal's SSO page offers both, and Leo, a
     * client, takes "I am a client" to the clients' provider, where he is signed in, and is in (a client's main window).
     */
    @Test
    public void aClientLogsInThroughTheClientsIdentityProvider() {
        Host host = portalSsoPage("a06-client-sso", "leo.marsh@example.com", "Harbor Point Client Portal");
        host.tap("btn_client_sso_login");
        host.waitFor(2);

        assertEquals(host.texts().toString(), "DashboardActivity", host.top().getClass().getSimpleName());
        assertEquals(Core.get().userId("leo.marsh@example.com"), Core.get().signedInUser());
    }

    /** The start page, the org's providers (its own, then the clients' if named) with {@code email} signed in there, the portal's SSO page. */
    private static Host portalSsoPage(String out, String email, String... clientIdp) {
        Host host = LoginPage.open(out);
        Core.get().addIdp("Harbor Point SSO", "ROLE_TYPE_NORMAL");
        for (String idp : clientIdp) {
            Core.get().addIdp(idp, "ROLE_TYPE_LOCAL");
        }
        Integrations.signInAtIdp(email);
        LoginPage.portal(host);
        return host;
    }
}
