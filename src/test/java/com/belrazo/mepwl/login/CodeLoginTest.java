package com.belrazo.mepwl.login;

import static org.junit.Assert.assertEquals;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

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

/** A04: log in without a password, by the one-time code the server sends to the user's email. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CodeLoginTest {

    @Test
    public void logsInWithTheCodeSentToTheEmail() throws IOException {
        Properties account = new Properties();
        try (Reader in = new FileReader("stubs/host/standin/account.properties")) {
            account.load(in);
        }
        Host host = Host.launch(new File(System.getProperty("build.dir", "target"), "a04-test"));
        host.tap("Agree");
        host.tap("Ok");
        host.tap("btn_start_now");
        host.tap("Agree");
        host.type("login_site_name", "app.portal.example");
        host.tap("login_continue");
        // "Use passcode to log in": the link span of the banner switches the page to code mode.
        TextView banner = host.top().findViewById(R.id.tv_code_log_in_hint);
        ((Spanned) banner.getText()).getSpans(0, banner.length(), ClickableSpan.class)[0].onClick(banner);
        host.type("login_email", account.getProperty("email"));
        host.tap("btn_continue");

        String code = Core.get().sentCode(account.getProperty("email"));
        MXVerifyCodeView boxes = host.top().findViewById(R.id.verify_code_view);
        for (int i = 0; i < code.length(); i++) {
            ((EditText) boxes.getChildAt(i)).setText(code.substring(i, i + 1));
        }
        host.waitFor(2);
        assertEquals(host.texts().toString(), "MainActivity", host.top().getClass().getSimpleName());
    }
}
