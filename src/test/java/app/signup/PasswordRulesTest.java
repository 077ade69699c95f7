/*
 * Sets an org password rule of ten characters and one digit, opens the org invitation through the
 * shared helper, and checks that a six-letter password with no digits shows both rules and does
 * not reach the welcome-back screen.
 */
package app.signup;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.mepwl.R;
import com.belrazo.mepwl.integration.OrgInvitationLinkTest;
import standin.Host;
import standin.core.Core;

/**
 * The sign-up page lists the org's password rules (GET_PASSWORD_RULE) and refuses a
 * password short of them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PasswordRulesTest {

    @Test
    public void passwordShortOfTheOrgsRulesIsRefused() throws Exception {
        // The rule is set before the invitation opens, so it is already in place when the sign-up
        // page asks for the org's rules.
        Core.get().setOrgProperty("password_rule", new JSONObject().put("character", 10).put("digit", 1));
        Host host = OrgInvitationLinkTest.openInvitation("a09-password-rules");
        host.type("et_password", "harbor");
        host.tap("btn_continue");

        // Both rule lines are rebuilt from their format strings with the rule values as strings,
        // "10" and "1", so the asserts compare the exact rendered text.
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.Use_x_or_more_characters, "10")));
        assertTrue(host.texts().contains(host.top().getString(R.string.At_least_x_numeric_character, "1")));
        // The missing welcome-back text shows that the continue tap was refused.
        assertFalse(host.texts().contains(host.top().getString(R.string.Welcome_back_X, "Nora")));
    }
}
