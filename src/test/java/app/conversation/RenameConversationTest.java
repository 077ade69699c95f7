package app.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.model.UserBinder;

import com.belrazo.mepsdk.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Host;
import standin.core.Core;

/**
 * The owner of a group conversation renames it from its settings (the edit icon, a new title, Save):
 * the settings show the new name and the server holds it; back on the timeline, the conversation reads it too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RenameConversationTest {

    @Test
    public void ownerRenamesFromTheSettings() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "c09-rename-test"));
        UserBinder chat = ArchiveFromSettingsTest.openSettingsOfNewConversation(host);

        host.tap("iv_conversation_settings_toolbar_edit");
        host.type("et_title", "Harbor launch west");
        host.tap(host.top().getString(R.string.Save));

        assertEquals("ChatSettingActivity", host.top().getClass().getSimpleName());
        assertTrue(host.texts().toString(), host.texts().contains("Harbor launch west"));
        assertEquals("Harbor launch west", Core.get().stringValue(chat.getBoardId(), "", "name"));
        host.back();
        assertEquals("MainActivity", host.top().getClass().getSimpleName());
        assertTrue(host.texts().toString(), host.texts().contains("Harbor launch west"));
    }
}
