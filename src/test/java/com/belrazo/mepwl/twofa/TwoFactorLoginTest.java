package com.belrazo.mepwl.twofa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.mepwl.R;
import com.belrazo.mepwl.login.CodeBoxes;

import standin.Host;
import standin.core.Core;

/** An org with two-factor verification asks for a code after the password; the user picks email and enters it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TwoFactorLoginTest {

    private static final String EMAIL = "dana.reyes@example.com";

    @Test
    public void logsInWithTheCodeSentToThePickedEmail() {
        Host host = codePage("a08-test");
        enter(host, Core.get().sentCode(EMAIL));
        host.tap(host.top().getString(R.string.yes));  // "Is this your computer?"
        host.waitFor(2);
        assertEquals(host.texts().toString(), "MainActivity", host.top().getClass().getSimpleName());
    }

    @Test
    public void aWrongCodeIsRefusedOnTheCodePage() {
        Host host = codePage("a08-wrong");
        String code = Core.get().sentCode(EMAIL);
        // Its first digit mistyped.
        enter(host, (code.charAt(0) == '0' ? "1" : "0") + code.substring(1));
        assertEquals("TwoFAActivity", host.top().getClass().getSimpleName());
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.verfication_code_wrong)));
        assertEquals(null, Core.get().signedInUser());
        // The user taps the boxes, which clears them, and types the right code: it is sent once.
        enter(host, code);
        assertEquals(host.texts().toString(), 1, Collections.frequency(host.texts(), host.top().getString(R.string.dt_is_this_your_computer)));
    }

    /** The admin turns on two-factor verification, the user has a phone too; the password login asks where the code goes. */
    private static Host codePage(String out) {
        Core.get().setOrgCapability("enable_2fa", true);
        Core.get().sendAs(EMAIL, "{\"type\":\"UPDATE_ME\",\"request_id\":\"phone\",\"data\":{\"phone_number\":\"+14155550123\"}}");
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), out));
        assertEquals(host.texts().toString(), "TwoFAActivity", host.top().getClass().getSimpleName());
        assertTrue(host.texts().toString(), host.texts().contains("+14155550123"));
        // Each address is labelled with its channel.
        assertTrue(host.texts().toString(), host.texts().containsAll(java.util.Arrays.asList(
                host.top().getString(R.string.Email), host.top().getString(R.string.SMS))));
        host.tap("radio_btn_email_item");
        host.tap("submit_verification_code_request");
        // The code page hides the channel page under it and takes its taps.
        android.view.View page = (android.view.View) host.top().findViewById(R.id.verify_code_view).getParent();
        assertTrue(page.getBackground() != null && page.isClickable());
        // Its boxes draw their digits large enough to read.
        android.widget.TextView box = (android.widget.TextView) ((android.view.ViewGroup) page.findViewById(R.id.verify_code_view)).getChildAt(0);
        assertTrue(box.getTextSize() + " px", box.getTextSize() >= 20 * host.top().getResources().getDisplayMetrics().scaledDensity);
        return host;
    }

    private static void enter(Host host, String code) {
        CodeBoxes.enter(host, code);
        host.settle();
    }
}
