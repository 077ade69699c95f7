package com.belrazo.mepwl.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.mepwl.R;

import standin.Host;
import standin.core.Core;

/** Log in without a password, by the one-time code the server sends to the user's email (one who has none yet). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CodeLoginTest {

    @Test
    public void logsInWithTheCodeSentToTheEmail() throws IOException {
        Host host = LoginPage.open("a04-test");
        // A member the org's admin added in the console: he has no password yet.
        String email = "nora.bay@example.com";
        Core.get().addOrgMember(email, "Nora Bay");
        LoginPage.portal(host);
        // "Use passcode to log in": the link span of the banner switches the page to code mode.
        TextView banner = host.top().findViewById(R.id.tv_code_log_in_hint);
        ((Spanned) banner.getText()).getSpans(0, banner.length(), ClickableSpan.class)[0].onClick(banner);
        host.type("login_email", email);
        host.tap("btn_continue");

        // The code boxes draw their digits large enough to read.
        TextView box = (TextView) ((android.view.ViewGroup) host.top().findViewById(R.id.verify_code_view)).getChildAt(0);
        assertTrue(box.getTextSize() + " px", box.getTextSize() >= 20 * host.top().getResources().getDisplayMetrics().scaledDensity);
        String code = Core.get().sentCode(email);
        CodeBoxes.enter(host, code);
        host.waitFor(2);
        assertEquals(host.texts().toString(), "MainActivity", host.top().getClass().getSimpleName());
    }
}
