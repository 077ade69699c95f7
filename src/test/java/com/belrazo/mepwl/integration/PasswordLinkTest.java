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
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.login.LoginPage;
import standin.Host;
import standin.core.Core;

/**
 * A set-password link, "/applink/user?action=changepass&token=...": the server mails the client
 * a link to set a new password (an email verification token); he taps it on a phone where no one is
 * signed in: the app decodes the token (DECODE_TOKEN), asks for the new password, and he logs in with it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PasswordLinkTest {

    @Test
    public void setPasswordLinkSetsANewPassword() throws Exception {
        Host host = Host.launch(new File(System.getProperty("build.dir", "target"), "n02-password-link"));
        String token = Core.get().passwordLink("leo.marsh@example.com");
        String domain = Uri.parse(InviteLinkHandler.buildQrInviteUrl("k", false)).getHost();
        Uri link = new Uri.Builder().scheme("https").authority(domain).path("/applink/user")
                .appendQueryParameter("action", "changepass").appendQueryParameter("token", token).build();

        host.tap("Agree");
        host.top().startActivity(new Intent(Intent.ACTION_VIEW, link).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.settle();
        assertEquals(host.texts().toString(), "SetNewPasswordActivity", host.top().getClass().getSimpleName());
        host.type("et_password", "Salt-Marsh-93");
        host.tap(host.top().getString(R.string.Save));

        host.tap("Ok");
        LoginPage.startNow(host);
        LoginPage.portal(host);
        host.type("login_email", "leo.marsh@example.com");
        host.type("login_password", "Salt-Marsh-93");
        host.tap("login_button");
        host.waitFor(2);
        assertEquals(host.texts().toString(), "DashboardActivity", host.top().getClass().getSimpleName());
    }
}
