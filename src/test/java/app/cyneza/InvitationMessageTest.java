/*
 * Enables direct invitation for the org, then edits the own profile's invitation message through
 * the UI and saves it. The check reads the server's user record, scanning its tags for the key
 * invitation_message and keeping the value of the last match. It then reopens the editor to see
 * the saved text shown in brackets.
 */
package app.cyneza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.mepsdk.R;

import standin.Host;
import standin.core.Core;

/** The default invitation message typed on the own profile is kept as the user's tag. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class InvitationMessageTest {

    @Test
    public void savedMessageIsKeptAndShownAgain() {
        Core.get().setOrgCapability("enable_direct_invitation", true);  // the org lets its users invite
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "r07-test"));
        host.tap(host.top().getString(R.string.Account));
        host.tap("profile_abstract_group");
        host.tap("int_profile_edit_welcome_msg");
        assertTrue(host.texts().toString(), host.texts().contains(
                "This message is automatically sent to new clients when you invite them."));
        host.type("edit_invitation_msg_content", "Glad to have you with us");
        host.tap(host.top().getString(R.string.Save));
        // The wait lets the save reach the server and the editor close, so the profile screen is
        // on top when it is checked.
        host.waitFor(1);
        assertEquals("ProfileDetailsActivity", host.top().getClass().getSimpleName());
        String me = Core.get().signedInUser();
        String saved = null;
        // saved stays null if no tag has that key, which fails the equality check below.
        for (String tag : Core.get().arrayValue(me, "", "tags")) {
            if ("invitation_message".equals(Core.get().stringValue(me, tag, "key"))) {
                saved = Core.get().stringValue(me, tag, "value");
            }
        }
        assertEquals("Glad to have you with us", saved);
        host.tap("int_profile_edit_welcome_msg");
        // The reopened editor shows the kept message wrapped in brackets, as this assertion
        // expects.
        assertTrue(host.texts().toString(), host.texts().contains("[Glad to have you with us]"));
    }
}
