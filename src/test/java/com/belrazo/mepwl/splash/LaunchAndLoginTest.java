package com.belrazo.mepwl.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.chat.TestAccount;
import com.belrazo.mepwl.login.LoginPage;
import standin.Host;

/** The launcher's way in (launch, onboarding, log in), as the program itself joins it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchAndLoginTest {

    @Test
    public void launchesToTheOnboardingAndLogsInOnlyWithTheAccountsPassword() throws IOException {
        Properties account = TestAccount.account();
        Host host = Host.launch(new File(System.getProperty("build.dir", "target"), "launch-test"));
        assertEquals("SplashActivity", host.top().getClass().getSimpleName());

        host.tap("Agree");
        assertEquals("OnBoardingActivity", host.top().getClass().getSimpleName());
        host.tap("Ok");
        // The landing: no wordless square under Scan QR code; the fingerprint button lies in its row,
        // which a phone without a fingerprint hides.
        android.view.View fingerprint = host.top().findViewById(com.belrazo.mepwl.R.id.btn_try_again);
        assertFalse(fingerprint.isShown());
        assertEquals(com.belrazo.mepwl.R.id.fingerprint_layout, ((android.view.View) fingerprint.getParent()).getId());
        // Its agree box stands beside the words it agrees to.
        android.view.View box = host.top().findViewById(com.belrazo.mepwl.R.id.agree_checkbox);
        assertTrue(box.getRight() + " px", box.getRight() <= host.top().findViewById(com.belrazo.mepwl.R.id.disclaimer_text).getLeft());
        LoginPage.startNow(host);
        LoginPage.portal(host);
        // The email and password fields say what they take; the phone field shows only when the switch picks it.
        assertTrue(host.texts().toString(), host.texts().containsAll(java.util.Arrays.asList("[] (Email address)", "[] (Password)")));
        assertFalse(host.top().findViewById(com.belrazo.mepwl.R.id.phone_number_view_login).isShown());
        // An empty email or password is refused: the login button stays disabled.
        host.type("login_password", account.getProperty("password"));
        assertFalse(host.top().findViewById(com.belrazo.mepwl.R.id.login_button).isEnabled());
        host.type("login_email", account.getProperty("email"));
        host.type("login_password", "");
        assertFalse(host.top().findViewById(com.belrazo.mepwl.R.id.login_button).isEnabled());
        host.type("login_password", "not-" + account.getProperty("password"));
        host.tap("login_button");
        assertEquals("OnBoardingActivity", host.top().getClass().getSimpleName());
        String error = host.top().getString(com.belrazo.mepwl.R.string.login_error_email_password);
        assertTrue(host.texts().toString(), host.texts().contains(error));

        host.type("login_password", account.getProperty("password"));
        // The page's saved state (kept by the system while the app is away) holds no typed password.
        String saved = savedLoginState(host.top());
        assertFalse(saved, saved.contains(account.getProperty("password")));
        host.tap("login_button");
        host.waitFor(2);
        assertEquals("MainActivity", host.top().getClass().getSimpleName());
        host.tap(host.top().getString(com.belrazo.mepwl.R.string.Account));
        assertTrue(host.texts().toString(), host.texts().contains(account.getProperty("name")));
    }

    /** The login page's saved state as the system keeps it (parcelled), read as text. */
    private static String savedLoginState(android.app.Activity activity) {
        androidx.fragment.app.FragmentManager fm = ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager();
        for (androidx.fragment.app.Fragment f : fm.getFragments()) {
            if (f instanceof com.belrazo.mepwl.login.AccountLoginFragment) {
                android.os.Parcel parcel = android.os.Parcel.obtain();
                fm.saveFragmentInstanceState(f).writeToParcel(parcel, 0);
                byte[] bytes = parcel.marshall();
                parcel.recycle();
                return new String(bytes, java.nio.charset.StandardCharsets.UTF_8)
                        + new String(bytes, java.nio.charset.StandardCharsets.UTF_16LE);
            }
        }
        throw new AssertionError("no login page in " + fm.getFragments());
    }
}
