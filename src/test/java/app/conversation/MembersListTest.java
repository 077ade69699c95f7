package app.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belrazo.mepsdk.R;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Host;

/**
 * The settings of a conversation with a client list its members, the client and
 * the user, each with the email the server holds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MembersListTest {

    @Test
    public void conversationSettingsListTheMembers() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "p05-test"));
        host.tap(host.top().getString(R.string.Account));
        host.tap("profile_contacts_group");
        host.tap("Leo Marsh");
        host.tap(host.top().getString(R.string.Chat));
        for (int i = 0; i < 5 && !"MainActivity".equals(host.top().getClass().getSimpleName()); i++) {
            host.back();
        }
        host.tap(host.top().getString(R.string.Home));
        host.hold("Leo Marsh");  // a conversation with a client is named for him
        host.tap(host.top().getString(R.string.Settings));

        assertEquals("ChatSettingActivity", host.top().getClass().getSimpleName());
        List<String> texts = host.texts();
        assertTrue(texts.toString(), texts.contains("Leo Marsh") && texts.contains("leo.marsh@example.com"));
        assertTrue(texts.toString(), texts.contains("Dana Reyes") && texts.contains("dana.reyes@example.com"));
        // The client stands under Guests, the user (internal) under Members
        int guests = texts.indexOf(host.top().getResources().getQuantityString(R.plurals.x_Guests, 1, 1));
        assertTrue(texts.toString(), texts.indexOf("Dana Reyes") < guests && texts.lastIndexOf("Leo Marsh") > guests);
    }
}
