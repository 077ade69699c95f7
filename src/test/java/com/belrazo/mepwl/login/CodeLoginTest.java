package com.belrazo.mepwl.login;

import static org.junit.Assert.assertEquals;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import java.io.IOException;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.chat.TestAccount;
import com.belrazo.mepwl.R;

import standin.Host;
import standin.core.Core;

/** A04: log in without a password, by the one-time code the server sends to the user's email. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CodeLoginTest {

    @Test
    public void logsInWithTheCodeSentToTheEmail() throws IOException {
        Properties account = TestAccount.account();
        Host host = LoginPage.open("a04-test");
        LoginPage.portal(host);
        // "Use passcode to log in": the link span of the banner switches the page to code mode.
        TextView banner = host.top().findViewById(R.id.tv_code_log_in_hint);
        ((Spanned) banner.getText()).getSpans(0, banner.length(), ClickableSpan.class)[0].onClick(banner);
        host.type("login_email", account.getProperty("email"));
        host.tap("btn_continue");

        String code = Core.get().sentCode(account.getProperty("email"));
        CodeBoxes.enter(host, code);
        host.waitFor(2);
        assertEquals(host.texts().toString(), "MainActivity", host.top().getClass().getSimpleName());
    }
}
