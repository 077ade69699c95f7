/*
 * Turns on the pin switch in a new conversation's settings. It then checks that the switch shows
 * as checked and that the server stores is_favorite on the user's binder.
 */
package app.conversation;

import static org.junit.Assert.assertTrue;

import app.model.UserBinder;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Host;
import standin.core.Core;

/** From a conversation's settings the user marks it a favourite (the pin switch): the server holds it so. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FavouriteFromSettingsTest {

    @Test
    public void favouriteFromTheSettingsIsStored() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "c09-favourite-test"));
        UserBinder chat = ArchiveFromSettingsTest.openSettingsOfNewConversation(host);
        // Taps the switch by its view id.
        host.tap("ms_pin");

        // "[x] " is how host.texts() reports a checked switch.
        assertTrue(host.texts().toString(), host.texts().contains("[x] "));
        assertTrue(Core.get().boolValue(chat.getObjectId(), chat.getId(), "is_favorite"));
    }
}
