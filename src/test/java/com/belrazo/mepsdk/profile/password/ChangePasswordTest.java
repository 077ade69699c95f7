package com.belrazo.mepsdk.profile.password;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.chat.TestAccount;
import com.belrazo.mepsdk.R;

import standin.Host;

/** Changing the password starts by verifying the current one; only the right one leads on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ChangePasswordTest {

    @Test
    public void onlyTheCurrentPasswordOpensTheNewPasswordPage() throws IOException {
        Properties account = TestAccount.account();
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "r05-test"));
        host.tap(host.top().getString(R.string.Account));
        host.tap("profile_abstract_group");
        host.tap(host.top().getString(R.string.Change_Password));
        assertEquals("ChangePasswordActivity", host.top().getClass().getSimpleName());
        // The field says it wants the current password; Forgot password shows its word; the bar has its back control.
        assertEquals(host.top().getString(R.string.Current_password),
                String.valueOf(((TextInputLayout) host.top().findViewById(R.id.verifyPasswordTextLayout)).getHint()));
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.Forgot_password)));
        assertTrue(((Toolbar) host.top().findViewById(R.id.verifyPasswordToolbar)).getNavigationIcon() != null);
        // Forgot password: its bar has its title and back control, its choices their words, the other reset page's fields are gone.
        host.tap(host.top().getString(R.string.Forgot_password));
        Toolbar bar = host.top().findViewById(R.id.toolbar_forgot_password);
        assertEquals(host.top().getString(R.string.Forgot_password), String.valueOf(bar.getTitle()));
        assertTrue(host.texts().toString(), host.texts().contains("[x] " + host.top().getString(R.string.Email)));
        assertEquals(host.top().getString(R.string.SMS), ((TextView) host.top().findViewById(R.id.radio_btn_forgot_password_phone_num)).getText().toString());
        assertTrue(!host.top().findViewById(R.id.firstName).isShown() && !host.top().findViewById(R.id.submit).isShown());
        host.tap(host.top().getString(R.string.Description_Navigate_up));
        assertTrue(host.top().findViewById(R.id.toolbar_forgot_password) == null);
        String save = host.top().getString(R.string.Save);
        host.type("verifyPasswordEditText", "not-" + account.getProperty("password"));
        host.tap("verifyPasswordButton");
        assertTrue(!host.texts().contains(save));
        host.type("verifyPasswordEditText", account.getProperty("password"));
        host.tap("verifyPasswordButton");
        host.waitFor(1);
        assertTrue(host.texts().toString(), host.texts().contains(save));
        // The new-password page, laid over the current-password page, hides it and takes its taps.
        View page = ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.layout_fragment).requireView();
        assertTrue(page.getBackground() != null && page.isClickable());
    }
}
