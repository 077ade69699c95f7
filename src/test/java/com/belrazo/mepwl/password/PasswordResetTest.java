package com.belrazo.mepwl.password;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.mepsdk.widget.MXVerifyCodeView;
import com.belrazo.mepwl.R;

import standin.Host;
import standin.core.Core;

/** A11: reset a forgotten password with the code sent to the email, then log in with the new one. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PasswordResetTest {

    @Test
    public void newPasswordFromTheEmailedCodeLogsIn() throws IOException {
        Properties account = new Properties();
        try (Reader in = new FileReader("stubs/host/standin/account.properties")) {
            account.load(in);
        }
        String email = account.getProperty("email");
        Host host = Host.launch(new File(System.getProperty("build.dir", "target"), "a11-test"));
        host.tap("Agree");
        host.tap("Ok");
        host.tap("btn_start_now");
        host.tap("Agree");
        host.type("login_site_name", "app.portal.example");
        host.tap("login_continue");
        host.tap("text_forget_password");
        assertEquals("ForgotPasswordActivity", host.top().getClass().getSimpleName());
        host.type("email_input_edit", email);
        host.tap("btn_next");

        String code = Core.get().sentCode(email);
        MXVerifyCodeView boxes = host.top().findViewById(R.id.verify_code_view);
        for (int i = 0; i < code.length(); i++) {
            ((EditText) boxes.getChildAt(i)).setText(code.substring(i, i + 1));
        }
        host.waitFor(2);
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
