package com.belrazo.mepwl.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.mepwl.R;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import standin.Host;
import standin.core.Core;

/**
 * Dana does not know her portal's URL. On the portal URL page ("Set Server" on the start page) she asks for
 * help, has her portals sent to her email, enters the code, picks her portal from the list and, on its portal URL
 * page filled in with its address, logs in there.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FindPortalTest {

    private static final String EMAIL = "dana.reyes@example.com";

    @Test
    public void findsHerPortalByEmailAndLogsIn() {
        Host host = LoginPage.open("a07-find-portal");
        host.tap("helpButton");
        assertEquals("PortalUrlHelpActivity", host.top().getClass().getSimpleName());
        // Its field says what it takes; the phone field shows only when the switch picks it.
        assertTrue(host.texts().toString(), host.texts().contains("[] (" + host.top().getString(R.string.Email) + ")")
                && !host.texts().contains("[] (+1)"));
        host.type("editEmail", EMAIL);
        host.tap("btn_continue");

        String code = Core.get().sentCode(EMAIL);
        CodeBoxes.enter(host, code);
        host.waitFor(2);
        assertTrue(host.texts().toString(), host.texts().contains("Harbor Point Advisors"));
        // Her portal's row: no checkbox nor Join without words, which this list never uses.
        assertFalse(host.texts().toString(), host.texts().contains("[ ] ") || host.texts().contains("Join"));

        host.tap("app.portal.example");
        assertEquals("app.portal.example", ((EditText) host.top().findViewById(R.id.login_site_name)).getText().toString());
        host.tap("login_continue");
        host.type("login_email", EMAIL);
        host.type("login_password", "Harbor-Lights-42");
        host.tap("login_button");
        host.waitFor(2);
        assertEquals(host.texts().toString(), "MainActivity", host.top().getClass().getSimpleName());
        assertEquals(Core.get().userId(EMAIL), Core.get().signedInUser());
    }

    /**
     * On a tablet the login page without a portal (the global login) lists her portals by an emailed code: her org's,
     * until its subscription has expired (as the billing system leaves it), when the list no longer offers it.
     */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land-xhdpi")
    public void theGlobalLoginListsHerPortalUntilItExpires() {
        Host host = Host.launch(new File(System.getProperty("build.dir", "target"), "a07-global-login"));
        host.tap("Agree");
        host.tap("Ok");
        host.top().startActivity(OnBoardingActivity.createLoginIntent(host.top(), null, null, null, null, false)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.waitFor(1);
        assertTrue(host.texts().toString(), portalsByCode(host).contains("Harbor Point Advisors"));

        Core.get().setOrgProperty("subscription_status", 300);
        host.back();
        host.back();
        assertFalse(host.texts().toString(), portalsByCode(host).contains("Harbor Point Advisors"));
    }

    /** The global login's email and Login, then the code sent to it: the texts of the portal list that follows. */
    private static List<String> portalsByCode(Host host) {
        host.type("edit_email_login", EMAIL);
        host.tap("btn_login");
        CodeBoxes.enter(host, Core.get().sentCode(EMAIL));
        host.waitFor(3);
        return host.texts();
    }

    /** A portal URL of no org: the page says the URL is wrong and stays; her portal's URL goes on to its login page. */
    @Test
    public void aWrongPortalUrlShowsTheErrorAndTheRightOneGoesOn() {
        Host host = LoginPage.open("a07-wrong-portal");
        host.type("login_site_name", "harbour.portal.example");
        host.tap("login_continue");
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.error_hint_domain)));
        assertNull(host.top().findViewById(R.id.login_email));

        LoginPage.portal(host);
        assertFalse(host.texts().toString(), host.texts().contains(host.top().getString(R.string.error_hint_domain)));
        assertNotNull(host.texts().toString(), host.top().findViewById(R.id.login_email));
    }
}
