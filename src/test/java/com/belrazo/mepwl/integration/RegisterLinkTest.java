package com.belrazo.mepwl.integration;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.common.InviteLinkHandler;
import app.meet.client.MEPClientInternal;
import app.signup.SignupTest;
import com.belrazo.mepwl.R;
import standin.Host;
import standin.core.Core;
import standin.core.Integrations;

/**
 * A link of the app's own scheme, "meetapp://<domain>?action=register&service=google&success=true&result=...":
 * where the SSO page sends the browser back after a Google sign-in started from the sign-up page. A new user on the
 * sign-up page (reached from a member's business card) taps Google signup and signs in with her Google account: the
 * link brings her ID token back, the app verifies it and asks for her profile, and she is signed up and signed in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RegisterLinkTest {

    @Test
    public void aGoogleSignupLinkSignsTheNewUserUp() throws Exception {
        Host host = Host.launch(new File(System.getProperty("build.dir", "target"), "n02-register-link"));
        Core.get().setOrgCapability("enable_google_sign_in", true);
        SignupTest.openSignup(host);
        host.tap("btn_google_signup");

        String domain = Uri.parse(InviteLinkHandler.buildQrInviteUrl("k", false)).getHost();
        String target = MEPClientInternal.getCustomUrlScheme() + "://" + domain + "?action=register&service=google";
        String back = Integrations.googleSignIn(target, "nora.quill@example.com", "Nora Quill");
        host.top().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(back)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.settle();
        host.type("edit_full_name_signup", "Nora Quill");
        host.tap("btn_create_account");
        host.tap(host.top().getString(R.string.Continue));
        host.waitFor(2);

        assertEquals(host.texts().toString(), "DashboardActivity", host.top().getClass().getSimpleName());
        String nora = Core.get().signedInUser();
        assertEquals("nora.quill@example.com", Core.get().stringValue(nora, null, "email"));
        assertEquals("Nora Quill", Core.get().stringValue(nora, null, "name"));
    }
}
