/*
 * Walks the help path from the login landing: the help button opens ContactUsActivity, and the
 * name, email and message are typed in. Sending returns to OnBoardingActivity, whose visible texts
 * must include the submitted confirmation string.
 */
package com.belrazo.mepwl.contactus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.mepwl.R;

import standin.Host;

/** Write to support from the login landing; the landing confirms it was sent. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ContactUsTest {

    @Test
    public void landingHelpSendsTheMessageAndConfirmsIt() {
        Host host = Host.launch(new File(System.getProperty("build.dir", "target"), "a20-test"));
        // Agree accepts the privacy policy shown on first start and Ok dismisses the next prompt,
        // so the landing and its help button can be reached.
        host.tap("Agree");
        host.tap("Ok");
        host.tap("btn_login_with_help");
        assertEquals("ContactUsActivity", host.top().getClass().getSimpleName());
        host.type("contact_us_name", "Sam Ortiz");
        host.type("contact_us_email", "sam.ortiz@example.com");
        host.type("contact_us_message", "I cannot find my portal.");
        host.tap("contact_us_send");
        assertEquals("OnBoardingActivity", host.top().getClass().getSimpleName());
        String sent = host.top().getString(R.string.contact_us_submitted);
        assertTrue(host.texts().toString(), host.texts().contains(sent));
    }
}
