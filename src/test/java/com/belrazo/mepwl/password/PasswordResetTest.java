package com.belrazo.mepwl.password;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import androidx.fragment.app.FragmentManager;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.mepwl.R;
import com.belrazo.mepwl.login.CodeBoxes;
import com.belrazo.mepwl.login.LoginPage;

import standin.Host;
import standin.core.Core;

/**
 * Reset a forgotten password with the code sent to the email, then log in with the new one (a member the admin
 * added, who had none).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PasswordResetTest {

    @Test
    public void newPasswordFromTheEmailedCodeLogsIn() throws IOException {
        Host host = LoginPage.open("a11-test");
        // A member the org's admin added in the console: he has no password yet.
        String email = "nora.bay@example.com";
        Core.get().addOrgMember(email, "Nora Bay");
        LoginPage.portal(host);
        host.tap("text_forget_password");
        assertEquals("ForgotPasswordActivity", host.top().getClass().getSimpleName());
        // The bar stands above the form; its close control says Close and leads back to the login page.
        View bar = host.top().findViewById(R.id.toolbar);
        assertTrue(bar.getTop() + "-" + bar.getBottom(), bar.getBottom() <= host.top().findViewById(R.id.email_input_layout).getTop());
        host.tap(host.top().getString(R.string.Close));
        assertEquals("OnBoardingActivity", host.top().getClass().getSimpleName());
        host.tap("text_forget_password");
        // The e-mail field, saying what it takes, alone: the phone field shows only when the switch picks it.
        assertTrue(host.texts().toString(), host.texts().contains("[] (" + host.top().getString(R.string.Email) + ")")
                && !host.texts().contains("[] (+1)"));
        host.type("email_input_edit", email);
        host.tap("btn_next");

        String code = Core.get().sentCode(email);
        CodeBoxes.enter(host, code);
        host.waitFor(2);
        // The new-password page, laid over the code page, hides it and takes its taps.
        View page = FragmentManager.findFragment(host.top().findViewById(R.id.et_password)).requireView();
        assertTrue(page.getBackground() != null && page.isClickable());
        host.type("et_password", "Quiet-Tides-58");
        host.tap(host.top().getString(R.string.Save));
        assertEquals(host.texts().toString(), "OnBoardingActivity", host.top().getClass().getSimpleName());

        host.type("login_email", email);
        host.type("login_password", "Quiet-Tides-58");
        host.tap("login_button");
        host.waitFor(2);
        assertEquals(host.texts().toString(), "MainActivity", host.top().getClass().getSimpleName());
    }
}
