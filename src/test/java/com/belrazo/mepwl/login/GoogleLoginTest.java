package com.belrazo.mepwl.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import app.meet.client.MEPClientInternal;
import com.belrazo.mepwl.R;
import standin.Host;
import standin.core.Core;
import standin.core.Integrations;

/**
 * The login side: the org lets its members sign in with Google, as its admin set before the app starts (the
 * app reads the org when it starts: the application is made at the launch). The login page offers Google; the user
 * signs in with her Google account on the SSO page, whose way back to the app brings her ID token, and she is in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class GoogleLoginTest {

    @Test
    public void logsInWithGoogle() {
        Host host = signInWith("google", "a05-login-test", "dana.reyes@example.com", "Dana Reyes");

        assertEquals(host.texts().toString(), "MainActivity", host.top().getClass().getSimpleName());
        assertEquals(Core.get().userId("dana.reyes@example.com"), Core.get().signedInUser());
    }

    /** A Google account that is no member of the org: the login page says so, and no one is signed in. */
    @Test
    public void aGoogleAccountOfNoMemberIsRefused() {
        Host host = signInWith("google", "a05-login-refused", "ivy.lane@example.com", "Ivy Lane");

        assertEquals("OnBoardingActivity", host.top().getClass().getSimpleName());
        String error = host.top().getString(R.string.Msg_User_Not_Exist, "ivy.lane@example.com");
        assertTrue(host.texts().toString(), host.texts().contains(error));
        assertNull(Core.get().signedInUser());
    }

    /** Apple's button takes the same way: the SSO page sends her back with an ID token that Apple signed. */
    @Test
    public void logsInWithApple() {
        Host host = signInWith("apple", "a05-login-apple", "dana.reyes@example.com", "Dana Reyes");

        assertEquals(host.texts().toString(), "MainActivity", host.top().getClass().getSimpleName());
        assertEquals(Core.get().userId("dana.reyes@example.com"), Core.get().signedInUser());
    }

    /** From the launcher to the login page's Google or Apple button, and back from the SSO page signed in as that account. */
    private static Host signInWith(String service, String out, String email, String name) {
        Core.get().setOrgCapability("enable_" + service + "_sign_in", true);
        Host host = LoginPage.open(out);
        // The portal's login page: its field says what it takes.
        assertTrue(host.texts().toString(), host.texts().contains("[] (" + host.top().getString(R.string.Email) + ")"));
        host.tap("btn_log_in_with_" + service);

        // The SSO page (the device's browser) sends her back to where the login page asked it to: the app's portal.
        String target = MEPClientInternal.getCustomUrlScheme() + "://app" + host.top().getString(R.string.app_domain)
                + "?action=login&service=" + service;
        String back = "google".equals(service) ? Integrations.googleSignIn(target, email, name)
                : Integrations.appleSignIn(target, email, name);
        host.top().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(back)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.waitFor(2);
        return host;
    }
}
