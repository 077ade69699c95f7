/*
 * Drives the signed-in app through a Robolectric host to check the Account tab's contacts list.
 * The client's name and email come from the test account's properties; the name must be listed,
 * tapping it must open the client's profile showing the email, and after the internal filter is
 * applied the name must be gone.
 */
package contacts;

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
import com.belrazo.mepsdk.R;

import standin.Host;

/** The Account tab's Contacts lists the org's client; tapping the client opens the client's profile; the filter
 * narrows the list to internal users. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ContactsTest {

    @Test
    public void listsTheClientAndOpensTheProfile() throws IOException {
        // Reading the client from the account properties keeps the assertions tied to whichever
        // account the run is set up with.
        Properties account = TestAccount.account();
        String client = account.getProperty("client.name");
        // Host state goes under the build.dir system property, or target when it is unset, in a
        // folder of this test's own.
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "p01-test"));
        host.tap(host.top().getString(R.string.Account));
        host.tap("profile_contacts_group");
        assertEquals("ContactsActivity", host.top().getClass().getSimpleName());
        // Each assertion message prints every text on screen, so a failure shows what was listed
        // instead.
        assertTrue(host.texts().toString(), host.texts().contains(client));

        host.tap(client);
        assertEquals("ProfileDetailsActivity", host.top().getClass().getSimpleName());
        assertTrue(host.texts().toString(), host.texts().contains(account.getProperty("client.email")));

        // Filtered to internal users, the list leaves the client out.
        host.back();
        host.tap("filter_layout");
        host.tap(host.top().getString(R.string.internal));
        host.tap("btn_apply");
        assertEquals("ContactsActivity", host.top().getClass().getSimpleName());
        // Only the client's absence is checked; which users remain after filtering is not
        // asserted.
        assertFalse(host.texts().toString(), host.texts().contains(client));
    }
}
